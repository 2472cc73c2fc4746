/*
 * Single-method predicate that EditTextValidator applies to trimmed field text.
 */
package com.server.auditor.ssh.client.widget.validation;

public interface Validator<T> {

	boolean test(T values);
}

/*
 * Turns an item into the display text a picker shows for it.
 */
package com.server.auditor.ssh.client.fragments.hostpicker;

public interface LabelProvider<T> {
    String getLabel(T item);
}

/*
 * Declares an empty class with no fields or methods.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.keys;

public class NavigationKeys {
}

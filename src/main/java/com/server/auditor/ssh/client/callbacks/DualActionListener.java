/*
 * Callback pair for a primary and a secondary action, neither taking arguments.
 */
package com.server.auditor.ssh.client.callbacks;

public interface DualActionListener {

    void onPrimary();
    void onSecondary();

}

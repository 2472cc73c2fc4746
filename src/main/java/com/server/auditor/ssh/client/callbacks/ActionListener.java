/*
 * Callback with a single action that takes no arguments.
 */
package com.server.auditor.ssh.client.callbacks;

public interface ActionListener {

    void onAction();

}

/*
 * Callback pair that signals something has opened or has closed.
 */
package com.server.auditor.ssh.client.callbacks;

public interface StateChangeListener {

    public void onOpen();

    public void onClose();
}

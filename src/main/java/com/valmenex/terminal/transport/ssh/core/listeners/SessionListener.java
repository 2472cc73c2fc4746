/*
 * Callback pair a session reports to when it opens and when it closes.
 */
package com.valmenex.terminal.transport.ssh.core.listeners;

public interface SessionListener {
    void onOpen();
    void onClose();
}

package com.valmenex.terminal.transport.ssh.shell;

/**
 * Lifecycle callbacks for a shell connection.
 */
public interface ConnectionListener {
    void onOpen();
    void onError(Exception e);
    void onClose();
}

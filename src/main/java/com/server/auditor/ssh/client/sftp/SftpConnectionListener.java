/*
 * Receives SftpManager results: a ready controller, error text, or a closed session.
 */
package com.server.auditor.ssh.client.sftp;

public interface SftpConnectionListener {

    void onSessionReady(AbstractSftpController session);

    void onError(String message);

    void onConnectionClosed();
    
}

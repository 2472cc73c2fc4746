package com.server.auditor.ssh.client.models.connections;

/**
 * Where a connection runs: the local shell of the device, or a remote machine (SSH/telnet).
 */
public enum ConnectionHostType {
    /**
     * Both SSH and telnet connections count as remote. The protocol itself is kept in
     * ConnectionType.
     */
    local,
    remote
}

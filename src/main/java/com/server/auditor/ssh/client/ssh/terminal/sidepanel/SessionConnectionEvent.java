/*
 * Event holding a session id and its connection, posted on the event bus when the terminal drawer
 * opens with a session set. Both fields are assigned only in the constructor.
 */
package com.server.auditor.ssh.client.ssh.terminal.sidepanel;

import com.server.auditor.ssh.client.models.connections.Connection;

public class SessionConnectionEvent {
    private int sessionId;
    private Connection connection;

    public SessionConnectionEvent(int sessionId, Connection connection) {
        this.sessionId = sessionId;
        this.connection = connection;
    }

    public int getSessionId() {
        return sessionId;
    }

    public Connection getConnection() {
        return connection;
    }
}

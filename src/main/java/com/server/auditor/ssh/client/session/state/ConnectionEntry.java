/*
 * Immutable record of a connection, its transport session, its session id and its type.
 * SessionStorageService stores these in connectionEntries under an int token through
 * putConnectionEntry and returns them through getConnectionEntry.
 */
package com.server.auditor.ssh.client.session.state;

import com.valmenex.terminal.session.base.TransportSession;
import com.valmenex.terminal.session.type.SessionType;
import com.server.auditor.ssh.client.models.connections.Connection;

public class ConnectionEntry {
    public final Connection connection;
    public final TransportSession sessionHandle;
    public final int sessionId;
    public final SessionType sessionType;

    public ConnectionEntry(SessionType type, Connection connection, TransportSession session, int id) {
        this.connection = connection;
        this.sessionHandle = session;
        this.sessionId = id;
        this.sessionType = type;
    }
}

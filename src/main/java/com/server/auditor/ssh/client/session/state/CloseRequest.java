/*
 * Pairs a session type with the int id of the connection to close; the constructor takes the type
 * first.
 */
package com.server.auditor.ssh.client.session.state;

import com.valmenex.terminal.session.type.SessionType;

public class CloseRequest {
    public final int connectionId;
    public final SessionType type;

    public CloseRequest(SessionType type, int id) {
        this.connectionId = id;
        this.type = type;
    }
}

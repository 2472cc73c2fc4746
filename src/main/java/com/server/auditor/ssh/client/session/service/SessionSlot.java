/*
 * Holds one terminal session and its ActiveConnection under a single id in SessionStorageService's
 * slot map. Either field may be null: allocateTerminalSession sets only the connection, and
 * onSessionStarted adds the session later.
 */
package com.server.auditor.ssh.client.session.service;

import com.server.auditor.ssh.client.models.ActiveConnection;

public class SessionSlot {
    private com.valmenex.terminal.session.TerminalSession session;
    private ActiveConnection activeConnection;

    public com.valmenex.terminal.session.TerminalSession getSession() {
        return session;
    }

    public void setSession(com.valmenex.terminal.session.TerminalSession session) {
        this.session = session;
    }

    public void setActiveConnection(ActiveConnection activeConnection) {
        this.activeConnection = activeConnection;
    }

    public ActiveConnection getActiveConnection() {
        return activeConnection;
    }
}

package com.server.auditor.ssh.client.session;

import com.valmenex.terminal.session.base.TransportSession;

/**
 * Reports the life of a session opened through the session service.
 */
public interface SessionCallback {

    /**
     * SessionManager keeps this callback and passes it again each time a terminal session is
     * reconnected.
     */
    void onConnected(TransportSession session);

    void onError(int state);

    void onDisconnected(TransportSession session);
}

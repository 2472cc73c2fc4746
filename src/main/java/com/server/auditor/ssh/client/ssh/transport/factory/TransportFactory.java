/*
 * Base for factories that turn a supplied transport into a session. The constructor stores a
 * connection ID, a SessionListener and a TransportSupplier. Callers then call create(), which
 * checks the ID and hands all three to the subclass's createTerminal hook.
 */
package com.server.auditor.ssh.client.ssh.transport.factory;

import com.valmenex.terminal.session.base.TransportSession;
import com.valmenex.terminal.transport.base.session.SessionTransport;
import com.server.auditor.ssh.client.session.service.SessionListener;

/**
 * T is the session type returned to callers and C is the transport type the supplier must yield,
 * so each subclass pairs one session kind with one transport kind.
 */
public abstract class TransportFactory<T extends TransportSession, C extends SessionTransport> {
    private long connectionId;

    private SessionListener sessionService;
    private TransportSupplier<C> supplier;

    protected TransportFactory(long connectionId, SessionListener sessionService, TransportSupplier<C> supplier) {
        this.connectionId = connectionId;
        this.sessionService = sessionService;
        this.supplier = supplier;
    }

    /**
     * Final, so every subclass goes through the ID check before its own construction code runs.
     */
    public final T create() {
        // Only negative IDs throw; an ID of 0 passes and reaches createTerminal.
        if (this.connectionId < 0) {
            throw new IllegalArgumentException("ID of connection can not be less or equals than 0");
        }

        return createTerminal(this.connectionId, this.sessionService, this.supplier);
    }

    protected abstract T createTerminal(long connectionId, SessionListener sessionService, TransportSupplier<C> supplier);
}

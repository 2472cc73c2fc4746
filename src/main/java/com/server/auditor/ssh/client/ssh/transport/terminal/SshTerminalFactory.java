/*
 * Wraps an SshSessionTransport from the supplier in an ExecSession. The connection ID is fixed at
 * 1, so the base class check in create() always passes.
 */
package com.server.auditor.ssh.client.ssh.transport.terminal;

import com.valmenex.terminal.session.ExecSession;
import com.valmenex.terminal.session.base.TransportSession;
import com.valmenex.terminal.transport.ssh.SshSessionTransport;
import com.server.auditor.ssh.client.session.service.SessionListener;
import com.server.auditor.ssh.client.ssh.transport.factory.TransportFactory;
import com.server.auditor.ssh.client.ssh.transport.factory.TransportSupplier;

public final class SshTerminalFactory extends TransportFactory<TransportSession, SshSessionTransport> {

    /**
     * The connection ID is fixed at 1 and takes no caller input.
     */
    public SshTerminalFactory(SessionListener sessionService, TransportSupplier<SshSessionTransport> supplier) {
        super(1, sessionService, supplier);
    }

    @Override
    protected TransportSession createTerminal(long connectionId, SessionListener sessionService, TransportSupplier<SshSessionTransport> supplier) {
        return createSsh(connectionId, sessionService, supplier);
    }

    /**
     * Builds the session from a single supplier call. It returns the session without calling the
     * listener, unlike the other factories.
     */
    protected ExecSession createSsh(long connectionId, SessionListener sessionService, TransportSupplier<SshSessionTransport> supplier) {
        SshSessionTransport transport = supplier.get();
        ExecSession session = new ExecSession(transport);
        return session;
    }
}

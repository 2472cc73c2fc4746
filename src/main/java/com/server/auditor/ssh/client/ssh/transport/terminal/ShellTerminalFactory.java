/*
 * Wraps a BackgroundTransport from the supplier in a BackgroundSession. It reports the session to
 * the listener as a started port-forwarding session, then returns it through the base class
 * create(), after the ID check.
 */
package com.server.auditor.ssh.client.ssh.transport.terminal;

import com.valmenex.terminal.session.BackgroundSession;
import com.valmenex.terminal.session.base.TransportSession;
import com.valmenex.terminal.transport.base.session.BackgroundTransport;
import com.server.auditor.ssh.client.session.service.SessionListener;
import com.server.auditor.ssh.client.ssh.transport.factory.TransportFactory;
import com.server.auditor.ssh.client.ssh.transport.factory.TransportSupplier;

public final class ShellTerminalFactory extends TransportFactory<TransportSession, BackgroundTransport> {

    public ShellTerminalFactory(long connectionId, SessionListener sessionService, TransportSupplier<BackgroundTransport> supplier) {
        super(connectionId, sessionService, supplier);
    }

    @Override
    protected TransportSession createTerminal(long connectionId, SessionListener sessionService, TransportSupplier<BackgroundTransport> supplier) {
        return createShell(connectionId, sessionService, supplier);
    }

    //转换Transport到PortForwardingSession,并返回
    protected BackgroundSession createShell(long connectionId, SessionListener sessionService, TransportSupplier<BackgroundTransport> supplier) {
        // One supplier call per session, so each create() gets its own transport.
        BackgroundTransport transport = supplier.get();
        BackgroundSession session = new BackgroundSession(transport);
        // Notification happens before return, so the listener holds the session as soon as the
        // caller does.
        sessionService.onPortForwardingStarted(connectionId, session);
        return session;
    }
}

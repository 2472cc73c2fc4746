/*
 * Wraps a FileSystemTransport from the supplier in an SftpSession, whatever the class name
 * suggests. The base class create() checks the connection ID first. createMosh() then builds the
 * session, tags it with the ID and reports it to the listener as an SFTP session before returning
 * it.
 */
package com.server.auditor.ssh.client.ssh.transport.terminal;

import com.valmenex.terminal.session.SftpSession;
import com.valmenex.terminal.session.base.TransportSession;
import com.valmenex.terminal.transport.base.session.FileSystemTransport;
import com.server.auditor.ssh.client.session.service.SessionListener;
import com.server.auditor.ssh.client.ssh.transport.factory.TransportFactory;
import com.server.auditor.ssh.client.ssh.transport.factory.TransportSupplier;

public final class MoshTerminalFactory extends TransportFactory<TransportSession, FileSystemTransport> {
    public MoshTerminalFactory(long connectionId, SessionListener sessionService, TransportSupplier<FileSystemTransport> supplier) {
        super(connectionId, sessionService, supplier);
    }

    @Override
    protected TransportSession createTerminal(long connectionId, SessionListener sessionService, TransportSupplier<FileSystemTransport> supplier) {
        return createMosh(connectionId, sessionService, supplier);
    }

    /**
     * Gets one transport per call. The listener is notified before the caller receives the
     * session, so the listener can register it first.
     */
    protected SftpSession createMosh(long connectionId, SessionListener sessionService, TransportSupplier<FileSystemTransport> supplier) {
        FileSystemTransport transport = supplier.get();
        SftpSession sftpSession = new SftpSession(transport);
        // The connection ID is stored on the session through setOffset. For example, ID 42 gives
        // setOffset(42).
        sftpSession.setOffset(connectionId);
        sessionService.onSftpSessionStarted(connectionId, sftpSession);
        return sftpSession;
    }

}

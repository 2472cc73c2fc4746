/*
 * Supplies a NullTerminalTransport tagged ConnectionType.MOSH. It needs no host, port or key, and
 * get() delegates to createTransport().
 */
package com.server.auditor.ssh.client.ssh.transport.mosh;

import com.valmenex.terminal.transport.base.NullTerminalTransport;
import com.valmenex.terminal.transport.base.session.SessionTransport;
import com.valmenex.terminal.transport.base.session.TerminalTransport;
import com.valmenex.terminal.transport.base.types.ConnectionType;
import com.server.auditor.ssh.client.ssh.transport.factory.TransportSupplier;

public class MoshDefaultProvider implements TransportSupplier {
    //creates a null transport of the MOSH type
    @Override
    public SessionTransport get() {
        return this.createTransport();
    }

    /**
     * Each call returns a new instance, and nothing is kept between calls.
     */
    public TerminalTransport createTransport() {
        return new NullTerminalTransport(ConnectionType.MOSH);
    }
}

/*
 * Builds a Telnet terminal session from a host, a port string, optional identity credentials, an
 * emulation name and a charset. The constructor copies the values into fields, and every call to
 * get or createTelnetTransport turns them into a new SshSession of type Telnet.
 */
package com.server.auditor.ssh.client.ssh.connection.telnet;

import com.valmenex.terminal.transport.base.session.SessionTransport;
import com.valmenex.terminal.transport.base.session.TerminalTransport;
import com.valmenex.terminal.transport.base.types.ConnectionType;
import com.valmenex.terminal.transport.telnet.SshSession;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.ssh.transport.factory.TransportSupplier;

public class TelnetTransportFactory implements TransportSupplier {

    private String host;
    private String port;
    private String username;
    private String password;
    private String emulation;
    private String charset;

    public TelnetTransportFactory(String host, String port, Identity identity,
                                  String emulation, String charset) {
        this.host = host;
        this.port = port;
        // A null identity leaves username and password null, and those nulls are passed on to the
        // session.
        if (identity != null) {
            this.username = identity.getUsername();
            this.password = identity.getPassword();
        }
        this.emulation = emulation;
        this.charset = charset;
    }

    @Override
    public SessionTransport get() {
        return createTelnetTransport();
    }

    public TerminalTransport createTelnetTransport() {
        // The port is parsed here on every call rather than in the constructor, so a null or
        // non-numeric port throws NumberFormatException at this point.
        return new SshSession(ConnectionType.Telnet, host, Integer.parseInt(port), username, password, emulation, charset);
    }
}

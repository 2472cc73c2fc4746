/*
 * Supplies a mosh client transport built from host, port, key and locale values given to the
 * constructor. get() delegates to createTransport(), which makes a new MoshClientSessionTransport
 * on each call.
 */
package com.server.auditor.ssh.client.ssh.transport.mosh;

import com.valmenex.terminal.transport.base.session.SessionTransport;
import com.valmenex.terminal.transport.base.session.TerminalTransport;
import com.valmenex.terminal.transport.mosh.MoshClientSessionTransport;
import com.server.auditor.ssh.client.ssh.transport.factory.TransportSupplier;
import com.server.auditor.ssh.client.utils.binary.BinaryPaths;

import java.util.ArrayList;
import java.util.List;

public class MoshSessionProvider implements TransportSupplier {
    private String host;
    /**
     * Kept as text and converted to an int only when the transport is built.
     */
    private String port;
    private String moshKey;
    private String locale;

    public MoshSessionProvider(String host, String port, String moshKey, String locale) {
        this.host = host;
        this.port = port;
        this.moshKey = moshKey;
        this.locale = locale;
    }

    @Override
    public SessionTransport get() {
        return this.createTransport();
    }

    /**
     * Integer.valueOf(port) runs only at build time, so a null or non-numeric port such as
     * "60001x" throws NumberFormatException from get(), not from the constructor.
     */
    public TerminalTransport createTransport() {
        //shell transport cmd, not used below
        List<String> cmds = new ArrayList<>();
        //binary
        cmds.add("mosh_client_bin");
        //hostname
        cmds.add(host);
        //port
        cmds.add(port);

        List<String> environ = new ArrayList<>();
        //mosh key
        environ.add(String.format("MOSH_KEY=%s", this.moshKey));
        environ.add(String.format("TERMINFO=%s", BinaryPaths.getTerminfoPath()));

        //mosh transport
        return new MoshClientSessionTransport(host, Integer.valueOf(port), moshKey, locale);
    }
}

/*
 * Builds a port-forwarding background transport from a URI, an Authentication and inherited
 * BaseConnectionConfig settings. A forwarding rule can be set by setPortForwardingRule() before
 * get(). createTransport() builds a new PortForwardingSessionTransport and then attaches the
 * stored rule and the shared known-hosts file. Its BackgroundTransport result matches the
 * transport type that ShellTerminalFactory wraps in a BackgroundSession.
 */
package com.server.auditor.ssh.client.ssh.transport.ssh;

import com.valmenex.terminal.transport.base.session.BackgroundTransport;
import com.valmenex.terminal.transport.base.session.SessionTransport;
import com.valmenex.terminal.transport.ssh.PortForwardingSessionTransport;
import com.valmenex.terminal.transport.ssh.portforwarding.IPFRule;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.models.Authentication;
import com.server.auditor.ssh.client.ssh.connection.base.BaseConnectionConfig;

import java.net.URI;

public final class SshPortForwardingProvider extends BaseConnectionConfig {

    /**
     * Null until the setter is called, and the value at build time is the one passed to the
     * transport.
     */
    private IPFRule portForwardingRule;

    public SshPortForwardingProvider(URI uri, Authentication authentication) {
        super(uri, authentication);
    }

    @Override
    public SessionTransport get() {
        return createTransport();
    }

    public void setPortForwardingRule(IPFRule rule) {
        this.portForwardingRule = rule;
    }

    public BackgroundTransport createTransport() {
        PortForwardingSessionTransport ipf;
        // Unlike the other SSH providers, neither branch passes a proxy or chaining host, only the
        // transport, keep-alive and compression settings. Key types add the stored key's three
        // parts, and others pass nulls.
        switch (authentication.getType()) {
            case PasswordAndKey:
            case Key:
                // Key types need a stored key, or reading its public key throws a
                // NullPointerException.
                SshKeyDBModel sshKey = authentication.getSshKey();
                ipf = new PortForwardingSessionTransport(
                        uri.getHost(),
                        uri.getPort(),
                        authentication.getUsername(),
                        authentication.getPassword(),
                        sshKey.getPublicKey(),
                        sshKey.getPassphrase(),
                        sshKey.getPrivateKey(),
                        this.transport,
                        this.keepAliveInterval,
                        this.keepAliveCount,
                        this.compressionLevel
                );
                break;
            default:
                ipf = new PortForwardingSessionTransport(
                        uri.getHost(),
                        uri.getPort(),
                        authentication.getUsername(),
                        authentication.getPassword(),
                        null,
                        null,
                        null,
                        this.transport,
                        this.keepAliveInterval,
                        this.keepAliveCount,
                        this.compressionLevel
                );
        }
        // The rule is attached after construction, so a null rule is passed through as it is.
        ipf.setForwardingRule(portForwardingRule);
        ipf.setPrivateKeyFile(AdapterRegistry.getInstance().getKnownHostsFile());
        return ipf;
    }
}

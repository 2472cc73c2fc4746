/*
 * Builds an SshSessionTransport for running commands, using a URI, an Authentication and inherited
 * BaseConnectionConfig settings. It also takes a session name and a CommandTask.OutputHandler.
 * createTransport() picks key or key-less arguments from the authentication type and passes the
 * name and handler to the transport. It then sets a file from AdapterRegistry and the two stored
 * flags. get() delegates to it, so each call yields a new transport.
 */
package com.server.auditor.ssh.client.ssh.transport.ssh;

import com.valmenex.terminal.transport.base.session.SessionTransport;
import com.valmenex.terminal.transport.ssh.SshSessionTransport;
import com.valmenex.terminal.transport.ssh.exec.CommandTask;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.models.Authentication;
import com.server.auditor.ssh.client.ssh.connection.base.BaseConnectionConfig;

import java.net.URI;

/**
 * Not final, unlike the other SSH providers here, so subclasses can override get() or
 * createTransport().
 */
public class SshPasswordSessionProvider extends BaseConnectionConfig {

    private boolean agentForwarding;
    private boolean x11Forwarding;

    private String sessionName;
    /**
     * Passed unchanged to every transport this provider builds, so all of them report output to
     * the same handler.
     */
    private CommandTask.OutputHandler callback;

    public SshPasswordSessionProvider(URI uri, Authentication authentication, String sessionName, CommandTask.OutputHandler callback) {
        super(uri, authentication);
        this.sessionName = sessionName;
        this.callback = callback;
    }

    @Override
    public SessionTransport get() {
        return createTransport();
    }

    /**
     * Both flags default to false. They must be set before get(), because createTransport() reads
     * them at build time.
     */
    public void setForwarding(boolean agentForwarding, boolean x11Forwarding) {
        this.agentForwarding = agentForwarding;
        this.x11Forwarding = x11Forwarding;
    }

    public SshSessionTransport createTransport() {
        SshSessionTransport sshSessionTransport;

        // PasswordAndKey and Key pass the stored key's three parts. Other types pass nulls. The
        // password, proxy, chaining host, session name and callback are passed in both branches.
        switch (authentication.getType()) {
            case PasswordAndKey:
            case Key:
                // A key type without a stored key throws a NullPointerException when its public
                // key is read.
                SshKeyDBModel sshKey = authentication.getSshKey();
                sshSessionTransport = new SshSessionTransport(
                        uri.getHost(),
                        uri.getPort(),
                        authentication.getUsername(),
                        authentication.getPassword(),
                        sshKey.getPublicKey(),
                        sshKey.getPassphrase(),
                        sshKey.getPrivateKey(),
                        this.proxy != null ? this.proxy.toJTEModel() : null,
                        this.chainingHost != null ? this.chainingHost.toJTEModel() : null,
                        this.transport,
                        this.keepAliveInterval,
                        this.keepAliveCount,
                        this.compressionLevel,
                        sessionName,
                        callback
                );
                break;
            default:
                sshSessionTransport = new SshSessionTransport(
                        uri.getHost(),
                        uri.getPort(),
                        authentication.getUsername(),
                        authentication.getPassword(),
                        null,
                        null,
                        null,
                        this.proxy != null ? this.proxy.toJTEModel() : null,
                        this.chainingHost != null ? this.chainingHost.toJTEModel() : null,
                        this.transport,
                        this.keepAliveInterval,
                        this.keepAliveCount,
                        this.compressionLevel,
                        sessionName,
                        callback
                );
        }
        // Runs after either branch, so every built transport receives the AdapterRegistry
        // known-hosts file and the two flags.
        sshSessionTransport.setPrivateKeyFile(AdapterRegistry.getInstance().getKnownHostsFile());
        sshSessionTransport.setHostKeyCheck(agentForwarding, x11Forwarding);
        return sshSessionTransport;
    }
}

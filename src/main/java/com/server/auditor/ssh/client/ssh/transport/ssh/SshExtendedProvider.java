/*
 * Builds an interactive SSH terminal transport from a URI, an Authentication and inherited
 * BaseConnectionConfig settings, including the terminal type. The optional setters store
 * keep-alive, two security flags and an environment map. createTransport() reads these only when
 * it runs, so the setters must be called before get() to take effect. Transports built earlier
 * keep the values they were built with.
 */
package com.server.auditor.ssh.client.ssh.transport.ssh;

import com.valmenex.terminal.transport.base.session.SessionTransport;
import com.valmenex.terminal.transport.base.session.TerminalTransport;
import com.valmenex.terminal.transport.ssh.SshTransport;
import com.valmenex.terminal.transport.ssh.core.types.CompressionMode;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.models.Authentication;
import com.server.auditor.ssh.client.ssh.connection.base.BaseConnectionConfig;

import java.net.URI;
import java.util.Map;

public final class SshExtendedProvider extends BaseConnectionConfig {

    /**
     * These flags default to false and the environment map to null when their setters are never
     * called. The null map is still passed to setEnvironment.
     */
    private boolean keepAlive;
    private boolean verifyHostKey;
    private boolean strictHostKey;
    private Map<String, String> environment;

    public SshExtendedProvider(URI uri, Authentication authentication) {
        super(uri, authentication);
    }

    @Override
    public SessionTransport get() {
        return createTransport();
    }

    /**
     * The map is stored by reference, so changes made by the caller before get() show up in the
     * next transport.
     */
    public void setEnvironment(Map<String, String> env) {
        this.environment = env;
    }

    public void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    public void setSecurityOptions(boolean verifyHostKey, boolean strictHostKey) {
        this.verifyHostKey = verifyHostKey;
        this.strictHostKey = strictHostKey;
    }

    public TerminalTransport createTransport() {
        SshTransport ssh;
        // Key types add the stored key's public key, passphrase and private key. Others pass null
        // for all three. Both branches pass terminalType as the last argument.
        switch (authentication.getType()) {
            case PasswordAndKey:
            case Key:
                // For Key or PasswordAndKey a stored key must exist, or the next line throws a
                // NullPointerException.
                SshKeyDBModel sshKey = authentication.getSshKey();
                ssh = new SshTransport(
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
                        this.terminalType
                );
                break;
            default:
                ssh = new SshTransport(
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
                        this.terminalType
                );
        }
        // These steps run after either branch, in this order, on the newly built transport. They
        // apply the compression mode, the shared known-hosts file, keep-alive, the two security
        // flags and the environment.
        ssh.setCompressionMode(CompressionMode.fromLevel(this.timeout));
        ssh.setKeyFile(AdapterRegistry.getInstance().getKnownHostsFile());
        ssh.setKeepAlive(this.keepAlive);
        ssh.setForwarding(this.verifyHostKey, this.strictHostKey);
        ssh.setEnvironment(this.environment);
        return ssh;
    }
}

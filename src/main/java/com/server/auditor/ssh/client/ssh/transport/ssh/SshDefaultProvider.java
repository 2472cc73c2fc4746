/*
 * Builds an SFTP file-system transport from a URI, an Authentication and connection settings
 * inherited from BaseConnectionConfig. createTransport() chooses the key material from the
 * authentication type, then constructs an SftpTransport. It then sets the compression mode and the
 * known-hosts file from the shared AdapterRegistry. get() delegates to it, so each call yields a
 * new transport.
 */
package com.server.auditor.ssh.client.ssh.transport.ssh;

import com.valmenex.terminal.transport.base.session.FileSystemTransport;
import com.valmenex.terminal.transport.base.session.SessionTransport;
import com.valmenex.terminal.transport.ssh.SftpTransport;
import com.valmenex.terminal.transport.ssh.core.types.CompressionMode;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.models.Authentication;
import com.server.auditor.ssh.client.ssh.connection.base.BaseConnectionConfig;

import java.net.URI;

public final class SshDefaultProvider extends BaseConnectionConfig {

    public SshDefaultProvider(URI uri, Authentication authentication) {
        super(uri, authentication);
    }

    @Override
    public SessionTransport get() {
        return this.createTransport();
    }

    public FileSystemTransport createTransport() {

        SftpTransport ssh;
        // PasswordAndKey and Key send the stored key's public key, passphrase and private key.
        // Every other type sends null for those three. The username and password are passed in
        // both branches.
        switch (authentication.getType()) {
            case PasswordAndKey:
            case Key:
                // Key types need a stored key, because a null from getSshKey() would throw a
                // NullPointerException on the next call.
                SshKeyDBModel sshKey = authentication.getSshKey();
                // A null proxy or chaining host is passed as null. Otherwise it is converted with
                // toJTEModel() first.
                ssh = new SftpTransport(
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
                        this.compressionLevel
                );
                break;
            default:
                ssh = new SftpTransport(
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
                        this.compressionLevel
                );
        }
        // Both switch branches end here, so these settings apply whichever authentication branch
        // was chosen.
        ssh.setCompressionMode(CompressionMode.fromLevel(this.timeout));
        // The known-hosts file comes from the AdapterRegistry singleton, so every transport built
        // here shares the same file.
        ssh.setKeyFile(AdapterRegistry.getInstance().getKnownHostsFile());
        return ssh;
    }
}

/*
 * Static helpers that take the session's Connection. Usernames and passwords go into the identity
 * inside the saved host, stored through HostSaver. A password for a visible identity goes to that
 * identity's record through the identity API adapter. A passphrase goes into a rebuilt copy of the
 * identity's stored SSH key. Each helper returns silently when the record it needs does not exist.
 */
package com.server.auditor.ssh.client.session;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.exceptions.HostNotFoundException;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.utils.connection.HostSaver;

import timber.log.Timber;

/**
 * Keeps the credentials typed in the connection dialog when the user asks to save them: in the keychain
 * identity the host uses, or else in the saved host itself.
 */
final class CredentialSaver {

    /**
     * Only static methods are used, so no instances are created.
     */
    private CredentialSaver() {
    }

    static void saveUsername(Connection connection, String username) {
        Host host = getSavedHost(connection);
        if (host == null) {
            return;
        }
        // getHostIdentity creates any missing SSH properties or identity, so the setter never
        // meets null.
        getHostIdentity(host).setUsername(username);
        updateHost(host);
    }

    static void savePassword(Connection connection, Identity identity, String password) {
        // A visible identity receives the password in its own record, and the host is left
        // untouched. This holds even when the record is not found, because the method returns in
        // both cases.
        if (identity != null && identity.isVisible()) {
            IdentityDBModel identityDBModel = AdapterRegistry.getInstance().getIdentityDbAdapter()
                    .getItemByLocalId(identity.getId());
            if (identityDBModel != null) {
                identityDBModel.setPassword(password);
                AdapterRegistry.getInstance().getIdentityApiAdapter().putItem(identityDBModel);
            }
            return;
        }

        Host host = getSavedHost(connection);
        if (host == null) {
            return;
        }
        getHostIdentity(host).setPassword(password);
        updateHost(host);
    }

    static void savePassphrase(Connection connection, String passphrase) {
        Identity identity = connection.getSafeSshProperties().getIdentity();
        // Passphrases are only saved for an identity with an SSH key; otherwise nothing happens.
        if (identity == null || identity.getSshKey() == null) {
            return;
        }
        SshKeyDBModel stored = AdapterRegistry.getInstance().getSshKeyDbAdapter()
                .getItemByLocalId(identity.getSshKey().getIdInDatabase());
        if (stored == null) {
            return;
        }
        // A new model copies the label, keys and date, with only the passphrase replaced. The id
        // and update-time lines that follow keep it tied to the same local and server record.
        SshKeyDBModel updated = new SshKeyDBModel(stored.getLabel(), passphrase, stored.getPrivateKey(),
                stored.getPublicKey(), stored.getDateTime());
        updated.setIdInDatabase(stored.getIdInDatabase());
        updated.setIdOnServer(stored.getIdOnServer());
        updated.setUpdatedAtTime(stored.getUpdatedAtTime());
        AdapterRegistry.getInstance().getSshKeyApiAdapter().putItem(updated);
    }

    private static Host getSavedHost(Connection connection) {
        Long hostId = connection.getHostId();
        // A null, zero or negative id means the connection has no saved host.
        if (hostId == null || hostId <= 0) {
            return null;
        }
        return AdapterRegistry.getInstance().getHostsDbAdapter().getApplicationModel(hostId);
    }

    private static Identity getHostIdentity(Host host) {
        SshProperties sshProperties = host.getOrCreateSshPropertiesIfNotExist();
        if (sshProperties.getIdentity() == null) {
            sshProperties.setIdentity(new Identity());
        }
        return sshProperties.getIdentity();
    }

    private static void updateHost(Host host) {
        try {
            // If the host was deleted meanwhile, the warning is logged and the change is dropped.
            new HostSaver(AdapterRegistry.getInstance().getSyncServiceHelper()).updateHost(host.getId(), host);
        } catch (HostNotFoundException e) {
            Timber.w(e, "The host of the connection is gone");
        }
    }
}

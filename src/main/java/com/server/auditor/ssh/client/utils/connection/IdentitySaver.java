/*
 * Keeps the identity rows linked to SSH and Telnet configs in step with edits, and posts new
 * identities. A visible identity is only referenced by its id. A non-visible one is written into
 * the row whose id is passed in, replacing its fields but keeping its server id and update time.
 * The SSH and Telnet methods follow the same steps, and every write goes through the identity API
 * adapter.
 */
package com.server.auditor.ssh.client.utils.connection;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.IdentityDBAdapter;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.synchronization.api.adapters.IdentityApiAdapter;

public class IdentitySaver {
    public static Long saveSshIdentity(long idOnServer, SshProperties sshProperties) {

        IdentityDBAdapter adapter = AdapterRegistry.getInstance().getIdentityDbAdapter();
        IdentityApiAdapter apiAdapter = AdapterRegistry.getInstance().getIdentityApiAdapter();

        // The clear and overwrite branches read this stored row, so it must exist for them.
        IdentityDBModel identityDBModelByOldId = adapter.getItemByLocalId(idOnServer);

        // With no identity given, a non-visible stored one is deleted and a visible one is kept;
        // null is returned in both cases.
        if (sshProperties == null || sshProperties.getIdentity() == null) {
            if (!identityDBModelByOldId.isVisible()) {
                IdentitySaver.deleteIdentity(idOnServer);
            }
            return null;
        }

        // A visible identity is referenced as is
        if (sshProperties.getIdentity().isVisible()) {
            return sshProperties.getIdentity().getId();
        }

        Identity newIdentityModel = sshProperties.getIdentity();

        // The new row carries the key's local id, or null when there is no key, and its own
        // visibility flag, which is false on this path.
        IdentityDBModel newRefIdentity = new IdentityDBModel(
                newIdentityModel.getUsername(),
                newIdentityModel.getPassword(),
                newIdentityModel.getTitle(),
                newIdentityModel.getSshKey() != null
                        ? newIdentityModel.getSshKey().getIdInDatabase()
                        : null, newIdentityModel.isVisible()
        );

        // Copying the local id, server id and update time turns the put into an overwrite of the
        // existing record. For example, passing 5 rewrites row 5 and returns 5.
        newRefIdentity.setUpdatedAtTime(identityDBModelByOldId.getUpdatedAtTime());
        newRefIdentity.setIdInDatabase(idOnServer);
        newRefIdentity.setIdOnServer(identityDBModelByOldId.getIdOnServer());

        apiAdapter.putItem(newRefIdentity);
        return idOnServer;
    }

    public static Long saveTelnetIdentity(long idOnServer, TelnetProperties telnetProperties) {

        IdentityDBAdapter adapter = AdapterRegistry.getInstance().getIdentityDbAdapter();
        IdentityApiAdapter apiAdapter = AdapterRegistry.getInstance().getIdentityApiAdapter();

        IdentityDBModel identityDBModelByOldId = adapter.getItemByLocalId(idOnServer);

        // Same three cases as the SSH method: no identity, a visible identity, or an overwrite of
        // the stored row.
        if (telnetProperties == null || telnetProperties.getIdentity() == null) {
            if (!identityDBModelByOldId.isVisible()) {
                IdentitySaver.deleteIdentity(idOnServer);
            }
            return null;
        }

        // A visible identity is referenced as is
        if (telnetProperties.getIdentity().isVisible()) {
            return telnetProperties.getIdentity().getId();
        }

        Identity newIdentityModel = telnetProperties.getIdentity();

        IdentityDBModel newRefIdentity = new IdentityDBModel(
                newIdentityModel.getUsername(),
                newIdentityModel.getPassword(),
                newIdentityModel.getTitle(),
                newIdentityModel.getSshKey() != null
                        ? newIdentityModel.getSshKey().getIdInDatabase()
                        : null, newIdentityModel.isVisible()
        );

        newRefIdentity.setUpdatedAtTime(identityDBModelByOldId.getUpdatedAtTime());
        newRefIdentity.setIdInDatabase(idOnServer);
        newRefIdentity.setIdOnServer(identityDBModelByOldId.getIdOnServer());

        apiAdapter.putItem(newRefIdentity);
        return idOnServer;
    }

    /**
     * Looks up the row by the given id and deletes it through the API adapter.
     */
    public static void deleteIdentity(long idOnServer) {
        IdentityDBAdapter adapter = AdapterRegistry.getInstance().getIdentityDbAdapter();
        IdentityDBModel identityDBModel = adapter.getItemByLocalId(idOnServer);
        IdentityApiAdapter apiAdapter = AdapterRegistry.getInstance().getIdentityApiAdapter();
        apiAdapter.deleteItem(identityDBModel);

    }

    /**
     * Returns null when there is no identity, and the id of an already stored identity (id above
     * 0). Otherwise it posts a new non-visible identity, linking its SSH key if present, and
     * returns the id from the post.
     */
    public static Long postIdentity(Identity identity) {
        if (identity == null) {
            return null;
        }

        if (identity.getId() > 0) {
            return identity.getId();
        }

        IdentityDBModel identityDBModel = new IdentityDBModel(identity.getUsername(), identity.getPassword(),
                identity.getTitle(), false);

        if (identity.getSshKey() != null) {
            identityDBModel.setSshKeyId(identity.getSshKey().getIdInDatabase());
        }

        IdentityApiAdapter apiAdapter = AdapterRegistry.getInstance().getIdentityApiAdapter();
        return apiAdapter.postItem(identityDBModel);
    }
}

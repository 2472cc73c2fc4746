/*
 * Adds, updates and deletes hosts together with the SSH, Telnet and local config rows they point
 * to, and keeps chains and live sessions in step. Host rows are written through the hosts API
 * adapter. Configs go through SshConfigStorage, TelnetConfigStorage and LocalConfigSaver, whose
 * returned ids are then set on the host row. addHost and updateHost start a full sync after the
 * write; deleteHost does not start one itself. getDisplayName is a static helper that builds a
 * label for a host.
 */
package com.server.auditor.ssh.client.utils.connection;

import android.text.TextUtils;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.exceptions.HostNotFoundException;
import com.server.auditor.ssh.client.database.adapters.GroupDBAdapter;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.IdentityDBAdapter;
import com.server.auditor.ssh.client.database.adapters.SshConfigDBAdapter;
import com.server.auditor.ssh.client.database.models.ChainHostsDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.ConnectionHostType;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.synchronization.api.adapters.HostsApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.IdentityApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.SshConfigApiAdapter;
import com.server.auditor.ssh.client.utils.DateTimeUtils;
import com.server.auditor.ssh.client.utils.IdListUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HostSaver {
    /**
     * Package-visible so GroupSaver can look up a group's hosts.
     */
    HostsDBAdapter hostsDbAdapter;
    private HostsApiAdapter hostsApiAdapter;
    private SshConfigDBAdapter sshConfigDbAdapter;
    private SshConfigApiAdapter sshConfigApiAdapter;
    private IdentityDBAdapter identityDbAdapter;
    private IdentityApiAdapter identityApiAdapter;
    /**
     * Set only by the public constructor and used by addHost and updateHost.
     */
    private SyncServiceHelper syncHelper2;

    /**
     * Only fetches adapters from the registry; GroupSaver reaches this constructor through its
     * implicit super call.
     */
    HostSaver() {
        hostsDbAdapter = AdapterRegistry.getInstance().getHostsDbAdapter();
        hostsApiAdapter = AdapterRegistry.getInstance().getHostsApiAdapter();
        sshConfigDbAdapter = AdapterRegistry.getInstance().getSshConfigDbAdapter();
        sshConfigApiAdapter = AdapterRegistry.getInstance().getSshConfigApiAdapter();
        identityDbAdapter = AdapterRegistry.getInstance().getIdentityDbAdapter();
        identityApiAdapter = AdapterRegistry.getInstance().getIdentityApiAdapter();
    }

    public HostSaver(SyncServiceHelper syncHelper2) {
        this();
        this.syncHelper2 = syncHelper2;
    }

    /**
     * A non-empty alias wins. Otherwise only SSH hosts add user and port: user u, host h and port
     * 22 give u@h:22; port 0 or null gives u@h; an empty user gives just h. Other types keep an
     * empty user and so show the host alone.
     */
    public static String getDisplayName(Host host) {
        if (!TextUtils.isEmpty(host.getAlias()))
            return host.getAlias();

        String user = "";
        Integer port = 0;

        switch (host.getType()) {
            case ssh:
                user = host.getSafeSshProperties().getUser();
                port = host.getSafeSshProperties().getPort();
                break;
        }

        if (TextUtils.isEmpty(user))
            return host.getHost();
        else if (port == null || port == 0)
            return String.format("%s@%s", user, host.getHost());
        else
            return String.format("%s@%s:%d", user, host.getHost(), port);
    }

    /**
     * Removes one host id from every non-deleted chain that lists it, and writes each changed list
     * back by SSH config id.
     */
    private void removeFromChains(long hostId) {
        List<ChainHostsDBModel> chainHostsList = AdapterRegistry.getInstance().getChainHostsDbAdapter().getItemListWhichNotDeleted();
        for (ChainHostsDBModel chainHostsDBModel : chainHostsList) {
            ArrayList<Long> chainHosts = IdListUtils.parseLongList(chainHostsDBModel.getChainigHosts());
            if (chainHosts.contains(hostId)) {
                // Long.valueOf makes this remove(Object), which drops the first element equal to
                // the id; only chains that contained it are rewritten.
                chainHosts.remove(Long.valueOf(hostId));
                chainHostsDBModel.setChainigHosts(IdListUtils.longListToString(chainHosts));
                chainHostsDBModel.setStatus(1);
                AdapterRegistry.getInstance().getChainHostsDbAdapter().editByConfigId(
                        chainHostsDBModel.getSshConfigId(),
                        chainHostsDBModel.toContentValues()
                );
            }
        }
    }

    public int addHost(Host host) {
        // The interaction date is stamped before the DB model is built from the host.
        host.setInteractionDate(DateTimeUtils.formatDateTime(new Date()));

        // Each config is stored first so its id can go into the host row; LocalConfigSaver returns
        // null when there are no local properties.
        Long emptySshConfigId = SshConfigStorage.createSshConfig(host.getSshProperties());
        Long emptyLocalConfigId = LocalConfigSaver.addLocalConfig(host.getLocalProperties());
        Long emptyTelnetConfigId = TelnetConfigStorage.createTelnetConfig(host.getTelnetProperties());

        Long emptyGroupId = null;

        // A group with id 0 or less is new; it is inserted locally through the group DB adapter to
        // get an id. A stored group's id is used as it is.
        if (host.getGroup() != null) {
            emptyGroupId = host.getGroup().getIdInDatabase();
            if (emptyGroupId <= 0) {
                GroupDBAdapter groupDbAdapter = AdapterRegistry.getInstance().getGroupDbAdapter();
                emptyGroupId = groupDbAdapter.add(host.getGroup());
            }
        }

        HostDBModel hostDBModel = host.toDBModel(emptySshConfigId, emptyTelnetConfigId, emptyLocalConfigId,
                emptyGroupId, host.getRecentConnectionDate(), host.getInteractionDate());

        // The local id from the insert is returned narrowed with intValue().
        Long localId = this.hostsApiAdapter.postItem(hostDBModel);
        syncHelper2.startFullSync();

        return localId.intValue();
    }

    public void deleteHost(long id) {
        // The host must exist, because its row is read to find which configs to remove.
        HostDBModel hostDBModel = hostsDbAdapter.getItemByLocalId(id);

        // Chain cleanup runs only for hosts that have an SSH config id.
        if (hostDBModel.getSshConfigId() != null) {
            SshConfigStorage.deleteSshConfig(hostDBModel.getSshConfigId());
            removeFromChains(id);
        }

        if (hostDBModel.getLocalConfigId() != null)
            LocalConfigSaver.deleteLocalConfig(hostDBModel.getLocalConfigId());

        if (hostDBModel.getTelnetConfigId() != null)
            TelnetConfigStorage.deleteTelnetConfig(hostDBModel.getTelnetConfigId());

        // The host row is deleted after its configs.
        this.hostsApiAdapter.deleteItem(hostDBModel);
    }

    public boolean updateHost(long id, Host newHost) throws HostNotFoundException {
        HostDBModel oldHostDb = hostsDbAdapter.getItemByLocalId(id);

        // A missing row throws HostNotFoundException before anything is written.
        if (oldHostDb == null)
            throw new HostNotFoundException("Old Host DB is not found");

        newHost.setId(id);
        // The host is given this id before patching the stored row, and the interaction date is
        // refreshed on every update.
        HostDBModel newHostDb = newHost.patchHostDBModel(oldHostDb);
        newHostDb.setInteractionDate(DateTimeUtils.formatDateTime(new Date()));

        // Only configs matching the host type are reconciled: local hosts touch the local config,
        // and remote hosts the SSH and Telnet configs. Any other type leaves the config ids as
        // patchHostDBModel set them. Each config follows the delete, update-in-place or create
        // cases used in GroupSaver.updateGroup.
        if (newHost.getHostType() == ConnectionHostType.local) {
            if (oldHostDb.hasLocalConfig()) {
                if (newHost.getLocalProperties() == null) {
                    LocalConfigSaver.deleteLocalConfig(oldHostDb.getLocalConfigId());
                    newHostDb.setLocalConfigId(null);
                } else {
                    newHostDb.setLocalConfigId(
                            LocalConfigSaver.updateLocalConfig(
                                    oldHostDb.getLocalConfigId(),
                                    newHost.getLocalProperties()
                            )
                    );
                }
            } else {
                newHostDb.setLocalConfigId(
                        newHost.getLocalProperties() != null ? LocalConfigSaver.addLocalConfig(newHost.getLocalProperties())
                                : null
                );
            }
        } else if (newHost.getHostType() == ConnectionHostType.remote) {
            if (oldHostDb.hasSshConfig()) {
                if (newHost.getSshProperties() == null) {
                    SshConfigStorage.deleteSshConfig(oldHostDb.getSshConfigId());
                    newHostDb.setSshConfigId(null);
                } else {
                    newHostDb.setSshConfigId(SshConfigStorage.updateSshConfig(oldHostDb.getSshConfigId(),
                            newHost.getSshProperties()));
                }
            } else {
                newHostDb.setSshConfigId(
                        newHost.getSshProperties() != null ? SshConfigStorage.createSshConfig(newHost.getSshProperties())
                                : null
                );
            }

            if (oldHostDb.hasTelnetConfig()) {
                if (newHost.getTelnetProperties() == null) {
                    TelnetConfigStorage.deleteTelnetConfig(oldHostDb.getTelnetConfigId());
                    newHostDb.setTelnetConfigId(null);
                } else {
                    newHostDb.setTelnetConfigId(TelnetConfigStorage.updateTelnetConfig(oldHostDb.getTelnetConfigId(),
                            newHost.getTelnetProperties()));
                }
            } else {
                newHostDb.setTelnetConfigId(
                        newHost.getTelnetProperties() != null ? TelnetConfigStorage.createTelnetConfig(newHost.getTelnetProperties())
                                : null
                );
            }
        }

        // Open sessions for this host pick up the new colour schemes at once. A scheme is copied
        // only when both the new host and the session have that property set, and no other session
        // setting changes here.
        for (ActiveConnection activeConnection : SessionManager.getInstance().getActiveConnections()) {
            if (activeConnection.getHostId() != null && activeConnection.getHostId().equals(id)) {
                if (newHost.getSshProperties() != null && activeConnection.getSshProperties() != null) {
                    activeConnection.getSshProperties()
                            .setColorScheme(newHost.getSshProperties().getColorScheme());
                }

                if (newHost.getTelnetProperties() != null && activeConnection.getTelnetProperties() != null) {
                    activeConnection.getTelnetProperties()
                            .setColorScheme(newHost.getTelnetProperties().getColorScheme());
                }

                if (newHost.getLocalProperties() != null && activeConnection.getLocalProperties() != null) {
                    activeConnection.getLocalProperties()
                            .setColorScheme(newHost.getLocalProperties().getColorScheme());
                }
            }
        }

        // Only a putItem result of 1 counts as success; the sync starts whatever the result.
        boolean isUpdated = this.hostsApiAdapter.putItem(newHostDb) == 1;
        syncHelper2.startFullSync();
        return isUpdated;
    }
}

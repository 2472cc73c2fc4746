/*
 * Relays known-host events from the list screen to one Listener and carries out deletion of known
 * hosts. A delete looks up each record through the database adapter and hands it to the sync API
 * adapter. Then it notifies the listener, rewrites the known-hosts file and starts a full sync, in
 * that order.
 */
package com.server.auditor.ssh.client.fragments.knownhosts;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.KnownHostsDBAdapter;
import com.server.auditor.ssh.client.database.models.KnownHostsDBModel;
import com.server.auditor.ssh.client.models.KnownHost;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.synchronization.api.adapters.KnownHostsApiAdapter;
import com.server.auditor.ssh.client.utils.KnownHostsFileSync;

public class EmulatorCallback {

    public interface Listener {
        void onHostChanged(KnownHost host);

        void onConnectionChanged(Connection connection);

        void onDataChanged();
    }

    private final Listener listener;
    private KnownHostsDBAdapter knownHostsDb;
    private KnownHostsApiAdapter apiAdapter;

    public EmulatorCallback(Listener listener) {
        this.listener = listener;
        knownHostsDb = AdapterRegistry.getInstance().getKnownHostsDbAdapter();
        apiAdapter= AdapterRegistry.getInstance().getKnownHostsApiAdapter();
    }

    public void notifyHostChanged(KnownHost host) {
        listener.onHostChanged(host);
    }

    public void notifyConnectionChanged(Connection connection) {
        listener.onConnectionChanged(connection);
    }

    /**
     * The listener is told once, after every id has been handed to the API adapter, so an empty
     * array still triggers the refresh, export and sync.
     */
    public void deleteByLocalIds(long[] local_ids) {
        for (long local_id : local_ids) {
            KnownHostsDBModel model = knownHostsDb.getItemByLocalId(local_id);
            apiAdapter.deleteItem(model);
        }
        listener.onDataChanged();
        KnownHostsFileSync.exportToFile();

        AdapterRegistry.getInstance().getSyncServiceHelper().startFullSync();
    }
}

/*
 * Handles actions on connection history entries for a view implementing HostPickListener. connect
 * launches a session through ConnectionLauncher. Updates and removals are forwarded to the view.
 * Bulk deletion removes local history rows, then posts HistoryUpdatedEvent and starts a history
 * sync.
 */
package com.server.auditor.ssh.client.fragments.history;

import android.content.Context;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.callbacks.HostPickListener;
import com.server.auditor.ssh.client.callbacks.IdDeletionListener;
import com.server.auditor.ssh.client.models.UsedHost;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.ssh.ConnectionLauncher;
import com.server.auditor.ssh.client.utils.EventBusProvider;

public class HistoryActionHandler implements IdDeletionListener {
    public interface HistoryCallback {
    }

    private final Context context;
    private final HostPickListener view;
    private final HistoryCallback callback;

    public HistoryActionHandler(final Context context, final HostPickListener view, final HistoryCallback callback) {
        this.context = context;
        this.view = view;
        this.callback = callback;
    }

    private void deleteLocalItem(long localId) {
        AdapterRegistry.getInstance().getHistoryApiAdapter().deleteItemByLocalId(localId);
    }

    /**
     * The SSH key is read only when SSH properties exist and there is no local path. Null local
     * properties count as having no path.
     */
    private void checkSshKey(Connection connection) {
        SshProperties sshProperties = connection.getSshProperties();
        LocalProperties localProperties = connection.getLocalProperties();
        if ((localProperties == null || localProperties.getLocalPath() == null) && sshProperties != null) {
            sshProperties.getSshKey();
        }
    }

    public void connect(Connection connection) {
        ConnectionLauncher.connectAndShow(context, connection);
    }

    public void onConnectionUpdated(Connection connection, long oldId) {
        // The connection must be a UsedHost, or the cast throws ClassCastException.
        view.onUsedHostPicked((UsedHost) connection);
        checkSshKey(connection);
    }

    @Override
    public void onIdsDeleted(long[] ids) {
        for (long id : ids) {
            deleteLocalItem(id);
        }

        EventBusProvider.getEventBus().post(new HistoryUpdatedEvent());
        AdapterRegistry.getInstance().getSyncServiceHelper().startHistorySync(null, null);
    }

    @Override
    public void onIdDeleted(long oldId) {
    }

    public void onConnectionDeleted(Connection connection) {
        view.onConnectionRemoved(connection);
    }
}

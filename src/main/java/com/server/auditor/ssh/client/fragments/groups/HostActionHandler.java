/*
 * Handles host actions from a groups list. The single-id callback loads the host from the hosts
 * adapter and passes it to onHostLoaded. The multi-id callback deletes each host through
 * HostSaver, reports completion and starts a full sync. connectAndRespond either takes over a
 * matching host connection whose session is not connected, by detaching it and clearing its
 * session listener, or launches the connection through ConnectionLauncher. Every path of
 * connectAndRespond and of the multi-id callback ends in the CompletionListener.
 */
package com.server.auditor.ssh.client.fragments.groups;

import android.content.Context;

import com.valmenex.terminal.session.TerminalSession;
import com.valmenex.terminal.session.listener.SessionListener;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.callbacks.HostPickListener;
import com.server.auditor.ssh.client.callbacks.IdDeletionListener;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.session.service.SessionSlot;
import com.server.auditor.ssh.client.ssh.ConnectionLauncher;
import com.server.auditor.ssh.client.utils.connection.HostSaver;

import java.util.List;

public abstract class HostActionHandler implements IdDeletionListener {

    private Context context;
    private HostsDBAdapter hostsAdapter;

    private final CompletionListener listener;
    private final HostSaver selectionHelper;
    private final HostPickListener connectionHandler;
    private final BaseGroupsFragment mode;

    public HostActionHandler(Context context,
                             CompletionListener listener,
                             HostSaver selectionHelper,
                             HostPickListener connectionHandler,
                             HostsDBAdapter hostsAdapter,
                             BaseGroupsFragment mode) {
        this.context = context;
        this.listener = listener;
        this.selectionHelper = selectionHelper;
        this.connectionHandler = connectionHandler;
        this.hostsAdapter = hostsAdapter;
        this.mode = mode;
    }

    @Override
    public void onIdDeleted(long id) {
        Host connection = this.hostsAdapter.getApplicationModel(id);
        onHostLoaded(id, connection);
    }

    @Override
    public void onIdsDeleted(long[] ids) {
        for (long id : ids) {
            // An id of -1 is skipped; every other id is narrowed to int before deletion.
            if (id != -1) {
                selectionHelper.deleteHost((int) id);
            }
        }
        // Completion is reported once, after the loop and with null, even when no host was
        // deleted; the full sync starts only after all deletions have been issued.
        this.listener.onComplete(null);
        AdapterRegistry.getInstance().getSyncServiceHelper().startFullSync();
    }

    abstract public void onHostLoaded(long id, Host host);

    public void openConnection(Connection connection) {
        connectionHandler.onConnectionPicked(connection);
    }

    public void connectAndRespond(Connection connection, long id) {
        // This is the only path that reports a non-null id: with no connection, nothing is opened
        // and the given id is passed back.
        if (connection == null) {
            this.listener.onComplete(id);
            return;
        }
        Long activeConnectionId = null;
        // Only Host connections are matched against active connections; any other Connection type
        // always goes to reopenOrConnect.
        if (connection instanceof Host) {
            activeConnectionId = findActiveConnectionId((Host) connection);
        }
        if (activeConnectionId != null) {
            TerminalSession session = SessionManager.getInstance().getTerminalSession(activeConnectionId.intValue());
            SessionManager.getInstance().setSessionDetached(activeConnectionId.intValue(), true);
            if (session != null)
                session.setListener((SessionListener) null);
        } else {
            ConnectionLauncher.reopenOrConnect(this.context, connection);
        }
        this.listener.onComplete(null);
    }

    /**
     * Returns the id of an active connection for this host whose session slot exists but holds no
     * session or a disconnected one. Connections with no slot, or with a connected session, are
     * skipped. The loop never breaks, so the last match wins: if ids 3 and 7 both match and are
     * disconnected, 7 is returned. Null means no such connection exists.
     */
    private Long findActiveConnectionId(Host host) {
        Long activeConnectionId = null;
        List<ActiveConnection> connections = SessionManager.getInstance().getActiveConnections();
        for (ActiveConnection connection : connections) {
            if (connection.getHostId() != null && connection.getHostId().equals(host.getId())) {
                SessionSlot slot = SessionManager.getInstance().getSessionSlot((int) connection.getId());
                if (slot == null || (slot.getSession() != null && slot.getSession().isConnected())) {
                    continue;
                }
                activeConnectionId = connection.getId();
            }
        }
        return activeConnectionId;
    }

    /**
     * Receives the outcome of a host action; hostId is non-null only when connectAndRespond got a
     * null connection.
     */
    public interface CompletionListener {
        void onComplete(Long hostId);
    }
}

/*
 * Turns user actions on connection list items into calls on the session manager, the connection
 * launcher and the host-pick listener given at construction. Starting a connection launches it and
 * then posts a SessionMarker on the event bus so that subscribers can refresh. Deleting a batch of
 * ids closes each session before one marker is posted for the whole batch. forwardOpen and
 * forwardClose only pass the connection on to the listener.
 */
package com.server.auditor.ssh.client.fragments.connections;

import android.content.Context;

import com.server.auditor.ssh.client.callbacks.HostPickListener;
import com.server.auditor.ssh.client.callbacks.IdDeletionListener;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.session.state.SessionMarker;
import com.server.auditor.ssh.client.ssh.ConnectionLauncher;
import com.server.auditor.ssh.client.utils.EventBusProvider;

/**
 * This class performs actions on connections
 */
public class ConnectionActions implements IdDeletionListener {
    private final HostPickListener listener;
    private final Context context;

    /**
     * Constructs the actions with a context and a listener.
     *
     * @param context  A context.
     * @param listener A listener.
     */
    public ConnectionActions(Context context, HostPickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Close the session.
     *
     * @param id Id of the session to close.
     */
    private void closeSession(long id) {
        // The long id is narrowed to int, so ids beyond int range wrap to a different session
        // number.
        SessionManager.getInstance().closeSession((int) id, true);
    }

    @Override
    public void onIdDeleted(long id) {
        // Unlike onIdsDeleted, a single deletion only posts the marker and closes no session here.
        EventBusProvider.getEventBus().post(new SessionMarker());
    }

    public void startConnection(Connection connection) {
        ConnectionLauncher.connectAndShow(context, connection);
        // Posted after connectAndShow has been called, so subscribers see the marker once the
        // launch has been requested.
        EventBusProvider.getEventBus().post(new SessionMarker());
    }

    public void startSession(Connection connection, long id) {
        // Opens the terminal of a session that already exists, using the id narrowed to int; the
        // connection argument is not read.
        ConnectionLauncher.openSessionTerminal(context, (int) id);
    }

    @Override
    public void onIdsDeleted(long[] ids) {
        // Every session is closed before the single marker below, so subscribers refresh once per
        // batch rather than once per id.
        for (long id : ids) {
            closeSession(id);
        }
        EventBusProvider.getEventBus().post(new SessionMarker());
    }

    public void forwardClose(Connection connection) {
        listener.onConnectionRemoved(connection);
    }

    public void forwardOpen(Connection connection) {
        listener.onConnectionPicked(connection);
    }
}

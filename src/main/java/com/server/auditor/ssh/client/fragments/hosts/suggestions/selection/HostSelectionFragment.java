package com.server.auditor.ssh.client.fragments.hosts.suggestions.selection;

import android.support.v4.app.Fragment;

import com.server.auditor.ssh.client.models.connections.Connection;

/**
 * Screen on which the user picks a host; the listener is told once a connection has been chosen.
 */
public abstract class HostSelectionFragment extends Fragment {

    public interface OnHostSelectedListener {
        void onHostSelected(HostSelectionFragment fragment);
    }

    private OnHostSelectedListener listener;
    private Connection selectedConnection;

    public void setListener(OnHostSelectedListener listener) {
        this.listener = listener;
    }

    public Connection getSelectedConnection() {
        return selectedConnection;
    }

    /**
     * The connection is stored before the listener is told, so the listener can read it through
     * getSelectedConnection(). With no listener it is still stored.
     */
    protected void selectConnection(Connection connection) {
        selectedConnection = connection;
        if (listener != null) {
            listener.onHostSelected(this);
        }
    }
}

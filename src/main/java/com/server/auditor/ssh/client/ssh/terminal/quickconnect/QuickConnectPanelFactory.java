/*
 * Builds the quick-connect side panel: a TerminalQuickConnectFragment with a without_bg argument
 * set to true. Its listener ignores connection requests. When a session starts, the listener
 * closes the panel through the drawer controller's back-click listener. After a delay it posts a
 * ConnectionEntry on the shared event bus, carrying the terminal session type, the connection, the
 * session looked up by id, and that id.
 */
package com.server.auditor.ssh.client.ssh.terminal.quickconnect;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.valmenex.terminal.session.type.SessionType;
import com.server.auditor.ssh.client.fragments.quickconnect.QuickConnectFragment;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.session.state.ConnectionEntry;
import com.server.auditor.ssh.client.ssh.terminal.panel.SidePanel;
import com.server.auditor.ssh.client.ssh.terminal.sidepanel.DrawerPanelController;
import com.server.auditor.ssh.client.utils.EventBusProvider;

public class QuickConnectPanelFactory {
    public SidePanel createPanel(final DrawerPanelController sidePanelController) {
        QuickConnectFragment quickConnectFragment = new TerminalQuickConnectFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("without_bg", true);
        quickConnectFragment.setArguments(bundle);
        quickConnectFragment.setListener(new QuickConnectFragment.QuickConnectListener() {
            @Override
            public void onConnectionRequested(Connection connection) {
            }

            @Override
            public void onSessionStarted(final int sessionId, final Connection connection) {
                // Calls the controller's back-click listener with a null view. This step is
                // skipped when no listener was given to the controller.
                View.OnClickListener backClickListener = sidePanelController.getBackClickListener();
                if (backClickListener != null) backClickListener.onClick(null);
                // The event is posted 500 ms after the back action runs. new Handler() binds to
                // the calling thread's Looper, so this callback must run on a thread that has one.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The session is fetched from SessionManager when the delayed task runs,
                        // not when onSessionStarted was called.
                        EventBusProvider.getEventBus().post(new ConnectionEntry(
                                SessionType.Terminal, connection, SessionManager.getInstance().getSession(sessionId), sessionId));
                    }
                }, 500L);
            }
        });
        return quickConnectFragment;
    }
}

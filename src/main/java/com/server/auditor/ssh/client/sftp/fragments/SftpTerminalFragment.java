/*
 * Embeds the SFTP browser in the terminal screen's side panel, showing one filesystem with tabs
 * off until a snippet launches a session. While started, it listens on the event bus: it forwards
 * permission results and tells the terminal it is ready. startSessionWithSnippet picks the left or
 * right pane's connection, clones it (preferring a matching active session), adds the snippet and
 * an SFTP edit command, and hands it to ConnectionLauncher.connectAndShow.
 */
package com.server.auditor.ssh.client.sftp.fragments;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.ssh.ConnectionLauncher;
import com.server.auditor.ssh.client.ssh.terminal.TerminalActivity;
import com.server.auditor.ssh.client.ssh.terminal.panel.SidePanel;
import com.server.auditor.ssh.client.utils.EventBusProvider;

import org.greenrobot.eventbus.Subscribe;

public class SftpTerminalFragment extends SftpFragment implements SidePanel {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tabs stay off until startSessionWithSnippet turns them on just before launching a
        // session.
        tabsEnabled = false;
        setHasOptionsMenu(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration here pairs with the unregister in onStop, so onPermissionResult is only
        // delivered while the fragment is started.
        EventBusProvider.getEventBus().register(this);
        getActivity().findViewById(R.id.tabLayout).setVisibility(View.VISIBLE);
        // Posted after subscribing and showing the tab layout, so the terminal can react to a
        // panel that is already visible.
        EventBusProvider.getEventBus().post(new TerminalActivity.TerminalReadyEvent());
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusProvider.getEventBus().unregister(this);
    }

    @Override
    public void onSelectionStart() {
        // Starting a selection in the side panel clears any selection in both file panes.
        leftFragment.onSelectionEnd();
        rightFragment.onSelectionEnd();
    }

    @Override
    public boolean isItemSelectable(int position) {
        // Passes position through as the scroll argument of the pager; with no pager yet, nothing
        // can be selected.
        return pager != null ? pager.canScrollHorizontally(position) : false;
    }

    @Override
    public void onSelectionEnd() {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Closing every SFTP tab is hidden here because the panel runs a single filesystem.
        menu.findItem(R.id.close_all_sftp).setVisible(false);
    }

    @Subscribe
    public void onPermissionResult(PermissionResultEvent event) {
        onRequestPermissionsResult(event.getRequestCode(), event.getPermissions(), event.getGrantResults());
    }

    @Override
    public void startSessionWithSnippet(String snippetScript, int pagerPosition) {
        // Position 0 is the left pane and 1 the right; any other value leaves selectedConnection
        // as it was.
        switch (pagerPosition) {
            case 0:
                selectedConnection = leftConnection;
                break;
            case 1:
                selectedConnection = rightConnection;
                break;
        }
        Connection connection = selectedConnection.getConnection();

        ActiveConnection connectionWithLocalId = null;
        // A live session for the same host id is preferred, so the new session is cloned from that
        // session's settings instead of the stored host; the first match wins.
        for (ActiveConnection activeConnection : SessionManager.getInstance().getActiveConnections()) {
            if (activeConnection.getHostId() != null && activeConnection.getHostId().equals(connection.getId())) {
                connectionWithLocalId = activeConnection;
                break;
            }
        }

        Connection connectionToUse;
        if (connectionWithLocalId != null) {
            connectionToUse = connectionWithLocalId.cloneConnection();
        } else {
            connectionToUse = connection.cloneConnection();
        }

        SnippetItem snippet = new SnippetItem(snippetScript, -1);
        if (connectionToUse.getSshProperties() != null) {
            connectionToUse.getSshProperties().setStartupSnippet(snippet);
        }
        // For example the snippet "cat /etc/nginx/nginx.conf; exit" becomes the SFTP command "cat
        // nginx.conf".
        connectionToUse.setSftpCommand(buildSftpCommand(snippetScript));
        connectionToUse.setSftpEdit(true);
        connectionToUse.setQuickSftpEdit(true);
        tabsEnabled = true;

        ConnectionLauncher.connectAndShow(getActivity(), connectionToUse);
    }

    /**
     * Drops every "; exit", then keeps the first space-separated word and only the last path
     * segment of the second word; any words after the second are lost, and fewer than two words
     * throws ArrayIndexOutOfBoundsException.
     */
    private String buildSftpCommand(String snippetScript) {
        snippetScript = snippetScript.replace("; exit","");
        String[] splitedCommand = snippetScript.split(" ");
        String command = splitedCommand[0];
        String argument = splitedCommand[1];
        String[] pathSequence = argument.split("/");
        argument = pathSequence[pathSequence.length - 1];
        snippetScript = command + " " + argument;
        return snippetScript;
    }

    @Override
    protected boolean isSingleFilesystemMode() {
        return true;
    }

}

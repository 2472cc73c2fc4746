/*
 * Builds the snippets side panel for a terminal session. Both its snippet selections and its
 * command selections go to one handler, which types the chosen script into that session and then
 * closes the panel.
 */
package com.server.auditor.ssh.client.ssh.terminal.history;

import android.content.SharedPreferences;

import com.valmenex.terminal.session.TerminalSession;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.ssh.terminal.panel.SidePanel;
import com.server.auditor.ssh.client.ssh.terminal.panel.SidePanelController;

public class SnippetPanelFactory {

    private void runSnippet(SnippetItem snippet, SidePanelController sidePanel) {
        if (snippet == null) return;

        TerminalSession session = SessionManager.getInstance().getTerminalSession(sidePanel.getSessionId());
        SharedPreferences preferences = AdapterRegistry.getInstance().getSharedPreferences();
        if (session != null) {
            // The key_sidepanel_command_execute preference is true by default and is toggled by
            // the switch in SnippetsFragment. When it is set, a newline is appended after the
            // script.
            if (preferences.getBoolean("key_sidepanel_command_execute", true)) {
                session.sendString(snippet.getScript() + "\n");
            } else {
                session.sendString(snippet.getScript());
            }
        }

        // The panel is closed even when no session is found. A null snippet returns earlier,
        // without closing the panel.
        sidePanel.getBackClickListener().onClick(null);
    }

    public SidePanel createPanel(SidePanelController sidePanel) {
        TerminalSession session =  SessionManager.getInstance().getTerminalSession(sidePanel.getSessionId());
        ActiveConnection connection = SessionManager.getInstance().getActiveConnection(sidePanel.getSessionId());

        SnippetsFragment panel = new SnippetsFragment();
        // History commands and the connection type are passed only when the session exists.
        // Setting them here, before the fragment's onCreate, is what lets them reach its child
        // panels.
        if (session != null) {
            panel.setCommandNames(connection.getHistoryCommands());
            panel.setConnectionType(sidePanel.getConnection().getType());
        }

        panel.setSnippetSelectListener(snippet -> runSnippet(snippet, sidePanel));
        panel.setCommandSelectListener(snippet -> runSnippet(snippet, sidePanel));

        return panel;
    }
}

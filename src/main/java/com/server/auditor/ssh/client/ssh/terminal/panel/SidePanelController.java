package com.server.auditor.ssh.client.ssh.terminal.panel;

import android.view.View;
import android.view.ViewGroup;

import com.server.auditor.ssh.client.models.connections.Connection;

/**
 * Drives the terminal's side panel: which panel it shows (snippets, SFTP, quick connect) for which session.
 */
public interface SidePanelController {

    enum SidePanelType {
        Snippets, Sftp, QC
    }

    SidePanelType getType();

    /**
     * Returns the SidePanel for the chosen type.
     */
    SidePanel setType(SidePanelType type);

    void attachView(ViewGroup viewGroup, View view);

    void detach();

    /**
     * Identifies the terminal session the panel works on.
     */
    int getSessionId();

    Connection getConnection();

    View.OnClickListener getBackClickListener();
}

package com.server.auditor.ssh.client.ssh.terminal.panel;

import android.view.View;
import android.view.ViewGroup;

/**
 * Contract for a holder of three panel kinds. setType returns the panel for the chosen kind, and
 * attachView and detach place and remove its view.
 */
public interface SidePanelManager {

    enum SidePanelType {
        Snippets, Sftp, QC
    }

    SidePanelType getType();

    SidePanel setType(SidePanelType panel);

    void attachView(ViewGroup root, View view);

    void detach();
}

/*
 * Creates an SFTP side panel bound to the drawer controller's current connection. The connection
 * is read once here, so it must be set on the controller before createPanel.
 */
package com.server.auditor.ssh.client.ssh.terminal.sftp;

import com.server.auditor.ssh.client.sftp.fragments.SftpTerminalFragment;
import com.server.auditor.ssh.client.ssh.terminal.panel.SidePanel;
import com.server.auditor.ssh.client.ssh.terminal.sidepanel.DrawerPanelController;

public class SftpPanelFactory {
    public SidePanel createPanel(DrawerPanelController panelController) {
        SftpTerminalFragment panel = new SftpTerminalFragment();
        panel.setSingleConnection(panelController.getConnection());
        return panel;
    }
}

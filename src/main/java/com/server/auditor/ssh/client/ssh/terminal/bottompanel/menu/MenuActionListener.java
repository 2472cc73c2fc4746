/*
 * Callbacks that BottomPanelController calls for each menu action, passing the start value
 * returned by the selection copy.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.menu;

public interface MenuActionListener {
    void onCopy(int start, CharSequence charSequence);

    void onPaste();

    void onGoogleSearch(int start, String selectedText);

    void onServerFaultSearch(int start, String selectedText);
}

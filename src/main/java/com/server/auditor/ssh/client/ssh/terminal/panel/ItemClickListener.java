package com.server.auditor.ssh.client.ssh.terminal.panel;

/**
 * SnippetHistoryAdapter passes the clicked row's adapter position as the argument.
 */
public interface ItemClickListener {
    void onClick(int viewId);
}

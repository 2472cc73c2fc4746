package com.server.auditor.ssh.client.ssh.terminal.panel;

import com.server.auditor.ssh.client.models.SnippetItem;

/**
 * Callback for a chosen snippet; SnippetPanelFactory routes it to runSnippet, which ignores null.
 */
public interface SnippetSelectListener {
    void onSnippetSelected(SnippetItem snippet);
}

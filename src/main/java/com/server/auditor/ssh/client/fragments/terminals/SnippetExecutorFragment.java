package com.server.auditor.ssh.client.fragments.terminals;

import com.server.auditor.ssh.client.fragments.connections.SnippetTargetsActionFragment;

/**
 * The "terminals" page of the snippet target picker: the open sessions a snippet can run in
 * (selection, run button and quick connect as in {@link SnippetTargetsActionFragment}).
 */
public class SnippetExecutorFragment extends SnippetTargetsActionFragment {
}

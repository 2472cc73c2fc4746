package com.server.auditor.ssh.client.ssh.terminal.panel;

import com.server.auditor.ssh.client.callbacks.SelectionListener;
import com.server.auditor.ssh.client.callbacks.TitledFragment;

/**
 * Joins selection callbacks and titled-fragment behaviour into one type without adding members;
 * SnippetsFragment implements it.
 */
public interface SidePanel extends SelectionListener, TitledFragment {
}

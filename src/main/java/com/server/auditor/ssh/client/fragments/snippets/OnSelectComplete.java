package com.server.auditor.ssh.client.fragments.snippets;

import com.server.auditor.ssh.client.fragments.hostpicker.HostListFragment;
import com.server.auditor.ssh.client.models.Host;

/**
 * Host picker listener of the port knocking editor: the picked host arrives in {@link #selected(Host)}.
 */
public interface OnSelectComplete extends HostListFragment.HostSelectionListener {

    void selected(Host host);

    /**
     * Forwards the picker's callback, so implementors only write selected(Host).
     */
    @Override
    default void onHostSelected(Host host) {
        selected(host);
    }
}

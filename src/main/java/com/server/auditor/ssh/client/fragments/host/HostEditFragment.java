/*
 * Host editor screen for changing an existing connection, which the factory attaches to the
 * arguments. The base class shares this simple name, so it is referenced by its full package path;
 * the saved-host callback does nothing.
 */
package com.server.auditor.ssh.client.fragments.host;

import android.support.v4.app.Fragment;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.connections.Connection;

public class HostEditFragment extends com.server.auditor.ssh.client.fragments.connections.editor.HostEditFragment {
    public static Fragment loadConnection(Connection connection) {
        Fragment f = new HostEditFragment();
        return attachConnection(f, connection);
    }

    @Override
    protected void onHostSaved(long hostId) {
        // Nothing we need here.
    }

    @Override
    public int getTitleResId() {
        return R.string.edit_host_menu_item;
    }
}

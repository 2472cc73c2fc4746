/*
 * Local-shell editor screen for editing an existing host, built on the create screen but with its
 * own title. onCreate loads the attached connection; a Host sets the edit model's id, so the base
 * save updates that host instead of inserting one.
 */
package com.server.auditor.ssh.client.fragments.local;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.connections.Connection;

public class LocalEditFragment extends LocalCreateFragment {
    public static Fragment newInstance(Connection connection) {
        Fragment f = new LocalEditFragment();
        return attachConnection(f, connection);
    }

    @Override
    public int getTitleResId() {
        return R.string.edit_local;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle b = getArguments();
        Connection c = b.getParcelable("connection_bundle");
        loadConnection(c);
    }
}

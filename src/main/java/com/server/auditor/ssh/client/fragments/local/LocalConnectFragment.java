/*
 * Local-shell editor screen that opens with an existing connection's settings and stores the
 * result as a new host. onCreate reads the connection attached by newInstance and loads it into
 * the shared edit model. save skips the base class's path validation, update branch and push to
 * the hosts API adapter: it always inserts via addHost, using the alias hint as hostname and as
 * fallback alias, then assigns tags and closes the screen.
 */
package com.server.auditor.ssh.client.fragments.local;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.fragments.local.base.BaseLocalFragment;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.utils.connection.HostTagsAssigner;

public class LocalConnectFragment extends BaseLocalFragment {
    public static Fragment newInstance(Connection connection) {
        Fragment f = new LocalConnectFragment();
        return attachConnection(f, connection);
    }

    /**
     * Delegates to the base class, which always returns false.
     */
    @Override
    public boolean isInputEmpty() {
        return super.isInputEmpty();
    }

    @Override
    public void bindInput() {
    }

    @Override
    public int getTitleResId() {
        return R.string.change_and_connect_fragment;
    }

    @Override
    public void save() {
        updateLocalProperties();
        long localId = AdapterRegistry.getInstance().getSyncHelper(AdapterRegistry.getInstance().getSyncServiceHelper()).addHost(new Host(
                getString(R.string.local_alias_hint),
                TextUtils.isEmpty(getAlias()) ? getString(R.string.local_alias_hint) : getAlias(),
                null,
                null,
                this.hostModel.localProperties,
                getParentGroup(), hostModel.backspaceType));
        HostTagsAssigner.assignTags(localId, tagsEditor.getTagsList());
        getFragmentManager().popBackStack();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        // Runs after super.onCreate, so the group looked up there is replaced by the connection's
        // own group; getArguments must be non-null, as newInstance ensures.
        Connection c = b.getParcelable("connection_bundle");
        loadConnection(c);
    }
}

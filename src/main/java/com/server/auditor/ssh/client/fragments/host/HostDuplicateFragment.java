/*
 * Host editor screen that saves an edited copy of an existing connection as a new host and leaves
 * the original unchanged. save clears the record ids of the copied SSH identity, proxy and proxy
 * identity, builds a new Host from the form with no local properties, inserts it, tags it and
 * closes the screen. When SSH properties exist, it then links the loaded chain hosts to the new
 * host's SSH config and stores them.
 */
package com.server.auditor.ssh.client.fragments.host;

import android.support.v4.app.Fragment;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.fragments.connections.editor.HostEditFragment;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.utils.connection.ChainHostsSaver;
import com.server.auditor.ssh.client.utils.connection.HostTagsAssigner;

public class HostDuplicateFragment extends HostEditFragment {
    public static Fragment loadConnection(Connection connection) {
        Fragment f = new HostDuplicateFragment();
        return attachConnection(f, connection);
    }

    @Override
    protected void onHostSaved(long hostId) {
        // Nothing we need here.
    }

    @Override
    public int getTitleResId() {
        return R.string.duplicate;
    }

    @Override
    public void save() {
        // An invalid form ends the save with nothing written and the screen left open.
        if (!isFormValid())
            return;

        //delete identity ID for prevent editing origin identity
        SshProperties sshProperties = sshSettings.getProperties();
        if (sshProperties != null && sshProperties.getIdentity() != null) {
            sshProperties.getIdentity().setId(null);
        }
        // Like the identity above, the proxy and its own identity lose their ids, so the copy
        // holds none of the source's record ids.
        if (sshProperties != null && sshProperties.getProxy() != null) {
            sshProperties.getProxy().setId(null);
            if (sshProperties.getProxy().getIdentity() != null) {
                sshProperties.getProxy().getIdentity().setId(null);
            }
        }
        TelnetProperties telnetProperties = telnetSettings.getProperties();
        Host host = new Host(
                getHostname(),
                getAlias(),
                sshProperties,
                telnetProperties,
                null,
                getParentGroup(),
                Boolean.valueOf(getBackspaceType()));

        // addHost returns the new host's local id, which is used below both for the tags and to
        // read back the stored record.
        long localId = AdapterRegistry.getInstance().getSyncHelper(AdapterRegistry.getInstance().getSyncServiceHelper()).addHost(host);
        HostTagsAssigner.assignTags(localId, tagsEditor.getTagsList());
        getFragmentManager().popBackStack();
        if (sshProperties != null) {
            // The chain hosts follow the new host's SSH config, whose id is read back from the
            // record just inserted.
            hostModel.chainHosts.setSshConfigId(AdapterRegistry.getInstance().getHostsDbAdapter().getItemByLocalId(localId).getSshConfigId());
            ChainHostsSaver.saveChainHosts(hostModel.chainHosts);
        }
    }
}

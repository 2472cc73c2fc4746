/*
 * Edits an existing remote host or creates a new one. onCreate loads the host from the arguments
 * into hostModel and the SSH and Telnet properties, and onCreateView builds the sub-editors from
 * them. onDestroyView copies the forms back so the view can be rebuilt. save validates the enabled
 * sections and stores the host through the sync helper; it then assigns tags, stores the chain
 * hosts against the host's SSH config, calls onHostSaved, leaves the screen and starts a full
 * sync. hostModel is shared with the group, tags and backspace editors, which write into it.
 */
package com.server.auditor.ssh.client.fragments.connections.editor;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.callbacks.TitledFragment;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.exceptions.HostNotFoundException;
import com.server.auditor.ssh.client.fragments.editor.EditorFragment;
import com.server.auditor.ssh.client.fragments.editor.HostEditModel;
import com.server.auditor.ssh.client.fragments.hostedit.SshEditor;
import com.server.auditor.ssh.client.fragments.hostedit.TelnetEditor;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.utils.SimpleTextWatcher;
import com.server.auditor.ssh.client.utils.connection.ChainHostsSaver;
import com.server.auditor.ssh.client.utils.connection.HostTagsAssigner;
import com.server.auditor.ssh.client.widget.editors.BackspaceTypeEditorLayout;
import com.server.auditor.ssh.client.widget.editors.HostnameEditorLayout;
import com.server.auditor.ssh.client.widget.editors.ParentGroupEditorLayout;
import com.server.auditor.ssh.client.widget.editors.TagsEditorLayout;

/**
 * Editor of a remote host: address, alias, parent group, tags and its SSH and Telnet settings.
 * Opened with a connection (argument "connection_bundle") it edits that host, otherwise it creates
 * one, in the group given by "group_id" if any.
 */
public abstract class HostEditFragment extends EditorFragment
        implements TitledFragment, ParentGroupEditorLayout.OnGroupAppliedListener {

    /**
     * hostModel.groupId holds the local id of the host being edited, set from the connection in
     * loadConnection; save treats any value other than -1 as an existing host.
     */
    protected final HostEditModel hostModel = new HostEditModel();

    protected MaterialEditText aliasEditText;
    protected HostnameEditorLayout hostnameEditor;
    protected ParentGroupEditorLayout parentGroupEditor;
    protected TagsEditorLayout tagsEditor;
    protected BackspaceTypeEditorLayout backspaceTypeEditor;

    protected SshEditor sshSettings;
    protected TelnetEditor telnetSettings;
    private SwitchCompat sshSwitch;
    private SwitchCompat telnetSwitch;

    private SshProperties sshProperties;
    private TelnetProperties telnetProperties;
    /**
     * A connection picked while the view was gone waits here until fillPickedConnection uses it
     * once.
     */
    private Connection pickedConnection;

    protected static Fragment attachConnection(Fragment f, Connection connection) {
        Bundle b = new Bundle();
        // The key onCreate reads back; a fragment given these arguments opens in edit mode.
        b.putParcelable("connection_bundle", connection);
        f.setArguments(b);
        return f;
    }

    // Called once the host has been stored, with its local id.
    protected abstract void onHostSaved(long hostId);

    private void loadConnection(Connection connection) {
        // The connection's own id goes into groupId, which save uses as the host's local id for
        // the update.
        hostModel.groupId = connection.getId();
        hostModel.title = connection.getAlias();
        hostModel.identifier = connection.getHost();
        hostModel.tags = TagsEditorLayout.getConnectionTags(connection);
        hostModel.backspaceType = connection.getBackspaceType();
        sshProperties = connection.getSshProperties();
        telnetProperties = connection.getTelnetProperties();
        // The parent group comes from the stored host row, not from the connection, so a host
        // without a row or without a group leaves hostModel.group null.
        HostDBModel host = AdapterRegistry.getInstance().getHostsDbAdapter().getItemByLocalId(connection.getId());
        if (host != null && host.getGroupId() != null) {
            hostModel.group = AdapterRegistry.getInstance().getGroupDbAdapter().getItemByLocalId(host.getGroupId());
        }
        // Chain hosts are loaded only for an SSH config that is already stored, keyed by its
        // database id.
        if (sshProperties != null && sshProperties.getDbId() != null) {
            hostModel.chainHosts = AdapterRegistry.getInstance().getChainHostsDbAdapter()
                    .getChainHostAppModelByConfigId(sshProperties.getDbId());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null && args.containsKey("connection_bundle")) {
            Connection connection = args.getParcelable("connection_bundle");
            if (connection != null) {
                loadConnection(connection);
            }
        } else if (args != null && args.containsKey("group_id")) {
            hostModel.group = AdapterRegistry.getInstance().getGroupDbAdapter().getItemByLocalId(args.getLong("group_id"));
        }
        // An empty chain replaces null so that the SSH editor and save always get an object.
        if (hostModel.chainHosts == null) {
            hostModel.chainHosts = new ChainingHost();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.host_edit_fragment, container, false);
        view.findViewById(R.id.title_edit_text).setVisibility(View.GONE);

        aliasEditText = (MaterialEditText) view.findViewById(R.id.alias_edit_text);
        aliasEditText.setText(hostModel.title);

        hostnameEditor = (HostnameEditorLayout) view.findViewById(R.id.hostname_editor_layout);
        hostnameEditor.setFragmentManager(getFragmentManager());
        // The SSH editor follows the hostname so that chaining can use it; sshSettings is built
        // just below, before setHostname is called.
        hostnameEditor.setOnChainStateChangedListener((valid, hostname) -> sshSettings.setHostAddress(hostname));

        sshSettings = new SshEditor(getActivity(), getFragmentManager(), hostModel.group, view);
        sshSettings.setProperties(sshProperties);
        sshSettings.setChainingHost(hostModel.chainHosts);
        hostnameEditor.setHostname(hostModel.identifier);
        telnetSettings = new TelnetEditor(getActivity(), getFragmentManager(), hostModel.group, view);
        telnetSettings.setProperties(telnetProperties);

        sshSwitch = (SwitchCompat) view.findViewById(R.id.ssh_layout);
        telnetSwitch = (SwitchCompat) view.findViewById(R.id.telnet_layout);
        // SSH is on when it has properties or when Telnet has none, so a new host starts with SSH
        // only. For example, a Telnet-only host opens with SSH off and Telnet on.
        bindProtocolSwitch(sshSwitch, view.findViewById(R.id.expandable_ssh), sshProperties != null || telnetProperties == null, true);
        bindProtocolSwitch(telnetSwitch, view.findViewById(R.id.expandable_telnet), telnetProperties != null, false);
        sshSettings.applyConfig();
        telnetSettings.applyConfig();
        hostnameEditor.setOnUriParsed(this::applyParsedConnection);

        parentGroupEditor = (ParentGroupEditorLayout) view.findViewById(R.id.parent_group_editor_layout);
        parentGroupEditor.setCallbacks(getFragmentManager(), sshSettings, telnetSettings);
        parentGroupEditor.setHostEditModel(hostModel);
        parentGroupEditor.setOnGroupAppliedListener(this);

        tagsEditor = (TagsEditorLayout) view.findViewById(R.id.tags_editor_layout);
        tagsEditor.setFragmentManager(getFragmentManager());
        tagsEditor.setHostEditModel(hostModel);
        tagsEditor.setTags(hostModel.tags);

        backspaceTypeEditor = (BackspaceTypeEditorLayout) view.findViewById(R.id.backspace_type_editor_layout);
        backspaceTypeEditor.setHostEditModel(hostModel);
        backspaceTypeEditor.setBackspaceType(hostModel.backspaceType);

        parentGroupEditor.setParentGroup(hostModel.group);
        return setWhiteBackground(view);
    }

    // The pickers (identity, key, ...) replace this screen; keep what the SSH and Telnet forms hold for when it comes back.
    @Override
    public void onDestroyView() {
        if (sshSettings != null) {
            sshProperties = sshSettings.getProperties();
        }
        // Telnet properties are copied only while its switch is on; otherwise the earlier value is
        // kept for the next onCreateView.
        if (telnetSettings != null && telnetSwitch.isChecked()) {
            telnetProperties = telnetSettings.getProperties();
        }
        super.onDestroyView();
    }

    private void bindProtocolSwitch(SwitchCompat protocolSwitch, View settings, boolean enabled, boolean ssh) {
        // setChecked fires this listener only when the state changes, so visibility and the
        // enabled state are also set directly below for the case where it stays the same.
        protocolSwitch.setOnCheckedChangeListener((button, checked) -> {
            settings.setVisibility(checked ? View.VISIBLE : View.GONE);
            if (ssh) {
                sshSettings.setEnabled(checked);
            } else {
                telnetSettings.setEnabled(checked);
            }
        });
        protocolSwitch.setChecked(enabled);
        settings.setVisibility(enabled ? View.VISIBLE : View.GONE);
        if (ssh) {
            sshSettings.setEnabled(enabled);
        } else {
            telnetSettings.setEnabled(enabled);
        }
    }

    // A host picked elsewhere (e.g. found on the local network) fills the form. The picker replaces this screen:
    // the form is filled once its view is back and has restored what it held.
    private void applyParsedConnection(Connection connection) {
        pickedConnection = connection;
        // With the view present, the form is filled now; otherwise onViewStateRestored fills it
        // after restoring, so restored text doesn't overwrite the picked values.
        if (getView() != null) {
            fillPickedConnection();
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        fillPickedConnection();
    }

    private void fillPickedConnection() {
        Connection connection = pickedConnection;
        // Cleared before use so that each picked connection fills the form only once.
        pickedConnection = null;
        if (connection == null) {
            return;
        }
        hostnameEditor.setHostname(connection.getHost());
        // An alias the user has typed is kept; the picked alias fills only an empty field.
        if (TextUtils.isEmpty(getAlias()) && !TextUtils.isEmpty(connection.getAlias())) {
            aliasEditText.setText(connection.getAlias());
        }
        // Only an SSH port is copied, into the SSH port field.
        if (connection.getSshProperties() != null && connection.getSshProperties().getPort() != null) {
            ((MaterialEditText) getView().findViewById(R.id.ssh_port_edit_text))
                    .setText(String.valueOf(connection.getSshProperties().getPort()));
        }
    }

    @Override
    public void onGroupApplied(GroupDBModel group) {
        hostModel.group = group;
    }

    @Override
    public boolean isInputEmpty() {
        // Only the hostname decides emptiness; alias and tags don't count.
        return TextUtils.isEmpty(getHostname());
    }

    @Override
    public void bindInput() {
        hostnameEditor.addTextWatcher(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Rebuilds the options menu on each hostname change.
                getActivity().invalidateOptionsMenu();
            }
        });
    }

    protected boolean isFormValid() {
        boolean valid = hostnameEditor.validateFields();
        if (sshSwitch.isChecked()) {
            // isValid is called before && so that every enabled editor is checked even when an
            // earlier check failed; a disabled section is skipped.
            valid = sshSettings.isValid() && valid;
        }
        if (telnetSwitch.isChecked()) {
            valid = telnetSettings.isValid() && valid;
        }
        return valid;
    }

    public String getHostname() {
        return hostnameEditor.getHostname();
    }

    public String getAlias() {
        return aliasEditText.getText().toString();
    }

    public GroupDBModel getParentGroup() {
        return hostModel.group;
    }

    // Unset counts as the default (off), as the backspace editor shows it.
    public boolean getBackspaceType() {
        return hostModel.backspaceType != null && hostModel.backspaceType;
    }

    @Override
    public void save() {
        // An invalid form returns without storing anything, and the screen stays open.
        if (!isFormValid()) {
            return;
        }
        SshProperties ssh = sshSettings.getProperties();
        TelnetProperties telnet = telnetSettings.getProperties();
        Host host = new Host(getHostname(), getAlias(), ssh, telnet, null, getParentGroup(), getBackspaceType());

        long localId;
        // When editing, the host keeps its local id. If the row is gone, the update throws
        // HostNotFoundException and save returns before tags, chain hosts and the callback,
        // leaving the screen open.
        if (hostModel.groupId != -1L) {
            localId = hostModel.groupId;
            host.setId(localId);
            try {
                AdapterRegistry.getInstance().getSyncHelper(AdapterRegistry.getInstance().getSyncServiceHelper())
                        .updateHost(localId, host);
            } catch (HostNotFoundException e) {
                return;
            }
        } else {
            // When creating, addHost returns the new local id that every step below uses.
            localId = AdapterRegistry.getInstance().getSyncHelper(AdapterRegistry.getInstance().getSyncServiceHelper())
                    .addHost(host);
        }

        HostTagsAssigner.assignTags(localId, tagsEditor.getTagsList());
        // Chain hosts need the SSH config id, which is read back from the stored host row, so this
        // step runs only when SSH properties were saved.
        if (ssh != null) {
            hostModel.chainHosts.setSshConfigId(AdapterRegistry.getInstance().getHostsDbAdapter()
                    .getItemByLocalId(localId).getSshConfigId());
            ChainHostsSaver.saveChainHosts(hostModel.chainHosts);
        }
        // onHostSaved runs before popBackStack, while the fragment is still on the back stack; the
        // full sync comes last, after all local writes.
        onHostSaved(localId);
        getFragmentManager().popBackStack();
        AdapterRegistry.getInstance().getSyncServiceHelper().startFullSync();
    }
}

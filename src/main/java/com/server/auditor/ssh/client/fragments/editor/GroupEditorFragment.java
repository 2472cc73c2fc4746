/*
 * Resolves the edited group and its parent from the fragment arguments in onCreate, then builds
 * the form in onCreateView by reusing the host editor layout with the host-only fields hidden. The
 * chosen parent lives in groupModel.group. The parent-group picker is given the whole groupModel
 * and save reads the parent back from it, while the two protocol editors get the parent group
 * object as it stands when the view is built. Each protocol section has a switch that shows it and
 * enables its editor, and only switched-on sections are validated. On save a new GroupDBModel is
 * built from the form, handed to GroupSaver, and the screen is popped.
 */
package com.server.auditor.ssh.client.fragments.editor;

import android.os.Bundle;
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
import com.server.auditor.ssh.client.fragments.hostedit.RestrictedSshEditor;
import com.server.auditor.ssh.client.fragments.hostedit.SshEditor;
import com.server.auditor.ssh.client.fragments.hostedit.TelnetEditor;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.utils.SimpleTextWatcher;
import com.server.auditor.ssh.client.utils.connection.GroupSaver;
import com.server.auditor.ssh.client.widget.editors.ParentGroupEditorLayout;
import com.server.auditor.ssh.client.widget.validation.EditTextValidator;

/**
 * Editor of a group: title, parent group and the SSH and Telnet settings its hosts inherit.
 * With the argument "edit_group_model_id" it edits that group, otherwise it creates one inside the
 * group given by "group_id" if any.
 */
public abstract class GroupEditorFragment extends EditorFragment implements TitledFragment {

    /**
     * Holds the selected parent group in its group field; the other host fields stay unused here.
     */
    private final HostEditModel groupModel = new HostEditModel();
    /**
     * Null when a new group is being created; otherwise it supplies the title, both protocol
     * configs and the id reused on save.
     */
    private GroupDBModel editedGroup;

    private MaterialEditText titleEditText;
    private EditTextValidator titleValidator;
    private ParentGroupEditorLayout parentGroupEditor;
    private SshEditor sshSettings;
    private TelnetEditor telnetSettings;
    private SwitchCompat sshSwitch;
    private SwitchCompat telnetSwitch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Editing is decided only by the presence of this key; an id with no matching row leaves
        // editedGroup null, so the screen falls back to creating.
        if (args != null && args.containsKey("edit_group_model_id")) {
            editedGroup = AdapterRegistry.getInstance().getGroupDbAdapter()
                    .getItemByLocalId(args.getLong("edit_group_model_id"));
        }
        // An edited group's own parent wins over "group_id". For example, editing a top-level
        // group gives null here even if "group_id" was also passed, because the else branch is
        // skipped.
        Long parentGroupId = null;
        if (editedGroup != null) {
            parentGroupId = editedGroup.getParentGroupId();
        } else if (args != null && args.containsKey("group_id")) {
            parentGroupId = args.getLong("group_id");
        }
        // A parent id that no longer resolves leaves groupModel.group null, which the save step
        // turns into a top-level group.
        if (parentGroupId != null) {
            groupModel.group = AdapterRegistry.getInstance().getGroupDbAdapter().getItemByLocalId(parentGroupId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The host layout is shared, so the alias, hostname, tags and backspace fields are hidden
        // because they have no meaning for a group.
        View view = inflater.inflate(R.layout.host_edit_fragment, container, false);
        view.findViewById(R.id.alias_edit_text).setVisibility(View.GONE);
        view.findViewById(R.id.hostname_editor_layout).setVisibility(View.GONE);
        view.findViewById(R.id.tags_editor_layout).setVisibility(View.GONE);
        view.findViewById(R.id.backspace_type_editor_layout).setVisibility(View.GONE);

        titleEditText = (MaterialEditText) view.findViewById(R.id.title_edit_text);
        titleValidator = new EditTextValidator(titleEditText);

        // When creating, both configs are null, which leaves both protocol switches off further
        // down.
        SshProperties sshProperties = editedGroup != null ? editedGroup.getSshConfig() : null;
        TelnetProperties telnetProperties = editedGroup != null ? editedGroup.getTelnetConfig() : null;

        // Chaining hosts and environment variables belong to hosts, not to groups.
        sshSettings = new RestrictedSshEditor(getActivity(), getFragmentManager(), groupModel.group, view);
        sshSettings.setChainingHostsVisibility(View.GONE);
        sshSettings.setProperties(sshProperties);
        telnetSettings = new TelnetEditor(getActivity(), getFragmentManager(), groupModel.group, view);
        telnetSettings.setProperties(telnetProperties);

        // The editors must be assigned before bindProtocolSwitch runs, because both its listener
        // and its initial state call setEnabled on them.
        sshSwitch = (SwitchCompat) view.findViewById(R.id.ssh_layout);
        telnetSwitch = (SwitchCompat) view.findViewById(R.id.telnet_layout);
        bindProtocolSwitch(sshSwitch, view.findViewById(R.id.expandable_ssh), sshProperties != null, true);
        bindProtocolSwitch(telnetSwitch, view.findViewById(R.id.expandable_telnet), telnetProperties != null, false);
        // Applied after the switches have set each editor's enabled state.
        sshSettings.applyConfig();
        telnetSettings.applyConfig();

        parentGroupEditor = (ParentGroupEditorLayout) view.findViewById(R.id.parent_group_editor_layout);
        parentGroupEditor.setCallbacks(getFragmentManager(), sshSettings, telnetSettings);
        parentGroupEditor.setHostEditModel(groupModel);
        // Only an edited group has an id and title to show; a new group keeps an empty title.
        if (editedGroup != null) {
            parentGroupEditor.setCurrentGroupId(editedGroup.getIdInDatabase());
            titleEditText.setText(editedGroup.getTitle());
        }
        // Runs after setCurrentGroupId so the picker knows the edited group before it displays the
        // parent.
        parentGroupEditor.setParentGroup(groupModel.group);
        return setWhiteBackground(view);
    }

    /**
     * Wires one protocol switch to its expandable settings view and to the matching editor; the
     * ssh flag chooses between the SSH and Telnet editor.
     */
    private void bindProtocolSwitch(SwitchCompat protocolSwitch, View settings, boolean enabled, boolean ssh) {
        protocolSwitch.setOnCheckedChangeListener((button, checked) -> {
            settings.setVisibility(checked ? View.VISIBLE : View.GONE);
            if (ssh) {
                sshSettings.setEnabled(checked);
            } else {
                telnetSettings.setEnabled(checked);
            }
        });
        // CompoundButton only fires the listener when the checked state actually changes, so the
        // visibility and enabled state are applied explicitly below for the case where the switch
        // already had this value.
        protocolSwitch.setChecked(enabled);
        settings.setVisibility(enabled ? View.VISIBLE : View.GONE);
        if (ssh) {
            sshSettings.setEnabled(enabled);
        } else {
            telnetSettings.setEnabled(enabled);
        }
    }

    @Override
    public boolean isInputEmpty() {
        // Trimmed first, so a title of only spaces counts as empty.
        return TextUtils.isEmpty(titleEditText.getText().toString().trim());
    }

    @Override
    public void bindInput() {
        // Each edit of the title asks the activity to rebuild its options menu, so any menu state
        // that depends on the title is refreshed as the user types.
        titleEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                getActivity().invalidateOptionsMenu();
            }
        });
    }

    private boolean isFormValid() {
        // The title check always runs. The editor checks below come before "&& valid" so they
        // still run, with their own side effects, after the title has already failed.
        boolean valid = titleValidator.validate(R.string.required_field, title -> !TextUtils.isEmpty(title));
        if (sshSwitch.isChecked()) {
            // A switched-off section is skipped entirely, so invalid leftover values in it never
            // block saving.
            valid = sshSettings.isValid() && valid;
        }
        if (telnetSwitch.isChecked()) {
            valid = telnetSettings.isValid() && valid;
        }
        return valid;
    }

    @Override
    protected void save() {
        // On invalid input the screen stays open and nothing is written.
        if (!isFormValid()) {
            return;
        }
        GroupDBModel parent = groupModel.group;
        // The title is trimmed as in isInputEmpty. A null parent stores a null parent id, meaning
        // the top level.
        GroupDBModel group = new GroupDBModel(titleEditText.getText().toString().trim(),
                parent != null ? parent.getIdInDatabase() : null,
                sshSettings.getProperties(), telnetSettings.getProperties());
        // Without this id the saved model has no link to the edited row; this is the only
        // difference between editing and creating here.
        if (editedGroup != null) {
            group.setIdInDatabase(editedGroup.getIdInDatabase());
        }
        new GroupSaver(getActivity(), null, AdapterRegistry.getInstance().getSyncServiceHelper()).save(group);
        // Leaves the editor right after handing the group to GroupSaver, returning to the screen
        // that opened it.
        getFragmentManager().popBackStack();
    }
}

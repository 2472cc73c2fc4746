/*
 * Editor form for local-shell hosts, with a HostEditModel as the state shared by this class, its
 * subclasses and the group, tag and other editor widgets. The constructor seeds the model,
 * onCreate may preselect a group from "group_id", and subclasses may fill the model through
 * loadConnection; onCreateView then binds and sets up the views, and onViewCreated pushes the
 * model into them. save validates the shell path, writes the form back, updates or inserts the
 * host through the sync helper, pushes it to the hosts API adapter marked as an Android host,
 * assigns tags and closes the screen.
 */
package com.server.auditor.ssh.client.fragments.local.base;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.callbacks.TitledFragment;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.exceptions.HostNotFoundException;
import com.server.auditor.ssh.client.fragments.editor.EditorFragment;
import com.server.auditor.ssh.client.fragments.editor.HostEditModel;
import com.server.auditor.ssh.client.icons.HostIconResolver;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.ConnectionProperties;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.onboarding.OnboardingActivity;
import com.server.auditor.ssh.client.utils.SimpleTextWatcher;
import com.server.auditor.ssh.client.utils.analytics.AnalyticsTracker;
import com.server.auditor.ssh.client.utils.connection.HostTagsAssigner;
import com.server.auditor.ssh.client.utils.groupconfig.GroupConnectionType;
import com.server.auditor.ssh.client.utils.groupconfig.SshGroupConfigPatcher;
import com.server.auditor.ssh.client.utils.groupconfig.TelnetGroupConfigPatcher;
import com.server.auditor.ssh.client.utils.shell.ShellPathResolver;
import com.server.auditor.ssh.client.widget.editors.CharsetEditorLayout;
import com.server.auditor.ssh.client.widget.editors.FontEditorLayout;
import com.server.auditor.ssh.client.widget.editors.ParentGroupEditorLayout;
import com.server.auditor.ssh.client.widget.editors.SnippetEditorLayout;
import com.server.auditor.ssh.client.widget.editors.TagsEditorLayout;
import com.server.auditor.ssh.client.widget.validation.EditTextValidator;
import com.server.auditor.ssh.client.widget.validation.Validator;

public abstract class BaseLocalFragment extends EditorFragment implements TitledFragment, ParentGroupEditorLayout.OnGroupAppliedListener {

    protected MaterialEditText aliasEditText;
    protected TagsEditorLayout tagsEditor;

    /**
     * Holds every value the form edits; bindData reads it into the views and save rebuilds a Host
     * from it. groupId carries the local id of the host being edited, and any value other than -1
     * makes save update that host.
     */
    protected HostEditModel hostModel;

    private MaterialEditText pathEditText;
    private Spinner terminalSpinner;
    private EditTextValidator validator;

    /**
     * Mirrors the terminal spinner, whose positions 0, 1 and 2 map to SH, BASH and CUSTOM;
     * validate allows an empty path for every type but CUSTOM.
     */
    private LocalTerminalType shellType;

    protected ParentGroupEditorLayout parentGroupEditor;
    private FontEditorLayout fontEditor;
    private CharsetEditorLayout charsetEditor;

    private SnippetEditorLayout snippetEditor;

    public BaseLocalFragment() {
        shellType = LocalTerminalType.BASH;
        hostModel = new HostEditModel();
    }

    protected static Fragment attachConnection(Fragment f, Connection connection) {
        Bundle b = new Bundle();
        b.putParcelable("connection_bundle", connection);
        f.setArguments(b);
        return f;
    }

    /**
     * Looks up the stored host by the connection's local id and then its group; returns null when
     * the host or its group id is missing.
     */
    private GroupDBModel findGroup(Connection connection) {
        HostDBModel host = AdapterRegistry.getInstance().getHostsDbAdapter().getItemByLocalId(connection.getId());
        if (host != null && host.getGroupId() != null) {
            return AdapterRegistry.getInstance().getGroupDbAdapter().getItemByLocalId(host.getGroupId());
        }
        return null;
    }

    private void setupTerminalSpinner() {
        // Entries come from R.array.LocalTerminal and are mapped to types by position through
        // fromIndex, so the array can hold at most three entries.
        ArrayAdapter<CharSequence> terminalAdapter = new ArrayAdapter<>(getActivity(), R.layout.headerspiner, getActivity().getResources().getStringArray(R.array.LocalTerminal));
        terminalAdapter.setDropDownViewResource(R.layout.simple_list_item);
        terminalSpinner.setAdapter(terminalAdapter);
        terminalSpinner.setSelection(0);
        terminalSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(
                            AdapterView<?> parent, View view, int pos, long id) {
                        shellType = LocalTerminalType.fromIndex(pos);
                        pathEditText.setHint(shellType.getHint());
                        // Choosing SH or BASH clears the field so getLocalPath2 falls back to that
                        // shell's default path; this empty setText reports a count of 0, so the
                        // path watcher does not switch back to CUSTOM.
                        if (shellType != LocalTerminalType.CUSTOM)
                            pathEditText.setText("");
                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                        // Do nothing.
                    }
                });
    }

    private void createValidator() {
        validator = new EditTextValidator(pathEditText);
    }

    private void bindPathWatcher() {
        pathEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only added text switches to CUSTOM: typing one character into the path field
                // moves the spinner to position 2, while clearing the field leaves the type as it
                // is.
                if (count > 0) {
                    shellType = LocalTerminalType.CUSTOM;
                    terminalSpinner.setSelection(shellType.ordinal());
                }
            }
        });
    }

    @Override
    public void onGroupApplied(GroupDBModel group) {
        applyGroupDefaults(group);
    }

    public void setLocalProperties(LocalProperties value) {
        this.hostModel.localProperties = value;
    }

    /**
     * Keeps the model title and the alias field in step; the field must already be bound, so this
     * works only after bindViews.
     */
    public void setAlias(String value) {
        hostModel.title = value;
        aliasEditText.setText(value);
    }

    @Override
    public boolean isInputEmpty() {
        return false;
    }

    @Override
    public void bindInput() {

    }

    protected void bindViews(View v) {
        aliasEditText = (MaterialEditText) v.findViewById(R.id.alias_edit_text);

        fontEditor = (FontEditorLayout) v.findViewById(R.id.local_font_editor_layout);
        fontEditor.setFragmentAndGroup(getFragmentManager(), null);

        charsetEditor = (CharsetEditorLayout) v.findViewById(R.id.local_charset_editor_layout);
        charsetEditor.setFragmentAndGroup(getFragmentManager(), null);
        charsetEditor.setUnderlineVisibible(false);

        // The parent group editor shares the edit model and calls onGroupApplied with each chosen
        // group, which leads to applyGroupDefaults.
        parentGroupEditor = (ParentGroupEditorLayout) v.findViewById(R.id.parent_group_editor_layout);
        parentGroupEditor.setCallbacks(getFragmentManager(), null, null);
        parentGroupEditor.setHostEditModel(hostModel);
        parentGroupEditor.setOnGroupAppliedListener(this);

        tagsEditor = (TagsEditorLayout) v.findViewById(R.id.tags_editor_layout);
        tagsEditor.setFragmentManager(getFragmentManager());
        tagsEditor.setHostEditModel(hostModel);

        snippetEditor = (SnippetEditorLayout) v.findViewById(R.id.snippet_editor_layout);
        snippetEditor.setFragmentAndGroup(getFragmentManager(), null);
        // A click starts OnboardingActivity from the view's context, which must be an Activity for
        // the cast to succeed.
        snippetEditor.setOnClickListener(v1 -> OnboardingActivity.start((Activity) v1.getContext(), 100));

        pathEditText = (MaterialEditText) v.findViewById(R.id.path_local_edit_text);
        terminalSpinner = (Spinner) v.findViewById(R.id.localTerminalSpinner);
    }

    /**
     * Copies a group's defaults into the form without overwriting values the host already has. SSH
     * and combined SSH/Telnet groups supply their SSH properties, Telnet groups their Telnet
     * properties, and any other type supplies none, so nothing changes. Charset is applied only
     * when the host's is empty, font and color when the font size is null or the scheme is empty,
     * while the group's startup snippet is always merged. hostModel.localProperties must be
     * non-null, as bindData ensures.
     */
    public void applyGroupDefaults(GroupDBModel group) {
        if (group != null) {
            ConnectionProperties groupProperties = null;
            ConnectionType groupType = GroupConnectionType.resolveConnectionType(group.getIdInDatabase());
            switch (groupType) {
                case both_ssh_telnet:
                case ssh:
                    groupProperties = SshGroupConfigPatcher.resolveSshProperties(group.getIdInDatabase());
                    break;
                case telnet:
                    groupProperties = TelnetGroupConfigPatcher.resolveTelnetProperties(group.getIdInDatabase());
                    break;
            }
            if (groupProperties != null) {
                if (TextUtils.isEmpty(hostModel.localProperties.getCharset())) {
                    charsetEditor.setCharset(groupProperties.getCharset(), true);
                }

                if (hostModel.localProperties.getFontSize() == null ||
                        TextUtils.isEmpty(hostModel.localProperties.getColorScheme())) {
                    fontEditor.setFontSizeAndColor(groupProperties.getColorScheme());
                }

                snippetEditor.setMergeStartupSnippet(groupProperties.getStartupSnippet());
            }
        }
    }

    /**
     * Copies a connection into the model for bindData to show later. Only a Host sets groupId to
     * its local id, which makes save update that host; other connections leave groupId untouched.
     * The connection's local properties must be non-null, since their path is read.
     */
    public void loadConnection(Connection connection) {
        if (connection instanceof Host) {
            hostModel.groupId = connection.getId();
        }

        setLocalProperties(connection.getLocalProperties());
        hostModel.title = connection.getAlias();
        hostModel.tags = TagsEditorLayout.getConnectionTags(connection);
        hostModel.identifier = connection.getLocalProperties().getLocalPath();
        hostModel.group = findGroup(connection);
        hostModel.backspaceType = connection.getBackspaceType();
    }

    public void setColorSchemeName(String name) {
        hostModel.localProperties.setColorScheme(name);
    }

    /**
     * Records the path and, once the views exist, picks the matching spinner position: the SH hint
     * string gives 0, the resolved bash path or an empty path gives 1, and any other path is
     * written into the field and gives 2. For example, a path equal to the bash binary path
     * selects BASH and leaves the field as is. shellType is set directly so it matches the new
     * selection.
     */
    protected void applyLocalPath(String path) {
        hostModel.identifier = path;
        if (terminalSpinner != null) {
            int position;
            if (getString(R.string.path_local_sh_hint).equals(path)) {
                position = 0;
            } else if (!ShellPathResolver.getPath(getActivity(), "bash_bin").equals(path)
                    && !TextUtils.isEmpty(path)) {
                pathEditText.setText(path);
                position = 2;
            } else {
                position = 1;
            }
            terminalSpinner.setSelection(position);
            shellType = LocalTerminalType.fromIndex(position);
        }
    }

    @Override
    public void save() {
        if (!validate()) return;
        updateLocalProperties();
        // The hostname is always the alias hint string, which also replaces an empty alias; no SSH
        // or Telnet properties are attached.
        Host host = new Host(
                getString(R.string.local_alias_hint),
                TextUtils.isEmpty(getAlias()) ? getString(R.string.local_alias_hint) : getAlias(),
                null,
                null,
                this.hostModel.localProperties,
                getParentGroup(),
                this.hostModel.backspaceType);

        long localId;
        // an existing host is updated, otherwise a new one is inserted
        if (this.hostModel.groupId != -1L) {
            localId = this.hostModel.groupId;
            host.setId(localId);
            try {
                AdapterRegistry.getInstance().getSyncHelper(AdapterRegistry.getInstance().getSyncServiceHelper()).updateHost(localId, host);
            } catch (HostNotFoundException e) {
                // A missing host is only logged, and the save goes on with the same local id.
                ThrowableExtension.printStackTrace(e);
            }
        } else {
            localId = AdapterRegistry.getInstance().getSyncHelper(AdapterRegistry.getInstance().getSyncServiceHelper()).addHost(host);
            AnalyticsTracker.getInstance().logHostCount(AdapterRegistry.getInstance().getHostsDbAdapter().getItemsForBaseAdapter());
        }

        // Whether updated or inserted, the stored host is read back by local id, marked with the
        // Android OS type and pushed to the hosts API adapter before tags are assigned.
        HostDBModel remoteHost = AdapterRegistry.getInstance().getHostsDbAdapter().getItemByLocalId(localId);
        remoteHost.setOsModelType(HostIconResolver.OsModelType.android);
        AdapterRegistry.getInstance().getHostsApiAdapter().putItem(remoteHost);
        HostTagsAssigner.assignTags(localId, tagsEditor.getTagsList());
        getFragmentManager().popBackStack();
    }

    /**
     * Runs right after bindViews, since each step needs the bound views; the validator must exist
     * before save calls validate.
     */
    protected void setupViews() {
        aliasEditText.setHint(R.string.local_alias_hint);
        setupTerminalSpinner();
        bindPathWatcher();
        createValidator();
    }

    /**
     * Pushes the model into the widgets once the view exists, creating empty local properties when
     * none were loaded.
     */
    protected void bindData() {
        if (this.hostModel.localProperties == null)
            setLocalProperties(new LocalProperties());
        setAlias(hostModel.title);

        // snippet
        snippetEditor.setConfig(hostModel.localProperties);
        snippetEditor.setStartupSnippet(hostModel.localProperties.getStartupSnippet(), false, false);

        setColorSchemeName(hostModel.localProperties.getColorScheme());
        Integer fontSize = hostModel.localProperties.getFontSize();
        // A stored font size of 0 is treated as unset and saved back as null before the font
        // editor reads it.
        if (fontSize != null && fontSize == 0) {
            fontSize = null;
        }

        hostModel.localProperties.setFontSize(fontSize);
        parentGroupEditor.setHostEditModel(hostModel);

        // Charset
        charsetEditor.setConfig(hostModel.localProperties);
        charsetEditor.setCharset(hostModel.localProperties.getCharset(), false);

        // Font
        fontEditor.setConfig(hostModel.localProperties);
        fontEditor.setFontSizeAndColor(hostModel.localProperties.getColorScheme());

        tagsEditor.setTags(hostModel.tags);

        // An empty path leaves the spinner on its initial selection, and a missing group leaves
        // the parent group editor as it is.
        if (!TextUtils.isEmpty(hostModel.identifier))
            applyLocalPath(hostModel.identifier);
        if (hostModel.group != null)
            parentGroupEditor.setParentGroup(hostModel.group);
    }

    /**
     * Ensures local properties exist and stores the resolved shell path in them; save relies on
     * this before building the Host.
     */
    protected void updateLocalProperties() {
        if (this.hostModel.localProperties == null)
            setLocalProperties(new LocalProperties());
        this.hostModel.localProperties.setLocalPath(getLocalPath2());
    }

    public String getAlias() {
        return aliasEditText.getText().toString();
    }

    public GroupDBModel getParentGroup() {
        return this.hostModel.group;
    }

    /**
     * Returns the typed path, or for an empty field the default of the selected shell: the SH hint
     * string for item 0, the resolved bash path for item 1. With CUSTOM, item 2, an empty field
     * gives an empty result. ArrayAdapter item ids equal positions, so these ids match the spinner
     * positions.
     */
    protected String getLocalPath2() {
        String path = pathEditText.getEditableText().toString();
        if (TextUtils.isEmpty(path)) {
            if (terminalSpinner.getSelectedItemId() == 0) {
                path = getString(R.string.path_local_sh_hint);
            }
            else if (terminalSpinner.getSelectedItemId() == 1) {
                path = ShellPathResolver.getPath(getActivity(), "bash_bin");
            }
        }

        return path;
    }

    /**
     * Validates the path field with the required_field message; the rule passes for SH or BASH
     * whatever the text, and for CUSTOM only with a non-empty path.
     */
    protected boolean validate() {
        return validator.validate(R.string.required_field,
                new Validator<String>() {
                    @Override
                    public boolean test(String path) {
                        return shellType != LocalTerminalType.CUSTOM || !TextUtils.isEmpty(path);
                    }
                }
        );
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments from attachConnection carry no "group_id", so getLong returns 0 and the group
        // is looked up by 0; subclasses that load a connection replace hostModel.group afterwards.
        Bundle args = getArguments();
        if (args != null) {
            Long groupId = args.getLong("group_id");
            hostModel.group = AdapterRegistry.getInstance().getGroupDbAdapter().getItemByLocalId(groupId);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu from the superclass must hold at least one item; the first item's icon gets the
        // save_item_alpha_100 alpha.
        menu.getItem(0).getIcon().setAlpha(getResources().getInteger(R.integer.save_item_alpha_100));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view from super.onCreateView is discarded; this layout is inflated instead and bound
        // before setup, since setup uses the bound views.
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.local_config_editor_fragment, container, false);
        bindViews(view);
        setupViews();
        return setWhiteBackground(view);
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Binding runs here, after onCreateView, so the model filled in onCreate or loadConnection
        // reaches widgets that now exist.
        bindData();
    }
}

/*
 * Edits a snippet's title, script and close-after-run flag together with its default target hosts,
 * and saves both the snippet and its host links. For a snippet already stored, its links are
 * loaded in onCreate. The host picker's result replaces them, and they are shown as a
 * comma-separated summary each time the fragment starts. On save the snippet is posted or put
 * through the API adapter, then the links are diffed against the stored ones: stale links are
 * deleted and new ones posted. A full sync and a SnippetCreatedEvent follow.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.callbacks.TitledFragment;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.database.models.SnippetHostDBModel;
import com.server.auditor.ssh.client.fragments.editor.EditorMenuFragment;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.synchronization.api.adapters.SnippetHostApiAdapter;
import com.server.auditor.ssh.client.utils.EventBusProvider;
import com.server.auditor.ssh.client.utils.SimpleTextWatcher;
import com.server.auditor.ssh.client.utils.analytics.AnalyticsTracker;
import com.server.auditor.ssh.client.widget.validation.EditTextValidator;

import java.util.ArrayList;
import java.util.List;

public class SnippetEditFragment extends EditorMenuFragment implements TitledFragment {

    /**
     * The snippet passed in through newInstance, or null when creating one; it decides the title,
     * the save path and the ids copied into the saved model.
     */
    private SnippetDBModel snippetModel;

    private SwitchCompat closeAfterRunSwitch;
    private EditText titleEditText;
    private MaterialEditText scriptEditText;
    private EditTextValidator validator;
    private ViewGroup hostsPickerLayout;
    /**
     * Working set of host links. It changes only in onCreate and through the picker, and only save
     * writes it to storage.
     */
    private List<SnippetHostDBModel> selectedHosts = new ArrayList<>();

    public interface OnHostsSelectedListener{
        void onHostsSelected(List<SnippetHostDBModel> hosts);
    }

    /**
     * A null model leaves the arguments unset, so snippetModel stays null and the fragment works
     * in create mode.
     */
    public static SnippetEditFragment newInstance(@Nullable SnippetDBModel model) {
        SnippetEditFragment fragment = new SnippetEditFragment();
        if (model != null){
            Bundle bundle = new Bundle();
            bundle.putParcelable("bundle_snippet_key", model);
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null){
            snippetModel = getArguments().getParcelable("bundle_snippet_key");
            // Only a snippet already stored locally, with a database id above zero, can have
            // links; the query skips rows whose status is 2.
            if (snippetModel != null && snippetModel.getIdInDatabase() > 0) {
                SnippetItem item = new SnippetItem(snippetModel);
                List<SnippetHostDBModel> hostModels = AdapterRegistry.getInstance().getSnippetHostDbAdapter().getItemList(
                        String.format("%s=%s and %s!=%s", "snippet_id", item.getId(),
                                "status", 2));
                selectedHosts.addAll(hostModels);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.snippet_edit_fragment, container, false);
        titleEditText = (EditText) view.findViewById(R.id.editForTitleOfSnippet);
        scriptEditText = (MaterialEditText) view.findViewById(R.id.editForSnippetScript);
        closeAfterRunSwitch = (SwitchCompat) view.findViewById(R.id.close_after_run_default);
        hostsPickerLayout = (ViewGroup) view.findViewById(R.id.default_hosts_picker_layout);
        hostsPickerLayout.setOnClickListener(this::openHostsPicker);
        initValidator();
        return wrapWithLayout(view);
    }

    /**
     * Pushes the default hosts fragment onto the back stack with the current selection. When that
     * fragment reports a choice, the selection is replaced and the stack popped, so onStart runs
     * fillFields again with the new list.
     */
    private void openHostsPicker(View view){
        SnippetDefaultHostsFragment fragment = new SnippetDefaultHostsFragment();
        if (snippetModel != null){
            fragment.setSnippetItem(new SnippetItem(snippetModel));
        }
        fragment.setHosts(selectedHosts);
        fragment.setListener(new OnHostsSelectedListener() {
            @Override
            public void onHostsSelected(List<SnippetHostDBModel> hosts) {
                selectedHosts.clear();
                selectedHosts.addAll(hosts);
                getActivity().getSupportFragmentManager().popBackStack();;
            }
        });

        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment)
                .addToBackStack((String) null).commit();
    }

    /**
     * Called from onStart, so it runs on first display and again after returning from the picker.
     */
    private void fillFields(){
        if (snippetModel != null){
            titleEditText.setText(snippetModel.getTitle());
            scriptEditText.setText(snippetModel.getExpression());
            closeAfterRunSwitch.setChecked(snippetModel.getCloseAfterRunDefault());
        }
        TextView hostsPicker = (TextView) hostsPickerLayout.findViewById(R.id.default_hosts_picker);
        if (hostsPicker != null){
            hostsPicker.setText(null);

            StringBuilder summary = new StringBuilder();
            HostsDBAdapter hostsDBAdapter = AdapterRegistry.getInstance().getHostsDbAdapter();
            // Builds the summary in selection order, using the alias when there is one and the
            // hostname otherwise. Links whose host no longer loads are skipped, and separators go
            // only between found hosts, e.g. "web, db".
            for (SnippetHostDBModel item : selectedHosts){
                Host host = hostsDBAdapter.getApplicationModel(item.getHostId());

                if (host != null){
                    if (summary.length() > 0){
                        summary.append(", ");
                    }

                    if (!TextUtils.isEmpty(host.getAlias())){
                        summary.append(host.getAlias());
                    }else{
                        summary.append(host.getHost());
                    }
                }
            }

            hostsPicker.setText(summary.toString());
        }
    }

    private void initValidator() {
        validator = new EditTextValidator(scriptEditText);
    }

    /**
     * Only the script is validated; the title may be left empty.
     */
    private boolean validateFields() {
        return validator.validate(R.string.required_field, text -> !TextUtils.isEmpty(text)); // result: true if text not empty.
    }

    private SnippetDBModel buildSnippetModel() {
        SnippetDBModel model = new SnippetDBModel(titleEditText.getText().toString(),
                scriptEditText.getText().toString(),
                closeAfterRunSwitch.isChecked());

        // Copying the server id, update time and local id makes the saved model refer to the same
        // record as the one being edited.
        if (snippetModel != null) {
            model.setIdOnServer(snippetModel.getIdOnServer());
            model.setUpdatedAtTime(snippetModel.getUpdatedAtTime());
            model.setIdInDatabase(snippetModel.getIdInDatabase());
        }

        return model;
    }

    @Override
    public boolean isEmpty() {
        // Empty means no characters at all; a script made of spaces is not empty.
        return scriptEditText.getText().length() < 1;
    }

    @Override
    public void addChangeListeners() {
        scriptEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each script edit rebuilds the options menu, so menu state follows the text.
                getActivity().invalidateOptionsMenu();
            }
        });
    }

    @Override
    public int getTitleResId() {
        return snippetModel == null ? R.string.snippet_new : R.string.snippet_edit;
    }

    /**
     * save all changes
     */
    @Override
    protected void save() {
        // When validation fails nothing is saved and the fragment stays open.
        if (!validateFields()) {
            return;
        }

        final SnippetDBModel snippetModel = buildSnippetModel();
        if (this.snippetModel == null) {
            // A new snippet gets its id from postItem, and each selected link is pointed at that
            // id before the links are saved.
            long id = AdapterRegistry.getInstance().getSnippetApiAdapter().postItem(snippetModel);

            AnalyticsTracker.getInstance().setIntProperty("Snippets",
                    AdapterRegistry.getInstance().getSnippetDbAdapter().getAllSnippetItems().size());

            for (SnippetHostDBModel hostItem : selectedHosts){
                hostItem.setSnippetId(id);
            }
        } else {
            AdapterRegistry.getInstance().getSnippetApiAdapter().putItem(snippetModel);
        }

        // сохранение связок
        SnippetHostApiAdapter adapter = AdapterRegistry.getInstance().getSnippetHostApiAdapter();
        SnippetItem snippet = new SnippetItem(snippetModel);
        List<SnippetHostDBModel> existingModels = AdapterRegistry.getInstance().getSnippetHostDbAdapter().getItemList(
                        String.format("%s=%s and %s!=%s", "snippet_id", snippet.getId(),
                        "status", 2));

        // The set differences use removeAll, so matching depends on SnippetHostDBModel equality.
        // Stored links missing from the selection are deleted, selected links missing from storage
        // are posted, and a link found in both is left as it is.
        List<SnippetHostDBModel> toRemove = new ArrayList<>();
        toRemove.addAll(existingModels);
        toRemove.removeAll(selectedHosts);

        List<SnippetHostDBModel> toAdd = new ArrayList<>();
        toAdd.addAll(selectedHosts);
        toAdd.removeAll(existingModels);

        for (SnippetHostDBModel item : toRemove){
            adapter.deleteItem(item);
        }

        for (SnippetHostDBModel item : toAdd){
            adapter.postItem(item);
        }

        // The editor closes before the sync starts and before the event is posted.
        getActivity().getSupportFragmentManager().popBackStack();

        AdapterRegistry.getInstance().getSyncServiceHelper().startFullSync();
        // Posted on both the create and the edit path.
        EventBusProvider.getEventBus().post(new SnippetCreatedEvent(new SnippetItem(snippetModel)));
    }

    @Override
    public void onStart() {
        super.onStart();

        fillFields();
    }
}

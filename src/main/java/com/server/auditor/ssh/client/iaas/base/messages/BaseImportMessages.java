/*
 * The caller passes the hosts, group and tags through the setters before the view is built.
 * onCreateView then lays out a spinner, a message and a disabled OK button, and starts ImportTask.
 * The task runs importHosts off the main thread, which resolves the group once and then saves and
 * tags each host; onPostExecute marks the import done and shows the count. The imported flag keeps
 * a rebuilt view from running the import again, and OK closes the activity with RESULT_OK.
 */
package com.server.auditor.ssh.client.iaas.base.messages;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.GroupDBAdapter;
import com.server.auditor.ssh.client.database.adapters.TagDBAdapter;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.iaas.base.CloudHost;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.utils.connection.HostSaver;
import com.server.auditor.ssh.client.utils.connection.HostTagsAssigner;

import java.util.ArrayList;
import java.util.List;

/**
 * Last step of a cloud import: saves the found servers as hosts (in the chosen group, with the chosen tags
 * and the provider's tags) and tells how many were imported.
 */
public abstract class BaseImportMessages extends Fragment {

    private List<CloudHost> hosts = new ArrayList<>();
    private GroupDBModel group;
    private List<TagDBModel> tags = new ArrayList<>();
    private TextView messageView;
    private ProgressBar progressBar;
    private Button doneButton;
    private boolean imported;

    protected abstract int getOneHostImportedMessage();

    protected abstract int getManyHostsImportedMessage();

    public int getTitleResource() {
        return R.string.import_aws_hosts;
    }

    public void setHosts(List<CloudHost> hosts) {
        // A null list becomes empty so importHosts can loop without a check; setTags keeps the
        // same rule.
        this.hosts = hosts != null ? hosts : new ArrayList<>();
    }

    public void setGroup(GroupDBModel group) {
        this.group = group;
    }

    public void setTags(List<TagDBModel> tags) {
        this.tags = tags != null ? tags : new ArrayList<>();
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(dp(24), dp(24), dp(24), dp(24));

        progressBar = new ProgressBar(inflater.getContext());
        progressBar.setIndeterminate(true);
        root.addView(progressBar);

        messageView = new TextView(inflater.getContext());
        messageView.setGravity(Gravity.CENTER);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        root.addView(messageView);

        doneButton = new Button(inflater.getContext());
        doneButton.setText(android.R.string.ok);
        doneButton.setEnabled(false);
        doneButton.setOnClickListener(v -> {
            if (getActivity() != null) {
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        });
        root.addView(doneButton);

        // Once the task has finished, a rebuilt view only shows the result and the hosts are not
        // saved a second time.
        if (imported) {
            showResult(hosts.size());
        } else {
            new ImportTask().execute();
        }
        return root;
    }

    private void showResult(int count) {
        if (messageView == null) {
            return;
        }
        progressBar.setVisibility(View.GONE);
        // Exactly one host picks the singular string; any other count, 0 included, uses the plural
        // one, e.g. 3 gives the many-hosts message formatted with 3.
        if (count == 1) {
            messageView.setText(getString(getOneHostImportedMessage(), count));
        } else {
            messageView.setText(getString(getManyHostsImportedMessage(), count));
        }
        doneButton.setEnabled(true);
    }

    private GroupDBModel resolveGroup() {
        // A null group means no group; an id above 0 means it is already stored, so it is used as
        // is.
        if (group == null || group.getIdInDatabase() > 0) {
            return group;
        }
        GroupDBAdapter groupDbAdapter = AdapterRegistry.getInstance().getGroupDbAdapter();
        // An unsaved group whose title matches a group not marked deleted reuses that group, so a
        // new group titled like an existing one puts the hosts there instead of creating a twin;
        // TextUtils.equals compares the titles exactly, so case matters.
        for (GroupDBModel existing : groupDbAdapter.getItemListWhichNotDeleted()) {
            if (TextUtils.equals(existing.getTitle(), group.getTitle())) {
                return existing;
            }
        }
        // Only a group with no match is added; its id is set when add returns one, and otherwise
        // the model is returned without an id.
        Long id = groupDbAdapter.add(group);
        if (id != null) {
            group.setIdInDatabase(id);
        }
        return group;
    }

    private TagDBModel resolveTag(String title) {
        TagDBAdapter tagDbAdapter = AdapterRegistry.getInstance().getTagDbAdapter();
        TagDBModel existing = tagDbAdapter.getDBItemByLabel(title);
        // With no stored tag of that label, a new TagDBModel is built from the title and handed on
        // to HostTagsAssigner.
        return existing != null ? existing : new TagDBModel(title);
    }

    /** Saves every found server as a host; returns how many were saved. */
    private int importHosts() {
        // Runs on the ImportTask background thread, so it must not touch views.
        HostSaver hostSaver = new HostSaver(AdapterRegistry.getInstance().getSyncServiceHelper());
        // Resolved once before the loop so every host shares the same group.
        GroupDBModel targetGroup = resolveGroup();
        int count = 0;
        for (CloudHost cloudHost : hosts) {
            // Servers without an address are skipped and not counted, e.g. three servers with one
            // missing address give a count of 2.
            if (TextUtils.isEmpty(cloudHost.getAddress())) {
                continue;
            }
            String alias = TextUtils.isEmpty(cloudHost.getName()) ? cloudHost.getAddress() : cloudHost.getName();
            Host host = new Host(cloudHost.getAddress(), alias, new SshProperties(), null, null, targetGroup, false);
            int localId = hostSaver.addHost(host);

            // Starts from a copy of the chosen tags so one host's provider tags don't carry over
            // to the next; the two lists are joined without removing duplicates.
            List<TagDBModel> hostTags = new ArrayList<>(tags);
            for (String tagTitle : cloudHost.getTags()) {
                hostTags.add(resolveTag(tagTitle));
            }
            // The local id returned by addHost ties the tags to the host just saved.
            if (!hostTags.isEmpty()) {
                HostTagsAssigner.assignTags(localId, hostTags);
            }
            count++;
        }
        return count;
    }

    private class ImportTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... voids) {
            return importHosts();
        }

        @Override
        protected void onPostExecute(Integer count) {
            // Set on the main thread before the result shows, so a view rebuilt later takes the
            // result-only path in onCreateView.
            imported = true;
            showResult(count);
        }
    }
}

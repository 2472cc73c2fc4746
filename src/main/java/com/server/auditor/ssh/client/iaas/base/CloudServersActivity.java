/*
 * Imports cloud servers as hosts. The intent action chooses the import fragment: "action_do" gives
 * DigitalOceanImportFragment, and anything else, including no action, gives the AWS one. The
 * DigitalOcean fragment starts a loader with the typed token and turns the droplets it returns
 * into CloudHost records. It then replaces itself, through the back stack, with a messages
 * fragment that carries those hosts together with the import group and tags. The up button acts as
 * back, so it first returns from the results to the token form.
 */
package com.server.auditor.ssh.client.iaas.base;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.myjeeva.digitalocean.pojo.Droplet;
import com.myjeeva.digitalocean.pojo.Network;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.iaas.aws.fragments.AwsImportFragment2;
import com.server.auditor.ssh.client.iaas.base.fragment.HostImportFragment;
import com.server.auditor.ssh.client.iaas.base.messages.BaseImportMessages;
import com.server.auditor.ssh.client.iaas.digitalocean.DigitalOceanDropletsLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Imports servers from a cloud provider as hosts: Amazon EC2 ("action_aws") or DigitalOcean ("action_do").
 * Finishes with RESULT_OK once hosts were imported.
 */
public class CloudServersActivity extends AppCompatActivity {

    public static final String ACTION_AWS = "action_aws";
    public static final String ACTION_DIGITAL_OCEAN = "action_do";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        FrameLayout content = new FrameLayout(this);
        content.setId(R.id.content_frame);
        // The content frame takes all the height left over, and the action container below it
        // keeps its own height.
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        FrameLayout actionContainer = new FrameLayout(this);
        actionContainer.setId(R.id.import_action_container);
        root.addView(actionContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Only on first creation; after a restore the fragment manager brings the import fragment
        // back, but the action bar title is not set again here.
        if (savedInstanceState == null) {
            HostImportFragment<?> fragment;
            if (ACTION_DIGITAL_OCEAN.equals(getIntent().getAction())) {
                fragment = new DigitalOceanImportFragment();
            } else {
                // Every action other than ACTION_DIGITAL_OCEAN, including a null one, leads to the
                // AWS import.
                fragment = AwsImportFragment2.newInstance(true);
            }
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(fragment.getTitleResource());
            }
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, fragment)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is handled as back, so it pops the results page before it leaves the activity.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * DigitalOcean import: an API token lists the account's droplets.
     */
    public static class DigitalOceanImportFragment extends HostImportFragment<Droplet>
            implements LoaderManager.LoaderCallbacks<Object> {

        /**
         * One id is used to start, restart and destroy the same loader in this fragment's
         * LoaderManager.
         */
        private static final int LOADER_ID = 2;
        private EditText tokenInput;

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Every host from this import goes to a group named "DigitalOcean", and onLoadFinished
            // passes that group on to the results page.
            importSettings.group = new GroupDBModel("DigitalOcean");
        }

        @Override
        public int getTitleResource() {
            return R.string.iaas_feature;
        }

        @Override
        protected void initViews(LayoutInflater inflater, View rootView) {
            ViewGroup container = rootView.findViewById(R.id.container);
            // 16 dp in pixels: 16 times the density, truncated, so at density 2.625 it is 42.
            int padding = (int) (16 * getResources().getDisplayMetrics().density);
            container.setPadding(padding, padding, padding, padding);
            tokenInput = new EditText(inflater.getContext());
            tokenInput.setHint("DigitalOcean API token");
            tokenInput.setSingleLine(true);
            container.addView(tokenInput);
            Button importButton = new Button(inflater.getContext());
            importButton.setText("Import");
            importButton.setOnClickListener(v -> startImport());
            container.addView(importButton);
        }

        @Override
        protected void startImport() {
            // The token is trimmed, so one made only of spaces counts as empty.
            String token = tokenInput.getText().toString().trim();
            if (TextUtils.isEmpty(token)) {
                tokenInput.setError(getString(R.string.required_field));
                return;
            }
            Bundle args = new Bundle();
            args.putString("access_token", token);
            // restartLoader drops any earlier loader with this id and its data, so a new token
            // always starts a new load, and forceLoad starts it right away.
            getLoaderManager().restartLoader(LOADER_ID, args, this).forceLoad();
        }

        @Override
        protected List<CloudHost> toHostModels(List<Droplet> droplets) {
            List<CloudHost> hosts = new ArrayList<>();
            // Each droplet gives one host; an empty list gives an empty import.
            for (Droplet droplet : droplets) {
                String address = null;
                if (droplet.getNetworks() != null && droplet.getNetworks().getVersion4Networks() != null) {
                    for (Network network : droplet.getNetworks().getVersion4Networks()) {
                        // The first IPv4 network is taken, and then any public network replaces
                        // it. For private A and public B the address is B; for public A and
                        // private B it is A; for two public networks the last one wins. Without
                        // IPv4 networks the address stays null.
                        if (address == null || "public".equals(network.getType())) {
                            address = network.getIpAddress();
                        }
                    }
                }
                List<String> tags = new ArrayList<>();
                if (droplet.getTags() != null) {
                    tags.addAll(droplet.getTags());
                }
                // The region slug is stored as the zone and is also added as a tag, after the
                // droplet's own tags.
                String zone = droplet.getRegion() != null ? droplet.getRegion().getSlug() : null;
                if (!TextUtils.isEmpty(zone)) {
                    tags.add(zone);
                }
                hosts.add(new CloudHost(droplet.getName(), address, tags, zone));
            }
            return hosts;
        }

        @Override
        public Loader<Object> onCreateLoader(int id, Bundle args) {
            // Progress is shown when the loader is created, and onLoadFinished hides it again.
            showProgress(true);
            return new DigitalOceanDropletsLoader(getActivity(), args);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onLoadFinished(Loader<Object> loader, Object data) {
            showProgress(false);
            // Destroying the loader keeps its result from being delivered again later, for example
            // when the fragment starts again.
            getLoaderManager().destroyLoader(LOADER_ID);
            // A null result stands for a failed load and is shown as an error on the token field,
            // so the user can try again.
            if (data == null) {
                tokenInput.setError(getString(R.string.import_failed));
                return;
            }
            DigitalOceanImportMessages results = new DigitalOceanImportMessages();
            results.setHosts(toHostModels((List<Droplet>) data));
            results.setGroup(importSettings.group);
            results.setTags(importSettings.tags);
            Fragment fragment = results;
            // No fragment transaction inside onLoadFinished: shown from the next message, as the AWS import does
            new Handler().post(() -> getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, fragment)
                    .addToBackStack(null)
                    .commit());
        }

        @Override
        public void onLoaderReset(Loader<Object> loader) {
        }
    }

    public static class DigitalOceanImportMessages extends BaseImportMessages {
        @Override
        public int getTitleResource() {
            return R.string.iaas_feature;
        }

        @Override
        protected int getOneHostImportedMessage() {
            return R.string.aws_imported_one_host;
        }

        @Override
        protected int getManyHostsImportedMessage() {
            return R.string.aws_imported_many_hosts;
        }
    }
}

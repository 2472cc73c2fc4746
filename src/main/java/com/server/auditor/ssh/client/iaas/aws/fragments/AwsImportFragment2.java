/*
 * Collects AWS access and secret keys and a region, then runs an EC2 instance loader and hands the
 * returned instances, as CloudHost entries, to an AwsImportMessages fragment. The key values live
 * in an activity-scoped AwsCredentialsViewModel, and initViews binds the two input fields to it in
 * both directions. startImport either starts loader 1 or marks the missing fields.
 * onInstancesLoaded then either posts openGroupSelection or flags both fields as wrong. onCreate
 * must run before initViews and onActivityCreated, since both use the view model and preferences
 * it sets up.
 */
package com.server.auditor.ssh.client.iaas.aws.fragments;

import android.arch.lifecycle.ViewModelProviders;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.Tag;
import com.crashlytics.android.Crashlytics;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.iaas.aws.AwsRegionPickerDialog;
import com.server.auditor.ssh.client.iaas.aws.ec2.Ec2InstancesLoader;
import com.server.auditor.ssh.client.iaas.base.CloudHost;
import com.server.auditor.ssh.client.iaas.base.fragment.HostImportFragment;
import com.server.auditor.ssh.client.utils.SimpleTextWatcher;
import com.server.auditor.ssh.client.widget.validation.EditTextValidator;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the raw LoaderCallbacks type, so onLoadFinished receives Object and casts it back to
 * the instance list.
 */
public class AwsImportFragment2 extends HostImportFragment<Instance> implements LoaderManager.LoaderCallbacks {

    /**
     * Passed to the loader as "regions". The region observer in initViews overwrites it with
     * whatever the region label shows.
     */
    private String region = "us-east-1";
    private TextView regionTextView;
    private MaterialEditText accessKeyInput;
    private MaterialEditText secretKeyInput;
    private EditTextValidator accessKeyValidator;
    private EditTextValidator secretKeyValidator;
    /**
     * Holds key_access_s3 and key_secret_s3, which lock the key fields in initViews and are
     * removed by the forget-credentials menu item.
     */
    private SharedPreferences preferences;
    private SwitchCompat saveCredentialsSwitch;
    private AwsCredentialsViewModel credentialsViewModel;

    /**
     * The manage_credentials flag turns on the options menu and the forget-credentials item.
     */
    public static AwsImportFragment2 newInstance(boolean manageCredentials) {
        Bundle args = new Bundle();
        args.putBoolean("manage_credentials", manageCredentials);
        AwsImportFragment2 fragment = new AwsImportFragment2();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to the activity, so AwsS3Fragment and other fragments of the same activity read
        // and write the same key values, and those values outlive this fragment.
        credentialsViewModel = ViewModelProviders.of(getActivity()).get(AwsCredentialsViewModel.class);
        importSettings.group = new GroupDBModel(TermiusApplication.getAppContext().getString(R.string.aws));
        preferences = AdapterRegistry.getInstance().getSharedPreferences();
        boolean manageCredentials = getArguments().getBoolean("manage_credentials", false);
        setHasOptionsMenu(manageCredentials);
    }

    @Override
    public int getTitleResource() {
        return R.string.import_aws_hosts;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupImportButton();
        updateSaveSwitchVisibility();
    }

    /**
     * Replaces whatever the activity's import_action_container holds. If the activity has no such
     * container, nothing is inflated and saveCredentialsSwitch stays unset.
     */
    private void setupImportButton() {
        ViewGroup parent = (ViewGroup) getActivity().findViewById(R.id.import_action_container);
        if (parent != null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            parent.removeAllViews();
            ViewGroup importButtonContainer = (ViewGroup) inflater.inflate(R.layout.aws_import_action_layout, parent, true);
            saveCredentialsSwitch = (SwitchCompat) importButtonContainer.findViewById(R.id.save_credentials_switch);
            saveCredentialsSwitch.setChecked(credentialsViewModel.isSaveCredentials());
            // The choice is stored in the view model, and startImport reads it from there rather
            // than from the switch.
            saveCredentialsSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> credentialsViewModel.setSaveCredentials(isChecked));
            importButtonContainer.findViewById(R.id.import_button).setOnClickListener(v -> startImport());
        }
    }

    @Override
    protected void startImport() {
        // Keys come from the view model, not the fields; the text watchers in initViews keep the
        // two in step.
        String accessKey = (String) credentialsViewModel.getAccessKey().getValue();
        String secretKey = (String) credentialsViewModel.getSecretKey().getValue();
        if (!TextUtils.isEmpty(accessKey) &&
                !TextUtils.isEmpty(secretKey)) {
            if (credentialsViewModel.isSaveCredentials()) {
                credentialsViewModel.saveCredentials(accessKey, secretKey);
            }
            Bundle args = new Bundle();
            args.putString("access_key", accessKey);
            args.putString("secret_key", secretKey);
            // Only the single selected region is sent under the "regions" key.
            args.putString("regions", region);
            // initLoader returns the existing loader if id 1 is still alive, and that loader keeps
            // its old args. onInstancesLoaded destroys id 1 so that the next import builds a
            // loader with the current keys. forceLoad starts the load.
            getLoaderManager().initLoader(1, args, this).forceLoad();
        } else {
            validateFields();
        }
    }

    @Override
    protected void initViews(LayoutInflater inflater, View rootView) {
        ViewGroup container = (ViewGroup) rootView.findViewById(R.id.container);
        inflater.inflate(R.layout.aws_import_layout, container, true);
        accessKeyInput = (MaterialEditText) container.findViewById(R.id.editForAccessKey);
        secretKeyInput = (MaterialEditText) container.findViewById(R.id.editForSecretKey);
        accessKeyValidator = new EditTextValidator(accessKeyInput);
        secretKeyValidator = new EditTextValidator(secretKeyInput);
        rootView.findViewById(R.id.regionLayout).setOnClickListener(v -> openRegionPicker());
        regionTextView = (TextView) rootView.findViewById(R.id.regionTextView);
        // The field is seeded before its watcher is attached, so this setText does not write back
        // into the view model.
        accessKeyInput.setText((CharSequence) credentialsViewModel.getAccessKey().getValue());
        accessKeyInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                // Clears the wrong-credentials error set after a failed load as soon as the user
                // edits the field.
                accessKeyInput.setError(null);
                credentialsViewModel.getAccessKey().setValue(s.toString());
            }
        });
        secretKeyInput.setText((CharSequence) credentialsViewModel.getSecretKey().getValue());
        secretKeyInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                secretKeyInput.setError(null);
                credentialsViewModel.getSecretKey().setValue(s.toString());
            }
        });

        // A field edit sets the view-model value, and the observer then calls updateAccessKey or
        // updateSecretKey. Those methods only call setText when the text differs, which stops the
        // watcher-observer round trip from looping.
        credentialsViewModel.getAccessKey().observe(this, accessKey -> updateAccessKey(accessKey));
        credentialsViewModel.getSecretKey().observe(this, secretKey -> updateSecretKey(secretKey));
        // this.region always copies the label text. With an empty region it therefore holds the
        // choose_region string rather than an empty value.
        credentialsViewModel.getRegion().observe(this, region -> {
            timber.log.Timber.d("onChange region=%s", region);
            String chooseRegion = getString(R.string.choose_region);
            if (TextUtils.isEmpty(region) && !chooseRegion.equals(regionTextView.getText().toString())) {
                regionTextView.setText(R.string.choose_region);
            } else if (!regionTextView.getText().toString().equals(region)) {
                regionTextView.setText(region);
            }
            this.region = regionTextView.getText().toString();
        });

        // Key fields stay editable only while no key is stored in preferences
        setAccessKeyEnabled(TextUtils.isEmpty(preferences.getString("key_access_s3", "")));
        setSecretKeyEnabled(TextUtils.isEmpty(preferences.getString("key_secret_s3", "")));
    }

    private void updateAccessKey(String accessKey) {
        timber.log.Timber.d("onChange access=%s", accessKey);
        if (!accessKeyInput.getText().toString().equals(accessKey)) accessKeyInput.setText(accessKey);
    }

    private void updateSecretKey(String secretKey) {
        // Unlike updateAccessKey, it logs only that a change happened, not the secret value.
        timber.log.Timber.d("onChange secret");
        if (!secretKeyInput.getText().toString().equals(secretKey)) secretKeyInput.setText(secretKey);
    }

    @Override
    protected List<CloudHost> toHostModels(List<Instance> instances) {
        List<CloudHost> hosts = new ArrayList<>();
        for (Instance i : instances) {
            List<String> tags = new ArrayList<>();
            String type = i.getInstanceType();
            String zone = i.getPlacement().getAvailabilityZone();
            String platform = i.getPlatform();
            String architecture = i.getArchitecture();
            if (!TextUtils.isEmpty(type)) tags.add(type);
            if (!TextUtils.isEmpty(zone)) tags.add(zone);
            if (!TextUtils.isEmpty(platform)) tags.add(platform);
            if (!TextUtils.isEmpty(architecture)) tags.add(architecture);
            String address = i.getPrivateIpAddress();
            if (!TextUtils.isEmpty(i.getPublicDnsName())) {
                address = i.getPublicDnsName();
            }
            String name = "";
            for (Tag tag : i.getTags()) {
                if ("Name".equals(tag.getKey())) {
                    name = tag.getValue();
                    break;
                }
            }
            if (TextUtils.isEmpty(name) && !i.getTags().isEmpty()) {
                name = i.getTags().get(0).getValue();
            }
            CloudHost host = new CloudHost(name, address, tags, zone);
            hosts.add(host);
        }
        return hosts;
    }

    @Override
    public Loader<List<Instance>> onCreateLoader(int id, Bundle args) {
        // Progress stays visible until onInstancesLoaded hides it. The args hold access_key,
        // secret_key and regions from startImport.
        showProgress(true);
        return new Ec2InstancesLoader(getActivity(), args);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onInstancesLoaded((Loader<List<Instance>>) loader, (List<Instance>) data);
    }

    /**
     * A null result is treated as rejected credentials, and both fields get the same error. A
     * non-null result is posted to a Handler because the support FragmentManager refuses
     * transactions made inside onLoadFinished.
     */
    public void onInstancesLoaded(Loader<List<Instance>> loader, final List<Instance> data) {
        getLoaderManager().destroyLoader(1);
        this.showProgress(false);
        if (data != null) {
            final Handler handler = new Handler();
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    openGroupSelection(data);
                    handler.removeCallbacks(this);
                }
            };
            handler.post(r);
        } else {
            accessKeyInput.setError(getString(R.string.error_wrong_access_secret));
            secretKeyInput.setError(getString(R.string.error_wrong_access_secret));
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Through the text watchers, this also blanks the access and secret keys in the view
        // model.
        accessKeyInput.setText(null);
        secretKeyInput.setText(null);
    }

    /**
     * Labels and the tag count travel as arguments; the hosts, group and tags are set directly on
     * the fragment. The transaction is added to the back stack, so Back returns to this form. A
     * missing action bar is logged to Crashlytics and the navigation still proceeds.
     */
    private void openGroupSelection(final List<Instance> instances) {
        Bundle args = new Bundle();
        args.putString("group_chosen_label", groupChosenLabel);
        args.putString("tags_chosen_label", this.tagsChosenLabel);
        args.putInt("count_of_tags", importSettings.tags.size());
        AwsImportMessages results = new AwsImportMessages();
        results.setArguments(args);
        results.setHosts(toHostModels(instances));
        results.setGroup(importSettings.group);
        results.setTags(importSettings.tags);
        try {
            getActivity().getActionBar().setTitle(results.getTitleResource());
        } catch (NullPointerException e) {
            Crashlytics.logException(e);
        }
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fTrans = fragmentManager.beginTransaction();
        fTrans.replace(R.id.content_frame, results);
        fTrans.addToBackStack((String) null);
        fTrans.commit();
    }

    private void validateFields() {
        // Each empty field gets the required_field error. The region is only reported with a
        // toast, since it has no field of its own.
        accessKeyValidator.validate(R.string.required_field, text -> !TextUtils.isEmpty(text));
        secretKeyValidator.validate(R.string.required_field, text -> !TextUtils.isEmpty(text));
        if (TextUtils.isEmpty(region)) {
            Toast.makeText(getActivity(), R.string.incorrect_region, Toast.LENGTH_LONG).show();
        }
    }

    private void openRegionPicker() {
        // Nothing here reads the dialog's result. This fragment learns of a region only through
        // the view-model region observer.
        AwsRegionPickerDialog dialog = new AwsRegionPickerDialog(getActivity());
        dialog.show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.aws_import_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem resetCredentials = menu.findItem(R.id.forget_aws_credentials);
        // The options menu exists only when the flag is true, so this mainly guards against the
        // argument being absent.
        boolean manageCredentials = getArguments().containsKey("manage_credentials") &&
                getArguments().getBoolean("manage_credentials", false);
        resetCredentials.setVisible(manageCredentials);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = super.onOptionsItemSelected(item);
        if (item.getItemId() == R.id.forget_aws_credentials) {
            // Removes both stored keys and then finishes the activity. The super result is still
            // returned, even when this item was handled.
            preferences.edit()
                    .remove("key_access_s3")
                    .remove("key_secret_s3")
                    .apply();
            if (getActivity() != null) {
                getActivity().finish();
            }
        }
        return result;
    }

    /**
     * Disabled means TYPE_NULL plus not focusable, so no keyboard can open. Enabling restores the
     * no-suggestions, multi-line input type.
     */
    private void setSecretKeyEnabled(boolean enabled) {
        if (enabled) {
            secretKeyInput.setEnabled(true);
            secretKeyInput.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            secretKeyInput.setFocusable(true);
            secretKeyInput.postInvalidate();
        } else {
            secretKeyInput.setEnabled(false);
            secretKeyInput.setInputType(InputType.TYPE_NULL);
            secretKeyInput.setFocusable(false);
        }
    }

    private void setAccessKeyEnabled(boolean enabled) {
        if (enabled) {
            accessKeyInput.setEnabled(true);
            accessKeyInput.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            accessKeyInput.setFocusable(true);
            accessKeyInput.postInvalidate();
        } else {
            accessKeyInput.setEnabled(false);
            accessKeyInput.setInputType(InputType.TYPE_NULL);
            accessKeyInput.setFocusable(false);
        }
    }

    private void updateSaveSwitchVisibility() {
        // Runs once, from onActivityCreated. The switch is shown while either key is missing in
        // the view model and hidden once both are present; later edits do not change this.
        String accessKey = (String) credentialsViewModel.getAccessKey().getValue();
        String secretKey = (String) credentialsViewModel.getSecretKey().getValue();
        if (TextUtils.isEmpty(accessKey) || TextUtils.isEmpty(secretKey)) {
            saveCredentialsSwitch.setVisibility(View.VISIBLE);
        } else {
            saveCredentialsSwitch.setVisibility(View.GONE);
        }
    }

}

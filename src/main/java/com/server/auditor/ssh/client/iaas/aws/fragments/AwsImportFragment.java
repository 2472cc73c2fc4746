/*
 * Credential entry screen for AWS. It has two text fields for the access and secret key, a region
 * row that opens AwsRegionPickerDialog, and a save switch plus view-buckets button placed in the
 * activity's import_action_container. Field text and the shared AwsCredentialsViewModel mirror
 * each other through text watchers and LiveData observers. Viewing buckets first checks the keys
 * by listing S3 buckets on an io thread. On success the keys are optionally stored encrypted and
 * the screen is replaced by AwsBucketsFragment; on failure both fields show errors.
 */
package com.server.auditor.ssh.client.iaas.aws.fragments;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.ViewModelProviders;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.crypto.AppCipher;
import com.server.auditor.ssh.client.fragments.hostpicker.HostListFragment;
import com.server.auditor.ssh.client.fragments.layout.BaseScrollWithBgFragment;
import com.server.auditor.ssh.client.iaas.aws.AwsRegionPickerDialog;
import com.server.auditor.ssh.client.utils.SimpleTextWatcher;
import com.server.auditor.ssh.client.widget.validation.EditTextValidator;

public class AwsImportFragment extends BaseScrollWithBgFragment {

    private AwsCredentialsViewModel viewModel;
    private SharedPreferences prefs;

    private HostListFragment.BucketSelectionListener navigationListener;
    private MaterialEditText accessKeyEdit;
    private MaterialEditText secretKeyEdit;
    private TextView regionText;
    /**
     * Created in addActionButtons, so it stays null if the activity has no action container.
     */
    private SwitchCompat saveSwitch;

    private EditTextValidator accessKeyValidator;
    private EditTextValidator secretKeyValidator;

    public static AwsImportFragment newInstance(HostListFragment.BucketSelectionListener navigationListener) {
        AwsImportFragment fragment = new AwsImportFragment();
        fragment.navigationListener = navigationListener;
        return fragment;
    }

    private void openRegionDialog() {
        AwsRegionPickerDialog dialog = new AwsRegionPickerDialog(getActivity());
        dialog.show();
    }

    private void addActionButtons() {
        // The buttons live in the activity layout, not in this fragment's view, which is why this
        // runs from onActivityCreated. removeAllViews clears whatever an earlier call left in the
        // container.
        ViewGroup container = (ViewGroup) getActivity().findViewById(R.id.import_action_container);
        if (container != null) {
            LayoutInflater inflater = LayoutInflater.from(container.getContext());
            container.removeAllViews();
            ViewGroup vgActionContainer = (ViewGroup) inflater.inflate(R.layout.aws_view_buckets_action_layout, container, true);
            saveSwitch = (SwitchCompat) vgActionContainer.findViewById(R.id.save_credentials_switch);
            saveSwitch.setChecked(viewModel.isSaveCredentials());
            // Toggling only updates the view model flag. saveCredentials reads that flag after a
            // successful check.
            saveSwitch.setOnCheckedChangeListener((compoundButton, checked) -> {
                viewModel.setSaveCredentials(checked);
            });
            vgActionContainer.findViewById(R.id.view_buckets_button)
                    .setOnClickListener(v -> viewBuckets());
        }
    }

    private void updateVisibility() {
        String accessKey = viewModel.getAccessKey().getValue();
        String secretKey = viewModel.getSecretKey().getValue();
        // The save switch is hidden once both keys are non-empty, and shown while either one is
        // missing.
        if (!TextUtils.isEmpty(accessKey) && !TextUtils.isEmpty(secretKey)) {
            saveSwitch.setVisibility(View.GONE);
        } else {
            saveSwitch.setVisibility(View.VISIBLE);
        }
    }

    private void validateFields() {
        // Marks each empty key field with the required-field error. An empty region only produces
        // a toast.
        accessKeyValidator.validate(R.string.required_field, (text) -> !TextUtils.isEmpty(text));
        secretKeyValidator.validate(R.string.required_field, (text) -> !TextUtils.isEmpty(text));
        if (TextUtils.isEmpty(viewModel.getRegion().getValue())) {
            Toast.makeText(getActivity(), R.string.incorrect_region, Toast.LENGTH_LONG).show();
        }
    }

    private void updateRegionText(String region) {
        String regionString = getString(R.string.choose_region);
        // An empty region shows the choose-region prompt; otherwise the raw space-separated string
        // is shown, for example the default us-east-1. The text is set only when it differs.
        if (TextUtils.isEmpty(region)
                && !regionString.equals(regionText.getText().toString())) {
            regionText.setText(R.string.choose_region);
        } else if (!TextUtils.isEmpty(region) && !regionText.getText().toString().equals(region)) {
            regionText.setText(region);
        }
    }

    private void updateAccessKey(String key) {
        // The equality check ends the loop: setText fires the watcher, which sets the LiveData,
        // whose observer lands here with an equal value and returns.
        if (!accessKeyEdit.getText().toString().equals(key)) {
            accessKeyEdit.setText(key);
            updateVisibility();
        }
    }

    private void saveCredentials() {
        // Uses the same preference keys that AwsCredentialsViewModel decrypts on construction.
        // Nothing is written when the save switch is off.
        if (viewModel.isSaveCredentials()) {
            AppCipher cipher = new AppCipher();
            String encryptedAccessKey = cipher.encrypt(viewModel.getAccessKey().getValue());
            String encryptedSecretKey = cipher.encrypt(viewModel.getSecretKey().getValue());

            prefs.edit()
                    .putString("key_access_s3", encryptedAccessKey)
                    .putString("key_secret_s3", encryptedSecretKey)
                    .apply();
        }
    }

    private void updateSecretKey(String key) {
        if (!secretKeyEdit.getText().toString().equals(key)) {
            secretKeyEdit.setText(key);
            updateVisibility();
        }
    }

    private void viewBuckets() {
        String accessKey = viewModel.getAccessKey().getValue();
        String secretKey = viewModel.getSecretKey().getValue();
        // Both keys must be non-empty; the region plays no part in this check.
        if (!TextUtils.isEmpty(accessKey) && !TextUtils.isEmpty(secretKey)) {
            accessKeyEdit.setError(null);
            secretKeyEdit.setError(null);

            // check the credentials by listing the buckets off the main thread
            io.reactivex.Observable.just(new BasicAWSCredentials(accessKey, secretKey))
                    .map((credentials) -> {
                        // Runs on the io scheduler. The credentials themselves were built on the
                        // calling thread by Observable.just.
                        AmazonS3Client client = new AmazonS3Client(credentials);
                        // An aws.s3.endpoint system property overrides the S3 endpoint.
                        if (System.getProperty("aws.s3.endpoint") != null) client.setEndpoint(System.getProperty("aws.s3.endpoint"));
                        // The bucket count is unused. Any successful call counts as valid
                        // credentials, and any exception goes to the error handler.
                        return client.listBuckets().size();
                    })
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe((size) -> {
                        // Runs on the main thread: persist the keys first, then leave the screen.
                        saveCredentials();
                        navigateToBuckets();
                    }, (throwable) -> {
                        timber.log.Timber.e(throwable);
                        accessKeyEdit.setError(getString(R.string.aws_s3_access_key_invalid));
                        secretKeyEdit.setError(getString(R.string.aws_s3_secret_token_invalid));
                    });
        } else {
            validateFields();
        }
    }

    private void navigateToBuckets() {
        // The result may arrive after the fragment has stopped. Committing a transaction after
        // state is saved throws, so navigation is skipped in that case.
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, AwsBucketsFragment.newInstance(navigationListener))
                        .setTransition(4099)
                        .commit();
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        addActionButtons();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = AdapterRegistry.getInstance().getSharedPreferences();
        // The menu, which holds the forget-credentials item, is offered only when either key is
        // already stored.
        boolean hash = prefs.contains("key_access_s3") || prefs.contains("key_secret_s3");
        setHasOptionsMenu(hash);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.aws_import_menu, menu);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.aws_import_layout, container, false);
        accessKeyEdit = (MaterialEditText) view.findViewById(R.id.editForAccessKey);
        secretKeyEdit = (MaterialEditText) view.findViewById(R.id.editForSecretKey);
        view.findViewById(R.id.regionLayout).setOnClickListener(v -> openRegionDialog());
        regionText = (TextView) view.findViewById(R.id.regionTextView);

        // Activity scope keeps the values when this fragment is recreated and shares them with
        // AwsBucketsFragment.
        viewModel = ViewModelProviders.of(getActivity()).get(AwsCredentialsViewModel.class);
        // restore the field values kept in the view model
        accessKeyEdit.setText(viewModel.getAccessKey().getValue());
        secretKeyEdit.setText(viewModel.getSecretKey().getValue());

        accessKeyEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                accessKeyEdit.setError(null);
                // Every edit is pushed to the view model and clears the field's error.
                viewModel.getAccessKey().setValue(s.toString());
            }
        });
        secretKeyEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                secretKeyEdit.setError(null);
                viewModel.getSecretKey().setValue(s.toString());
            }
        });
        // Observers bound to this fragment's lifecycle push view model changes, such as a new
        // region from the dialog, back into the UI.
        viewModel.getAccessKey().observe(this, value -> updateAccessKey(value));
        viewModel.getSecretKey().observe(this, value -> updateSecretKey(value));
        viewModel.getRegion().observe(this, value -> updateRegionText(value));

        return wrapContent(view);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.forget_aws_credentials) {
            AwsDialogs.showForgetCredentialsDialog(getActivity(), (dialog, which) -> {
                // Clearing the fields fires the text watchers, which empty the view model keys.
                // The menu item is then hidden.
                AwsDialogs.forgetCredentials();
                dialog.dismiss();
                updateVisibility();
                accessKeyEdit.setText(null);
                secretKeyEdit.setText(null);
                item.setVisible(false);
            });
            return true;
        }
        return false;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Validators wrap the edit fields created in onCreateView and are needed by
        // validateFields.
        accessKeyValidator = new EditTextValidator(accessKeyEdit);
        secretKeyValidator = new EditTextValidator(secretKeyEdit);
    }
}

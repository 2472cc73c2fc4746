/*
 * Base for the login and registration screens: it reads the login and password fields, hashes the
 * password, talks to the shared sync service and can save the entered credential through Google's
 * Credentials API. onCreate builds the Google client and sets up preferences, the progress dialog,
 * the push-token manager and the sync helper, and registers this fragment as a listener on that
 * helper. onCreateView then binds the two fields and their validators. Pressing Done in the
 * password field runs validateInput, which subclasses extend to start a request. Results from the
 * sync service come back through onServiceCallback, which passes the action name to the abstract
 * onActionResult. The login, password and hashed-password fields that validation fills are the
 * state that later calls such as startLogin and generateKeysAndLogin read.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvingResultCallbacks;
import com.google.android.gms.common.api.Status;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.SshKeyDBAdapter;
import com.server.auditor.ssh.client.notifications.PushTokenManager;
import com.server.auditor.ssh.client.notifications.PushTokenManagerFactory;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.synchronization.api.models.user.UserAuthModel;
import com.server.auditor.ssh.client.synchronization.handleresponse.SyncCallbackResultReceiver;
import com.server.auditor.ssh.client.utils.CommonUtils;
import com.server.auditor.ssh.client.utils.dialogs.ProgressDialogHelper;
import com.server.auditor.ssh.client.widget.validation.EditTextValidator;
import com.server.auditor.ssh.client.crypto.CryptoUtils;
import com.server.auditor.ssh.client.crypto.SecretKeyStorage;
import com.server.auditor.ssh.client.crypto.keygen.IKeyPairGenerationCallback;
import logging.core.Logger2;

/**
 * Receives Google API connection events and sync service results. The empty connection callbacks
 * exist only so the Google client can be built with this fragment as its listener.
 */
public abstract class BaseLoginFragment extends Fragment implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, SyncCallbackResultReceiver {
    protected MaterialEditText loginField = null;
    protected MaterialEditText passwordField = null;

    protected EditTextValidator loginValidator = null;
    protected EditTextValidator passwordValidator = null;
    /**
     * Created in initPreferencesAndServices; no method of this class reads it afterwards.
     */
    protected SecretKeyStorage analyticsHelper = null;
    protected SshKeyDBAdapter sshKeyDBAdapter = null;
    protected SyncServiceHelper syncServiceHelper;

    protected SharedPreferences preferences = null;
    /**
     * Only saveCredential reads this, and while it is null no credential is saved.
     */
    protected Credential credential = null;
    /**
     * Replaced by buildGoogleApiClient only when there is no client or the current one is idle.
     * disconnectGoogleApiClient releases it after a credential save finishes.
     */
    protected GoogleApiClient googleApiClient = null;
    protected ProgressDialogHelper progressDialog = null;

    protected UserAuthModel userAuthModel = null;
    private PushTokenManager notificationManager = null;

    /**
     * The three strings below are filled only by validateInput, and only after its network check
     * passes. After a failed check they keep their previous values.
     */
    protected String login;
    protected String password;
    /**
     * Hex SHA-256 digest of password. This hash, not the plain text, is what startLogin puts in
     * the auth model.
     */
    protected String encryptedPassword;

    /**
     * The sync-helper listener added here is removed in onDestroy. startLogin, onStart and
     * onResume all use notificationManager, so this must run in onCreate before any of them.
     */
    private void initPreferencesAndServices() {
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String titleText = getResources().getString(R.string.progressdialog_login);
        progressDialog = new ProgressDialogHelper(titleText);
        notificationManager = PushTokenManagerFactory.create(getContext());
        syncServiceHelper = AdapterRegistry.getInstance().getSyncServiceHelper();
        syncServiceHelper.addListener(this);
        analyticsHelper = new SecretKeyStorage();
        sshKeyDBAdapter = AdapterRegistry.getInstance().getSshKeyDbAdapter();
    }

    private void initValidators() {
        loginValidator = new EditTextValidator(loginField);
        passwordValidator = new EditTextValidator(passwordField);
    }

    private void setupEditorActionListener() {
        passwordField.setOnEditorActionListener((v, actionId, event) -> {
            // The bitwise test accepts any action id that shares a bit with IME_ACTION_DONE.
            // IME_NULL is zero, which an AND test can never match, so hardware Enter needs its own
            // equality check.
            if ((actionId & EditorInfo.IME_ACTION_DONE) != 0 || actionId == EditorInfo.IME_NULL) {
                // Focus is cleared before validation runs, so the field is no longer focused while
                // the request is being prepared.
                v.clearFocus();
                validateInput();
                return true;
            }

            return false;
        });
    }

    /**
     * Subclasses that override this must call it first, because loginField and passwordField are
     * bound here and the validators wrap these instances.
     */
    protected void initViews(View view) {
        loginField = (MaterialEditText) view.findViewById(R.id.editTextLogin);
        passwordField = (MaterialEditText) view.findViewById(R.id.editTextPassword);

        initValidators();
        setupEditorActionListener();
    }

    /**
     * Focus goes to the filled password with the cursor at its end, so the user can submit it or
     * edit it right away.
     */
    protected void fillCredentials(Credential credential) {
        loginField.setText(credential.getId());
        passwordField.setText(credential.getPassword());
        passwordField.requestFocus();
        passwordField.setSelection(passwordField.getText().length());
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Saves any pending Google credential first. That step does nothing unless a credential is set
     * and the client is connected. Key generation uses the plain login and password and reports to
     * callback. Subscription info and device activation are requested straight away, not after
     * that callback.
     */
    protected void generateKeysAndLogin(IKeyPairGenerationCallback callback, Bundle bundle) {
        saveCredential();
        AdapterRegistry.getInstance().getSyncServiceHelper().generateKeys(callback, bundle, login, password);
        AdapterRegistry.getInstance().getSyncServiceHelper().getUserSubscriptionInfo();
        AdapterRegistry.getInstance().getSyncServiceHelper().activateDevice();
    }

    /**
     * The underline is shown again so the error text is visible under the field.
     */
    protected void setLoginError(String message) {
        loginField.setHideUnderline(false);
        loginField.setError(message);
    }

    protected abstract void onActionResult(String action, int result, Bundle bundle);

    /**
     * The network check comes first; when it fails, a toast is shown, false is returned and no
     * field is read. On success, login and password hold the raw text and encryptedPassword holds
     * the hash of password.
     */
    protected boolean validateInput() {
        if (!CommonUtils.isNetworkAvailable(getActivity())) {
            showToast(R.string.toast_internet_available);
            return false;
        }

        login = loginField.getEditableText().toString();
        password = passwordField.getEditableText().toString();
        encryptedPassword = CryptoUtils.sha256Hex(password);

        return true;
    }

    /**
     * Requires validateInput to have succeeded first, since the model is built from login and the
     * hashed password. The push token is attached before the request starts, and the push
     * registration is dropped right after the request is sent.
     */
    protected void startLogin() {
        userAuthModel = new UserAuthModel(login, encryptedPassword);
        userAuthModel.setPushToken(notificationManager.getToken());
        syncServiceHelper.startExperimentalLogin(userAuthModel);

        notificationManager.unregister(getActivity());
    }

    protected void setLoginErrorFromResource(int messageId) {
        loginField.setHideUnderline(false);
        loginField.setError(getString(messageId));
    }

    /**
     * Both outcomes disconnect the client, so each save uses the connection once. The request code
     * 1 is what ResolvingResultCallbacks uses if it has to start a resolution screen.
     */
    protected void saveCredential() {
        if (credential != null && googleApiClient.isConnected()) {
            Auth.CredentialsApi.save(googleApiClient, credential).setResultCallback(new ResolvingResultCallbacks<Status>(getActivity(),
                    1) {
                @Override
                public void onUnresolvableFailure(@NonNull Status status) {
                    Logger2.debug("onUnresolvableFailure");
                    Logger2.debug("status message: %s", status.getStatusMessage());
                    disconnectGoogleApiClient();
                }

                @Override
                public void onSuccess(@NonNull Status status) {
                    Logger2.debug("onSuccess");
                    Logger2.debug("status message: %s", status.getStatusMessage());
                    disconnectGoogleApiClient();
                }
            });
        }
    }

    protected void showToast(int messageId) {
        Toast.makeText(getActivity(), messageId, Toast.LENGTH_LONG).show();
    }

    protected void buildGoogleApiClient() {
        // With && binding tighter than ||, this reads as: no client, or a client that is neither
        // connected nor connecting. For example, a client that is still connecting is kept, while
        // a disconnected one is replaced.
        if (googleApiClient == null || !googleApiClient.isConnected() && !googleApiClient.isConnecting()) {
            googleApiClient = new GoogleApiClient.Builder(getActivity())
                    .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this)
                    .enableAutoManage(getActivity(), this)
                    .addApi(Auth.CREDENTIALS_API)
                    .build();
        }
    }

    protected void disconnectGoogleApiClient() {
        if (googleApiClient != null) {
            // Auto-manage is stopped and the callbacks are removed before disconnect, so the
            // activity lifecycle does not reconnect the client and this fragment stops getting its
            // events.
            googleApiClient.stopAutoManage(getActivity());
            googleApiClient.unregisterConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this);
            googleApiClient.disconnect();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2 is the credential-read result. On success the Credential parcelable in
        // the extras fills both fields.
        if (requestCode == 2) {
            if (resultCode == getActivity().RESULT_OK) {
                Credential credential = data.getParcelableExtra("com.google.android.gms.credentials.Credential");
                fillCredentials(credential);
            } else {
                Logger2.error("Credential Read: NOT OK");
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The layout params are cast to FrameLayout.LayoutParams, so this container's parent must
        // be a FrameLayout. The top margin is reset to 0 after each configuration change.
        LinearLayout passwordAndLoginViews = (LinearLayout) getView().findViewById(R.id
                .passwordAndLoginViews);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) passwordAndLoginViews.getLayoutParams();
        layoutParams.topMargin = 0;
        passwordAndLoginViews.setLayoutParams(layoutParams);
        loginField.requestFocus();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The Google client is built before services are set up. Both happen here, before
        // onCreateView binds any views.
        buildGoogleApiClient();
        initPreferencesAndServices();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The layout must contain editTextLogin and editTextPassword, which initViews casts to
        // MaterialEditText.
        View view = inflater.inflate(R.layout.user_fragment, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A showing progress dialog is closed so it does not outlive the fragment. The listener is
        // then removed from the shared sync helper, which pairs with the addListener call in
        // onCreate.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        syncServiceHelper.removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration runs on both onStart and onResume, so it can happen twice in one foreground
        // cycle.
        notificationManager.register(getActivity());
    }

    @Override
    public void onServiceCallback(int resultCode, Bundle bundle) {
        // Callbacks without a string bundle_action are ignored. Every other result is passed on,
        // including actions a subclass may not handle, since the sync helper is shared.
        if (bundle == null || bundle.getString("bundle_action") == null) {
            return;
        }

        String action = bundle.getString("bundle_action");
        if (action == null) {
            return;
        }

        onActionResult(action, resultCode, bundle);
    }

    @Override
    public void onStart() {
        super.onStart();
        notificationManager.register(getActivity());
    }

    /**
     * Sent as the billing platform field of the User built during registration.
     */
    public static String getBillingPlatform() {
        return "google_play";
    }
}

/*
 * Changes the account password in three stages: validate the form, build the request off the main
 * thread, then send it through SyncIntentService and handle the reply on the main thread. The form
 * is built in code from three password fields and a button. buildRequest puts the new password's
 * key in storage, converts and encrypts every non-deleted synced item, and then puts the current
 * password's key back. The JSON request goes to SyncIntentService with a ResultReceiver. A
 * successful reply is passed to SyncServiceHelper.generateKeys, and the screen closes when that
 * completes. The progressDialog field is shared between the click handler, the result path and
 * onDestroy.
 */
package com.server.auditor.ssh.client.app.changepassword;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.crypto.CryptoUtils;
import com.server.auditor.ssh.client.crypto.EncryptedFieldsProcessor;
import com.server.auditor.ssh.client.crypto.LocalCipher;
import com.server.auditor.ssh.client.crypto.SecretKeyStorage;
import com.server.auditor.ssh.client.database.adapters.DbAdapterAbstract;
import com.server.auditor.ssh.client.synchronization.SyncIntentService;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.synchronization.api.adapters.ApiAdapterAbstract;
import com.server.auditor.ssh.client.synchronization.api.adapters.ChangePasswordConverters;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;
import com.server.auditor.ssh.client.synchronization.api.models.changepassword.ChangePasswordModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Changes the account password: every synced object is encrypted again with the key of the new password
 * (new salts) and sent with the old and new password; once the server takes it, the new credentials are kept.
 */
public class ChangePasswordActivity extends AppCompatActivity {

    /**
     * Intent action for the SyncIntentService request, sent together with the receiver, the API
     * key and the JSON request as extras.
     */
    private static final String ACTION_CHANGE_PASSWORD = "action_change_password";
    /**
     * A 5-character new password is rejected, and 6 characters is accepted.
     */
    private static final int MIN_PASSWORD_LENGTH = 6;

    private EditText oldPasswordField;
    private EditText newPasswordField;
    private EditText confirmPasswordField;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Change password");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Converts 16dp to pixels for the current screen. For example, a density of 2.0 gives 32px
        // of padding on each side.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(padding, padding, padding, padding);
        oldPasswordField = addPasswordField(form, "Current password");
        newPasswordField = addPasswordField(form, "New password");
        confirmPasswordField = addPasswordField(form, "Repeat new password");
        Button changeButton = new Button(this);
        changeButton.setText("Change password");
        changeButton.setOnClickListener(v -> onChangeClicked());
        form.addView(changeButton);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(form);
        setContentView(scrollView);
    }

    private EditText addPasswordField(LinearLayout form, String hint) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setSingleLine(true);
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        form.addView(field);
        return field;
    }

    /**
     * The checks run in order and stop at the first failure, so only one field shows an error at a
     * time. A new password equal to the current one is caught only after the length and
     * confirmation checks pass.
     */
    private void onChangeClicked() {
        String oldPassword = oldPasswordField.getText().toString();
        String newPassword = newPasswordField.getText().toString();
        String confirmation = confirmPasswordField.getText().toString();
        if (TextUtils.isEmpty(oldPassword)) {
            oldPasswordField.setError("Required field");
            return;
        }
        if (newPassword.length() < MIN_PASSWORD_LENGTH) {
            newPasswordField.setError("At least " + MIN_PASSWORD_LENGTH + " characters");
            return;
        }
        if (!newPassword.equals(confirmation)) {
            confirmPasswordField.setError("Passwords don't match");
            return;
        }
        if (newPassword.equals(oldPassword)) {
            newPasswordField.setError("The new password is the same as the current one");
            return;
        }
        // The stored API key is required because it goes into the request intent and its salt is
        // used to put the current password's key back.
        ApiKey apiKey = AppSettings.getInstance().getApiKey();
        if (apiKey == null) {
            Toast.makeText(this, "Log in first", Toast.LENGTH_LONG).show();
            return;
        }
        // The dialog is indeterminate and cannot be cancelled, so it stays until dismissProgress
        // runs on the result path or in onDestroy.
        progressDialog = ProgressDialog.show(this, null, "Changing password\u2026", true, false);
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // buildRequest runs on a new thread. The finished request is posted to the main looper, so
        // sendRequest creates the ResultReceiver and starts the service on the main thread.
        new Thread(() -> {
            ChangePasswordModel request = buildRequest(getApplicationContext(), apiKey, oldPassword, newPassword);
            mainHandler.post(() -> sendRequest(apiKey, request, newPassword));
        }).start();
    }

    /**
     * Encrypts every synced object with the key of the new password; the account key kept on the device
     * stays the one of the current password until the server has taken the change.
     */
    private static ChangePasswordModel buildRequest(Context context, ApiKey apiKey, String oldPassword, String newPassword) {
        // 16 random bytes become a 32-character hex string, and each salt is freshly generated on
        // every attempt.
        String salt = CryptoUtils.toHex(CryptoUtils.randomBytes(16));
        String hmacSalt = CryptoUtils.toHex(CryptoUtils.randomBytes(16));
        SecretKeyStorage keyStorage = new SecretKeyStorage(context);
        List<Object> objects = new ArrayList<>();
        // The new password's key is stored before the collect calls, and the finally block puts
        // the current one back. Only the encryption done by collect runs while the new key is in
        // place.
        keyStorage.saveKeyFromPassword(newPassword, salt);
        try {
            EncryptedFieldsProcessor processor = new EncryptedFieldsProcessor(new LocalCipher(context));
            AdapterRegistry registry = AdapterRegistry.getInstance();
            collect(objects, processor, registry.getHostsDbAdapter(), new ChangePasswordConverters.HostConverter());
            collect(objects, processor, registry.getGroupDbAdapter(), new ChangePasswordConverters.GroupConverter());
            collect(objects, processor, registry.getTagDbAdapter(), new ChangePasswordConverters.TagConverter());
            collect(objects, processor, registry.getSnippetDbAdapter(), new ChangePasswordConverters.SnippetConverter());
            collect(objects, processor, registry.getPortKnockingDbAdapter(), new ChangePasswordConverters.PortKnockingConverter());
            collect(objects, processor, registry.getPfRulesDbAdapter(), new ChangePasswordConverters.RuleConverter());
            collect(objects, processor, registry.getProxyDbAdapter(), new ChangePasswordConverters.ProxyConverter());
            collect(objects, processor, registry.getKnownHostsDbAdapter(), new ChangePasswordConverters.KnownHostConverter());
            // Identities and SSH keys are re-encrypted and sent only when identity sync is on.
            // Otherwise they are left out of the request.
            if (SyncServiceHelper.isIdentitySynced()) {
                collect(objects, processor, registry.getIdentityDbAdapter(), new ChangePasswordConverters.IdentityConverter());
                collect(objects, processor, registry.getSshKeyDbAdapter(), new ChangePasswordConverters.SshKeyConverter());
            }
        } finally {
            // When the stored API key has no salt, nothing is put back and the new password's key
            // stays in storage.
            if (apiKey.getSalt() != null) {
                keyStorage.saveKeyFromPassword(oldPassword, apiKey.getSalt());
            }
        }
        // Both passwords are sent as SHA-256 hex digests, together with the two new salts and the
        // encrypted objects.
        return new ChangePasswordModel(CryptoUtils.sha256Hex(newPassword), CryptoUtils.sha256Hex(oldPassword),
                objects, salt, hmacSalt);
    }

    private static <T extends com.server.auditor.ssh.client.callbacks.ContentValuesSource
            & com.server.auditor.ssh.client.callbacks.Synchronizable, A> void collect(
            List<Object> objects, EncryptedFieldsProcessor processor, DbAdapterAbstract<T> adapter,
            ApiAdapterAbstract.ConverterToApi<T, A> converter) {
        // Only items not marked deleted are taken. An item that the converter maps to null is
        // skipped, and every other item is added with its fields encrypted.
        for (T item : adapter.getItemListWhichNotDeleted()) {
            A apiModel = converter.toApiModel(item);
            if (apiModel != null) {
                objects.add(processor.encryptFields(apiModel, Object.class));
            }
        }
    }

    private void sendRequest(ApiKey apiKey, ChangePasswordModel request, String newPassword) {
        // The receiver's handler uses the main looper, so onChangePasswordResult can show toasts
        // and finish the activity.
        ResultReceiver receiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                onChangePasswordResult(resultCode, resultData, apiKey, newPassword);
            }
        };
        Intent intent = new Intent(this, SyncIntentService.class);
        intent.setAction(ACTION_CHANGE_PASSWORD);
        intent.putExtra("bundle_result_receiver", receiver);
        intent.putExtra("bundle_api_key", apiKey);
        // The request travels as a Gson JSON string, while the API key and receiver go as
        // parcelable extras.
        intent.putExtra("bundle_change_password_object", new Gson().toJson(request));
        startService(intent);
    }

    private void onChangePasswordResult(int resultCode, Bundle resultData, ApiKey oldApiKey, String newPassword) {
        // Success needs a 2xx code and a parcelable API key under "bundle_api_key" in the result.
        // A 200 without that key counts as failure, and so does a 401 with it.
        boolean success = resultCode >= 200 && resultCode < 300 && resultData != null
                && resultData.getParcelable("bundle_api_key") != null;
        if (!success) {
            dismissProgress();
            Toast.makeText(this, "The password was not changed", Toast.LENGTH_LONG).show();
            return;
        }
        // The reply bundle, the current username and the new password are passed on. The progress
        // dialog is closed and the screen finishes only in the completion callback.
        AdapterRegistry.getInstance().getSyncServiceHelper().generateKeys(() -> {
            dismissProgress();
            Toast.makeText(this, "The password has been changed", Toast.LENGTH_LONG).show();
            finish();
        }, resultData, oldApiKey.getUsername(), newPassword);
    }

    /**
     * Safe to call more than once. The field is cleared, so later calls do nothing.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Closes the dialog so it is not left attached to a destroyed activity when a request is
        // still pending.
        dismissProgress();
        super.onDestroy();
    }
}

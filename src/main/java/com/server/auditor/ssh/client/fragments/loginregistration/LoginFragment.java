/*
 * Runs the email and password login screen on top of BaseLoginFragment. validateInput checks the
 * fields, builds a Credential and starts the login; the outcome comes back through onActionResult
 * under an action name. On success it records analytics, posts ResetHeaderEvent, generates keys
 * and then finishes the activity with result 1. On failure, handleLoginError reads the JSON error
 * body: status 487 leads into two-factor verification, which stores the token and sends the login
 * again, while other statuses show a lock dialog or a wrong-password error. The fragment also
 * offers a reset-password dialog and, below Android O, asks Google Smart Lock for a saved
 * credential on every onStart.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.IntentSender;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.common.api.Status;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.userprofile.user2fa.TwoFactorController;
import com.server.auditor.ssh.client.onboarding.TrialLoginActivity;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.synchronization.ResetHeaderEvent;
import com.server.auditor.ssh.client.synchronization.api.models.user.errormodels.UserLoginErrorModel;
import com.server.auditor.ssh.client.utils.CommonUtils;
import com.server.auditor.ssh.client.utils.EmailValidator;
import com.server.auditor.ssh.client.utils.EventBusProvider;
import com.server.auditor.ssh.client.utils.analytics.AnalyticsTracker;
import com.server.auditor.ssh.client.utils.dialogs.AlertDialogFactory;
import com.server.auditor.ssh.client.widget.validation.EditTextValidator;

import java.net.HttpURLConnection;

public class LoginFragment extends BaseLoginFragment {

    private TwoFactorController twoFactorPresenter;

    /**
     * A body that Gson cannot parse is only printed, so the user then sees no error, and the
     * progress dialog is closed by the caller.
     */
    private void handleLoginError(int responseCode, String responseBody) {

        try {
            UserLoginErrorModel errorModel = new Gson().fromJson(responseBody, UserLoginErrorModel.class);

            if (responseCode == 487) {
                if (errorModel.isAuthiCodeRequired()) {
                    // The verify callback turns progress on, stores the token in userAuthModel and
                    // sends the login again; the new result comes back to onActionResult, which
                    // turns progress off.
                    twoFactorPresenter.startVerify(token -> {
                        twoFactorPresenter.setProgress(true);
                        userAuthModel.setAuthyToken(token);
                        // login again
                        syncServiceHelper.startExperimentalLogin(userAuthModel);
                    });
                } else {
                    // A 487 that does not require a code but carries a code error means the
                    // entered code was rejected, so the error is shown in the two-factor UI.
                    if (errorModel.isAuthyCode()) {
                        twoFactorPresenter.setError(errorModel.getAuthyError());
                    }
                }
            } else {
                // For any status other than 487, a blocked account gets a dialog and every other
                // error is treated as a wrong login or password.
                if (errorModel.isAuthBlocked()) {
                    // handle user auth is blocked error
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                    AlertDialogFactory alertDialogFactory = new AlertDialogFactory(dialogBuilder);

                    DialogInterface.OnClickListener onClickListener = (dialog, which) -> {
                        dialog.cancel();
                        dialog.dismiss();
                    };

                    alertDialogFactory.temporarilyLockedDialog()
                            .setPositiveButton(R.string.ok, onClickListener).show();

                } else { // wrong login or pass

                    setLoginErrorFromResource(R.string.error_wrong_login_password);
                    // The underline is shown again so that the error set on the password field
                    // below is visible.
                    passwordField.setHideUnderline(false);

                    passwordField.setError(getString(R.string.error_wrong_login_password));

                }
            }
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }


    }

    private void resolveCredentialStatus(Status status) {
        if (status.hasResolution()) {
            try {
                // Request code 2 tags the picker started for the saved credential; if the intent
                // cannot be sent, the failure is only logged.
                status.startResolutionForResult(getActivity(), 2);
            } catch (IntentSender.SendIntentException e) {
                timber.log.Timber.e(e, "STATUS: Failed to send resolution.");
            }
        }
    }

    /**
     * The network check runs first, so an offline user sees a toast and no field validation error.
     */
    private boolean checkEmailAndInternet(MaterialEditText field) {
        if (!CommonUtils.isNetworkAvailable(getActivity())) {
            showToast(R.string.toast_internet_available);
            return false;
        }
        return isEmailValid(field);
    }

    public static LoginFragment newInstanceWithEmail(String email) {
        // Adds to the Bundle that newInstance already set; initViews reads both keys.
        LoginFragment fragment = newInstance();
        Bundle args = fragment.getArguments();
        args.putBoolean("is_already_have_account", true);
        args.putString("already_entered_email", email);
        fragment.setArguments(args);

        return fragment;
    }

    private void proceedAfterLogin(Bundle data) {
        twoFactorPresenter.dismiss();
        // Two-factor UI is closed first; the activity is finished only after key generation calls
        // back.
        generateKeysAndLogin(() -> {
            onLoginComplete();
        }, data);
    }

    private boolean isEmailValid(final MaterialEditText loginField) {
        final EditTextValidator emailValidator = new EditTextValidator(loginField);
        // Example: "a@b" with a bad format or "" fails, and the field shows the incorrect-format
        // error.
        return emailValidator.validate(R.string.error_incorrect_format, (value) -> !TextUtils.isEmpty(value) && EmailValidator.isValidEmail(value));
    }

    private void setupForgotPassword(View view) {
        Button forgotPasswordButton = (Button) view.findViewById(R.id.buttonForgotPassword);
        forgotPasswordButton.setVisibility(View.VISIBLE);
        forgotPasswordButton.setOnClickListener(v -> {
            // Pre-fills the dialog with whatever is typed in the login field, even if it is empty
            // or invalid.
            String email = loginField.getText().toString();
            showResetPasswordDialog(email);
        });
    }

    public static LoginFragment newInstance() {
        Bundle args = new Bundle();

        final LoginFragment fragment = new LoginFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void showResetPasswordDialog(String email) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LinearLayout alertDialogLayout = (LinearLayout) View.inflate(getActivity(), R.layout.edit_text_dialog, null);
        final MaterialEditText dialogEmailField = (MaterialEditText) alertDialogLayout.findViewById(R.id.editTextDialog);

        dialogEmailField.setText(email);
        dialogEmailField.setHint(R.string.email_hint);

        AlertDialog resetPasswordDialog = builder.setTitle(R.string.reset_password_dialog_title)
                .setMessage(R.string.reset_password_dialog_message)
                .setView(alertDialogLayout)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null)
                .create();

        resetPasswordDialog.show();
        // The listener is replaced after show(), because getButton returns the button only once
        // the dialog is shown. It also keeps the dialog open when the email check fails, where the
        // default button handler would close it.
        resetPasswordDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (checkEmailAndInternet(dialogEmailField)) {
                resetPassword(dialogEmailField.getText().toString().trim());
                resetPasswordDialog.dismiss();
            }
        });
    }

    private void resetPassword(String email) {
        // The progress dialog is shown only once; onActionResult dismisses it when the reset
        // result arrives.
        if (!progressDialog.isShowing()) {
            progressDialog.show(getContext());
        }
        syncServiceHelper.resetPassword(email);
    }

    private boolean validateFields() {
        // Both validators always run, so both fields can show their errors at once.
        boolean isLoginValid = loginValidator.validate(R.string.error_incorrect_format, value
                -> !TextUtils.isEmpty(value) &&
                EmailValidator.isValidEmail(value));
        boolean isPassValid = passwordValidator.validate(R.string.required_field, value -> !TextUtils.isEmpty(value));

        return isLoginValid && isPassValid;
    }

    private void onLoginComplete() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        SessionManager.getInstance().onUserLoggedIn();
        if (getActivity() != null) {
            // Result code 1 tells the calling activity that the login succeeded.
            getActivity().setResult(1);
            getActivity().finish();
        }
    }

    @Override
    protected void initViews(View view) {
        super.initViews(view);

        // Set only by newInstanceWithEmail; plain newInstance leaves the default false.
        if (getArguments().getBoolean("is_already_have_account", false)) {
            view.findViewById(R.id.alreadyHaveAnAccountView).setVisibility(View.VISIBLE);
            loginField.setText(getArguments().getString("already_entered_email", ""));
        }

        setupForgotPassword(view);
        view.findViewById(R.id.login_button).setOnClickListener(v -> validateInput());

        // A trial account just made (RegistrationFragment): sign in with its e-mail and password
        String trialLogin = getActivity().getIntent().getStringExtra(TrialLoginActivity.extraName);
        if (trialLogin != null) {
            loginField.setText(trialLogin);
            passwordField.setText(getActivity().getIntent().getStringExtra(TrialLoginActivity.extraPassword));
            // Submits at once, so a trial sign-in needs no tap from the user.
            validateInput();
        }
    }

    @Override
    protected void onActionResult(String action, int resultCode, Bundle data) {
        switch (action) {
            case "action_login":
                // Progress is cleared for any result, including two-factor failures.
                twoFactorPresenter.setProgress(false);
                if (resultCode == HttpURLConnection.HTTP_OK || resultCode == HttpURLConnection.HTTP_CREATED) {
                    AnalyticsTracker.getInstance().setUserId(login);
                    AnalyticsTracker.getInstance().setStringProperty("Source", AnalyticsTracker.getInstance().getSource());
                    AnalyticsTracker.getInstance().setStringProperty("Email", login);
                    AnalyticsTracker.getInstance().logEventWithPlan("User Login");
                    EventBusProvider.getEventBus().post(new ResetHeaderEvent());
                    proceedAfterLogin(data);
                } else {
                    // The server's error JSON arrives in the result bundle under
                    // "bundle_error_body".
                    handleLoginError(resultCode, data.getString("bundle_error_body"));
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }

                break;
            case "action_reset_password":
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Only 201 confirms the reset with a toast; any other code just closes the
                // progress dialog.
                if (resultCode == HttpURLConnection.HTTP_CREATED) {
                    showToast(R.string.toast_password_reset_instructions);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected boolean validateInput() {
        if (super.validateInput()) {
            if (validateFields()) {
                buildCredentialAndLogin();
            }
        }

        // Always returns false, whether or not the login was started.
        return false;
    }

    public void buildCredentialAndLogin() {
        // The credential pairs the login field value with the typed password and is kept for later
        // use by the base class.
        credential = new Credential.Builder(login).setPassword(passwordField.getText().toString()).build();
        if (!progressDialog.isShowing()) {
            progressDialog.show(getContext());
        }

        startLogin();
    }

    void requestCredentialHint() {
        // On Android O and above no request is made and the API client is not disconnected here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            CredentialRequest credentialRequest = new CredentialRequest.Builder().setPasswordLoginSupported(true).build();

            com.google.android.gms.auth.api.Auth.CredentialsApi.request(googleApiClient,
                    credentialRequest).setResultCallback(result -> {
                        Status status = result.getStatus();
                        if (status.isSuccess()) {
                            // A saved credential was retrieved
                            fillCredentials(result.getCredential());
                        } else {
                            // 6: a resolution is required to pick a saved credential
                            if (status.getStatusCode() == 6) {
                                resolveCredentialStatus(status);
                            }
                        }
                        // Disconnects after every result, successful or not.
                        disconnectGoogleApiClient();
                    });
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so that it exists before any login result reaches onActionResult or
        // handleLoginError.
        twoFactorPresenter = new TwoFactorController(getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on each start, so the saved-credential request repeats whenever the fragment
        // becomes visible again.
        requestCredentialHint();
    }
}

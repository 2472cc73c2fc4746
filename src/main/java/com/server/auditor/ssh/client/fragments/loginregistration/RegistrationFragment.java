/*
 * Registration screen built on the base login fragment. Create account runs validateInput, which
 * shows progress, checks the email format and a non-empty password, then asks the server whether
 * the email is free. Each reply arrives in onActionResult and moves the flow on: a free email
 * leads to registration (trial or normal, chosen by the fragment argument), a normal 201 leads to
 * startLogin, and a successful login generates keys and finishes the activity with result 1. A
 * successful trial registration instead finishes with result 2 and the credentials in the intent.
 * A ViewModel scores the password with zxcvbn on a background thread and drives the strength bar.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Transformations;
import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.nulabinc.zxcvbn.Zxcvbn;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.billing.BillingConstants;
import com.server.auditor.ssh.client.onboarding.TrialLoginActivity;
import com.server.auditor.ssh.client.synchronization.api.models.SASettings;
import com.server.auditor.ssh.client.synchronization.api.models.user.User;
import com.server.auditor.ssh.client.utils.EventBusProvider;
import com.server.auditor.ssh.client.utils.EmailValidator;
import com.server.auditor.ssh.client.utils.analytics.AnalyticsTracker;
import com.server.auditor.ssh.client.widget.PasswordStrengthBar;

public class RegistrationFragment extends BaseLoginFragment {
    /**
     * Argument key read by performRegistration to choose the trial endpoint; a missing arguments
     * bundle counts as false.
     */
    private static final String IS_TRIAL_KEY = "is_trial";

    /**
     * Hidden in initViews, but its checked state is still written to the sync-identities
     * preference and sent to analytics.
     */
    private CheckBox syncKeyPasswordCheckBox;

    public static RegistrationFragment newInstance(boolean isTrial) {
        Bundle arguments = new Bundle();
        RegistrationFragment fragment = new RegistrationFragment();
        arguments.putBoolean(IS_TRIAL_KEY, isTrial);
        fragment.setArguments(arguments);
        return fragment;
    }

    private void onLoginSuccess(Bundle bundle) {
        // The callback runs after key generation. It closes the progress dialog in every case, but
        // only pushes the initial settings and finishes with result 1 while the fragment is
        // visible.
        generateKeysAndLogin(() -> {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (isVisible()) {
                SASettings hotKeySettings = new SASettings(getActivity());
                syncServiceHelper.putSettingsFirstly(hotKeySettings);

                getActivity().setResult(1, getActivity().getIntent());
                getActivity().finish();
            }
        }, bundle);
    }

    private void showRegistrationError(Bundle bundle) {
        // Uses the server's message when the bundle carries one, and otherwise the generic
        // incorrect-format text.
        String message = bundle.getString(
                "bundle_result_message", getString(R.string.error_incorrect_format));

        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        setLoginError(message);
    }

    private void setupAlreadyHaveAccountButton(View rootView) {
        Button alreadyHaveAnAccount = rootView.findViewById(R.id.alreadyHaveAnAccount);

        View buttonsLayout = rootView.findViewById(R.id.alreadyHaveAnAccountLayout);
        buttonsLayout.setVisibility(View.VISIBLE);

        alreadyHaveAnAccount.setOnClickListener(v -> {
            // finish() below runs first; the posted runnable starts LoginActivity on the next
            // main-loop pass. FLAG_ACTIVITY_FORWARD_RESULT passes the result the login screen sets
            // back to whoever started this activity.
            new Handler().post(() -> {
                Intent intent = new Intent(getContext(), LoginActivity.class);
                intent.setAction("sa_action_login");
                intent.putExtra("is_need_update_subscription", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                startActivity(intent);
            });

            getActivity().finish();
        });
    }

    private void setupCreateAccountButton(View view) {
        // Reuses the shared login button from the layout, relabelled, so a tap runs the same
        // validation as the keyboard Done action.
        Button createAccountButton = view.findViewById(R.id.login_button);
        createAccountButton.setText(R.string.create_account);
        createAccountButton.setOnClickListener(v -> validateInput());
    }

    private void setupPasswordStrengthBar(View view) {
        PasswordStrengthBar passwordStrengthBar = view.findViewById(R.id.password_strength_bar);
        passwordStrengthBar.setVisibility(View.VISIBLE);

        // The observer is tied to the fragment's lifecycle. Each edit below updates the ViewModel,
        // and the bar then shows the latest posted score.
        passwordStrengthViewModel.getStrengthScore().observe(this, (score) -> {
            if (score != null) {
                passwordStrengthBar.setStrength(score);
            }
        });

        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Do nothing
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Do nothing
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String passwordString = editable.toString();
                passwordStrengthViewModel.setPassword(passwordString);
            }
        });
    }

    private void setupEditorActionListener() {
        // Runs after validateInput has shown the progress dialog. Each failure branch closes that
        // dialog and marks one field. On success the preference is saved and a username check
        // starts, whose reply arrives as action_check_username.
        if (!EmailValidator.isValidEmail(login)) {
            progressDialog.dismiss();
            setLoginErrorFromResource(R.string.error_incorrect_format);
        } else if (TextUtils.isEmpty(password)) {
            progressDialog.dismiss();
            passwordField.setError(getString(R.string.error_empty_password));
        } else {
            preferences.edit()
                    .putBoolean(getString(R.string.settings_key_sync_identities),
                            syncKeyPasswordCheckBox.isChecked())
                    .apply();

            AdapterRegistry.getInstance().getSyncServiceHelper().checkUserName(login);
            AnalyticsTracker.getInstance().logSyncKeyPasswords(syncKeyPasswordCheckBox.isChecked());
        }
    }

    private void performRegistration() {
        // The purchase token and SKU stored in preferences go into the User. The SKU defaults to
        // the annual SKU, and the token defaults to an empty string when no purchase was saved.
        String purchaseToken = preferences.getString("sa_pro_purchase_tooken", "");
        String subscriptionSku = preferences.getString("sa_pro_subscription_sku", BillingConstants.annualSku);
        String packageName = getActivity().getPackageName();
        // The hashed password is passed twice, once in each password slot of the User constructor.
        User user = new User(login, encryptedPassword, encryptedPassword, getBillingPlatform(),
                purchaseToken, subscriptionSku, "", packageName);

        Bundle arguments = getArguments();
        boolean isTrialCreating = arguments != null && arguments.getBoolean(IS_TRIAL_KEY, false);
        if (isTrialCreating) {
            AdapterRegistry.getInstance().getSyncServiceHelper().registrationForTrial(user);
        } else {
            AdapterRegistry.getInstance().getSyncServiceHelper().registration(user);
        }
    }

    /**
     * Marks both fields with the same wrong-login-password text and closes the progress dialog.
     */
    private void handleWrongLoginPassword() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        setLoginErrorFromResource(R.string.error_wrong_login_password);
        passwordField.setHideUnderline(false);
        passwordField.setError(getString(R.string.error_wrong_login_password));
    }

    @Override
    protected void initViews(View view) {
        // Must come first, because it binds passwordField, which the code below and
        // setupPasswordStrengthBar use.
        super.initViews(view);

        syncKeyPasswordCheckBox = view.findViewById(R.id.checkBoxSyncSshKeyPassword);
        syncKeyPasswordCheckBox.setVisibility(View.GONE);
        view.findViewById(R.id.buttonForgotPassword).setVisibility(View.GONE);

        passwordField.setFloatingLabelText(getString(R.string.set_password_hint));

        setupPasswordStrengthBar(view);
        setupAlreadyHaveAccountButton(view);
        setupCreateAccountButton(view);
    }

    @Override
    protected void onActionResult(String action, int result, Bundle bundle) {
        // The Google client is disconnected on every result, before the action is even checked.
        disconnectGoogleApiClient();

        switch (action) {
            case "action_login":
                // Login accepts 200 or 201 as success; any other code is treated as a wrong login
                // or password.
                if (result == 200 || result == 201) {
                    onLoginSuccess(bundle);
                } else {
                    handleWrongLoginPassword();
                }
                break;

            case "action_registration_for_trial":
                // Only 201 counts as success here. The login and plain password go back in the
                // activity's own intent with result code 2, and the trial is marked started before
                // the activity finishes.
                if (result == 201) {
                    AnalyticsTracker.getInstance().setUserId(login);
                    AnalyticsTracker.getInstance().setStringProperty("Email", login);
                    AnalyticsTracker.getInstance().markTrialUsed();
                    AnalyticsTracker.getInstance().setStringProperty("Source", AnalyticsTracker.getInstance().getSource());
                    AnalyticsTracker.getInstance().logEventWithPlan("Trial Started");

                    Intent intent = getActivity().getIntent();
                    intent.putExtra(TrialLoginActivity.extraName, login);
                    intent.putExtra(TrialLoginActivity.extraPassword, password);

                    getActivity().setResult(2, intent);
                    AppSettings.getInstance().markTrialStarted();

                    getActivity().finish();
                } else {
                    showRegistrationError(bundle);
                }
                break;

            case "action_registration":
                if (result == 201) {
                    // The stored purchase token and SKU are removed only after a successful normal
                    // registration, so a failed attempt keeps them for a retry. startLogin then
                    // sends the same credentials, and its reply arrives as action_login.
                    preferences.edit()
                            .remove("sa_pro_purchase_tooken")
                            .apply();
                    preferences.edit()
                            .remove("sa_pro_subscription_sku")
                            .apply();

                    startLogin();
                } else {
                    showRegistrationError(bundle);
                }
                break;

            case "action_check_username":
                if (result == 200) {
                    // A 200 reply with bundle_result true means the email is free; false means it
                    // is taken. A missing flag counts as taken.
                    if (bundle.getBoolean("bundle_result", false)) {
                        performRegistration();
                    } else {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        setLoginErrorFromResource(R.string.this_email_already_used);
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle);
                        builder.setTitle(R.string.existing_account);
                        builder.setMessage(R.string.existing_account_dialog_text);
                        // OK posts the login field's current text as an EmailHolder on the event
                        // bus; Cancel only closes the dialog.
                        builder.setPositiveButton(getResources().getText(R.string.ok), (dialog, which) -> EventBusProvider.getEventBus().post(new EmailHolder(loginField.getText().toString())));
                        builder.setNegativeButton(getResources().getText(R.string.cancel).toString().toUpperCase(), (dialog, which) -> dialog.cancel());
                        AlertDialog alertDialog = builder.create();
                        // Dialog buttons exist only once the dialog is shown, so they are
                        // recoloured in the show listener instead of right after create().
                        alertDialog.setOnShowListener(dialog -> {
                            Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                            positiveButton.setTextColor(getResources().getColor(R.color.accent));

                            Button negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                            negativeButton.setTextColor(getResources().getColor(R.color.black_alpha_54));
                        });
                        alertDialog.show();
                    }
                } else {
                    String message = bundle.getString(
                            "bundle_result_message", getString(R.string.error_incorrect_format));

                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    setLoginError(message);
                }
                break;
        }
    }

    @Override
    protected boolean validateInput() {
        // The base method checks the network and captures the fields. The dialog is shown only if
        // it is not already up, so repeated taps do not stack it.
        boolean isInputValid = super.validateInput();
        if (isInputValid) {
            if (!progressDialog.isShowing()) {
                progressDialog.show(getContext());
            }

            setupEditorActionListener();
        }
        return true;
    }

    // Password strength viewmodel & related classes

    private PasswordStrengthStatusViewModel passwordStrengthViewModel;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        passwordStrengthViewModel = ViewModelProviders.of(this).get(
                PasswordStrengthStatusViewModel.class);
    }

    /**
     * Public, static and with a no-argument constructor, as the default ViewModel factory needs in
     * order to create it.
     */
    public static class PasswordStrengthStatusViewModel extends ViewModel {
        private MutableLiveData<String> passwordInput;
        private final LiveData<Integer> strengthScore;

        public PasswordStrengthStatusViewModel() {
            passwordInput = new MutableLiveData<>();
            // switchMap builds a fresh LiveData for each password and stops observing the previous
            // one. A score posted late by an older thread is therefore dropped rather than shown.
            strengthScore = Transformations.switchMap(passwordInput, (password) -> {
                MutableLiveData<Integer> score = new MutableLiveData<>();
                // The score is computed off the main thread and posted back
                Runnable scoreCalculator = () -> {
                    Zxcvbn zxcvbn = new Zxcvbn();
                    // zxcvbn returns a score from 0 (weakest) to 4 (strongest). postValue is used
                    // because this code runs on a worker thread.
                    int strength = zxcvbn.measure(password).getScore();
                    score.postValue(strength);
                };
                new Thread(scoreCalculator).start();
                return score;
            });

            // Seeds an empty password so the bar gets the empty-input score as soon as it is first
            // observed.
            passwordInput.setValue("");
        }

        public void setPassword(String password) {
            passwordInput.setValue(password);
        }

        public LiveData<Integer> getStrengthScore() {
            return strengthScore;
        }
    }

}

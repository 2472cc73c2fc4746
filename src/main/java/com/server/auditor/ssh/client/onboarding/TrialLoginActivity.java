/*
 * Opens LoginActivity with the trial registration action as soon as it is first created. When that
 * registration reports RESULT_TRIAL_REGISTERED, it copies the returned name and password into its
 * own RESULT_OK result. It then opens LoginActivity again with the login action and the same
 * extras. It finishes once any registration result arrives.
 */
package com.server.auditor.ssh.client.onboarding;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.server.auditor.ssh.client.fragments.loginregistration.LoginActivity;

/**
 * Starts the free trial: opens the registration for a trial account, signs in to the new account and
 * hands its e-mail and password back to the caller.
 */
public class TrialLoginActivity extends AppCompatActivity {

    public static final String extraName = "trial_login_name";
    public static final String extraPassword = "trial_login_password";

    /**
     * A distinct code from RESULT_OK (-1), RESULT_CANCELED (0) and RESULT_FIRST_USER (1), so
     * LoginActivity can signal a finished trial registration.
     */
    private static final int REQUEST_TRIAL_REGISTRATION = 1;
    private static final int RESULT_TRIAL_REGISTERED = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The check means that recreating this activity, for example after rotation, does not
        // start a second registration.
        if (savedInstanceState == null) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.setAction("sa_action_registration_for_trial");
            startActivityForResult(intent, REQUEST_TRIAL_REGISTRATION);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_TRIAL_REGISTRATION) {
            return;
        }
        // The name and password are read from LoginActivity's result under this class's own extra
        // keys. Any other result code, or a missing intent, cancels.
        if (resultCode == RESULT_TRIAL_REGISTERED && data != null) {
            Intent result = new Intent();
            result.putExtra(extraName, data.getStringExtra(extraName));
            result.putExtra(extraPassword, data.getStringExtra(extraPassword));
            setResult(RESULT_OK, result);
            // The login screen receives the same extras as the caller's result.
            startActivity(new Intent(this, LoginActivity.class).setAction("sa_action_login").putExtras(result));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}

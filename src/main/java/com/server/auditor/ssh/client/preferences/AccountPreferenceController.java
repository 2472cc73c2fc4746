/*
 * Drives the account section of the settings screen from the login state held by AppSettings. init
 * retitles the login entry, turns the logout entry into either a logout or a restore-subscription
 * action, and shows or builds the create-account entry. onPreferenceClick then routes each tap to
 * one of several places: LoginActivity with a specific action and request code, the profile
 * screen, a logout confirmation, or a subscription restore using the billing purchase token. The
 * click paths cast context to SshNavigationDrawerActivity, so the controller must be built with
 * that activity as its context.
 */
package com.server.auditor.ssh.client.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.billing.BillingConstants;
import com.server.auditor.ssh.client.billing.BillingProviderFactory;
import com.server.auditor.ssh.client.fragments.loginregistration.LoginActivity;
import com.server.auditor.ssh.client.fragments.userprofile.UserProfileActivity;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.settings.PreferenceController;
import com.server.auditor.ssh.client.utils.dialogs.AlertDialogFactory;

public class AccountPreferenceController extends PreferenceController implements Preference.OnPreferenceClickListener {
    private Preference loginPreference;
    private Preference createAccountPreference;
    private Preference logoutPreference;
    /**
     * Used only by the logout confirmation, to pop the back stack immediately after logout starts.
     */
    private FragmentManager fragmentManager;

    public AccountPreferenceController(Context context, FragmentManager fragmentManager, PreferenceCategory category) {
        super(context, category);
        this.fragmentManager = fragmentManager;
    }

    /**
     * The title is the username when logged in with a user object, a fixed placeholder title when
     * logged in but the user is null, and the login title otherwise.
     */
    private void setupLoginPreference() {
        loginPreference = findPreference(R.string.settings_key_login);
        if (AppSettings.getInstance().isLoggedIn()) {
            if (AppSettings.getInstance().getUser() != null) {
                loginPreference.setTitle(AppSettings.getInstance().getUser().getUsername());
            } else {
                loginPreference.setTitle(R.string.settings_null_apikey_title);
            }
        } else {
            loginPreference.setTitle(context.getString(R.string.settings_login_title));
        }
        loginPreference.setOnPreferenceClickListener(this);
    }

    /**
     * The same entry serves two actions: logging out when logged in, and restoring a subscription
     * when not. onPreferenceClick makes the same split.
     */
    private void setupLogoutPreference() {
        logoutPreference = findPreference(R.string.settings_key_logout);
        if (AppSettings.getInstance().isLoggedIn()) {
            logoutPreference.setTitle(context.getString(R.string.settings_logout_title));
        } else {
            logoutPreference.setTitle(context.getString(R.string.restore_subscription));
        }
        logoutPreference.setOnPreferenceClickListener(this);
    }

    /**
     * Runs after setupLogoutPreference because, when the create-account entry is missing, it
     * removes and replaces logoutPreference. The rebuilt pair is appended create-account first and
     * logout second, so logout stays below it. The rebuilt logout entry takes its title from the
     * same login check as setupLogoutPreference.
     */
    private void setupCreateAccountPreference() {
        createAccountPreference = findPreference(R.string.settings_key_create_account);
        if (AppSettings.getInstance().isLoggedIn()) {
            if (createAccountPreference != null) {
                category.removePreference(createAccountPreference);
            }
        } else {
            if (createAccountPreference != null) {
                category.addPreference(createAccountPreference);
                createAccountPreference.setOnPreferenceClickListener(this);
            } else {
                category.removePreference(logoutPreference);

                createAccountPreference = new Preference(context);
                createAccountPreference.setKey(context.getString(R.string.settings_key_create_account));
                createAccountPreference.setTitle(context.getString(R.string.settings_create_account_title));
                createAccountPreference.setOnPreferenceClickListener(this);
                category.addPreference(createAccountPreference);

                logoutPreference = new Preference(context);
                logoutPreference.setKey(context.getString(R.string.settings_key_logout));
                if (AppSettings.getInstance().isLoggedIn()) {
                    logoutPreference.setTitle(context.getString(R.string.settings_logout_title));
                } else {
                    logoutPreference.setTitle(context.getString(R.string.restore_subscription));
                }
                logoutPreference.setOnPreferenceClickListener(this);
                category.addPreference(logoutPreference);
            }
        }
    }

    @Override
    protected void init() {
        setupLoginPreference();
        setupLogoutPreference();
        setupCreateAccountPreference();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // When logged in, this opens the profile. When logged out, it starts LoginActivity for a
        // result with the login action and request code 4, the same code the restore path below
        // uses.
        if (preference == loginPreference) {
            if (AppSettings.getInstance().isLoggedIn()) {
                Intent intent = new Intent(preference.getContext(), UserProfileActivity.class);
                preference.getContext().startActivity(intent);
            } else {
                Intent loginActivityIntent = new Intent(context, LoginActivity.class);
                loginActivityIntent.setAction("sa_action_login");
                ((SshNavigationDrawerActivity)context).startActivityForResult(loginActivityIntent, 4);
            }
        }

        // Registration for a trial is offered only while logged out; the result comes back to the
        // drawer activity under request code 3.
        if (preference == createAccountPreference && !AppSettings.getInstance().isLoggedIn()) {
            Intent loginActivityIntent = new Intent(context, LoginActivity.class);
            loginActivityIntent.setAction("sa_action_registration_for_trial");
            ((SshNavigationDrawerActivity)context).startActivityForResult(loginActivityIntent, 3);
        }

        if (preference == logoutPreference) {
            if (AppSettings.getInstance().isLoggedIn()) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                AlertDialogFactory factory = new AlertDialogFactory(builder);
                // One callback serves both buttons. Only the positive one starts the logout
                // through the sync service helper, pops the current back-stack entry at once and
                // shows the activity's progress dialog; either button then closes the dialog.
                DialogInterface.OnClickListener callBack = (dialog, which) -> {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        AdapterRegistry.getInstance().getSyncServiceHelper().startExperimentalLogout();

                        fragmentManager.popBackStackImmediate();

                        ((SshNavigationDrawerActivity) context).showProgressDialog();
                    }
                    dialog.cancel();
                    dialog.dismiss();
                };
                factory.logoutDialog()
                        .setPositiveButton(R.string.ok, callBack)
                        .setNegativeButton(R.string.cancel, callBack)
                        .create().show();
            } else {
                SshNavigationDrawerActivity activity = (SshNavigationDrawerActivity) context;
                // Restore path: a non-empty purchase token from the billing provider is saved,
                // with the annual SKU, into the default shared preferences before LoginActivity
                // starts re-registration, so those values are in place when it runs. With no token
                // the user only sees a snackbar, and only if the content frame view exists.
                String token = BillingProviderFactory.create(activity).getPurchaseToken();
                if (!TextUtils.isEmpty(token)) {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
                    sharedPreferences.edit().putString("sa_pro_purchase_tooken", token).apply();
                    sharedPreferences.edit().putString("sa_pro_subscription_sku", BillingConstants.annualSku).apply();

                    Intent intent = new Intent(activity, LoginActivity.class);
                    intent.setAction("sa_action_re-registration");
                    activity.startActivityForResult(intent, 4);
                } else {
                    View snackBarTarget = activity.findViewById(R.id.content_frame);
                    if (snackBarTarget != null) {
                        Snackbar.make(snackBarTarget, R.string.no_subscription_found_snackbar, Snackbar.LENGTH_SHORT).show();
                    }
                }
            }
        }
        // Returning false leaves the click unconsumed for the framework.
        return false;
    }
}

/*
 * Runs the login and registration screen, choosing what to show from the launching intent's action
 * and a purchase token and subscription SKU read from shared preferences. setupActionBar and
 * setupFragment use the same branching, so the toolbar title always matches the fragment placed in
 * the container. The exception is a logged-in user who has both stored values and did not request
 * login: the subscription update is handed to the sync service helper and the activity finishes
 * without showing a fragment. The activity is on the event bus from onCreate to onDestroy, so a
 * registration-failure event can swap in the login fragment with the cached email.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.SshBaseFragmentActivity;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.utils.EventBusProvider;
import com.server.auditor.ssh.client.utils.StatusBarHelper;

import org.greenrobot.eventbus.Subscribe;

public class LoginActivity extends SshBaseFragmentActivity {

    /**
     * Created by setupFragment; onActivityResult forwards results to this instance, not to a login
     * fragment pushed later by onRegistrationFaild.
     */
    private BaseLoginFragment fragment;
    private ActionBar actionBar;

    /**
     * Read in onCreate with an empty-string default; the subscription-update branch needs both
     * this and the SKU to be non-empty.
     */
    private String purchaseToken;
    private String subscriptionSku;
    /**
     * Stays null when there is no intent or it carries no action, which sends both setup methods
     * down the registration branches.
     */
    private String action;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setupActionBar, because the toolbar is only found once the outer layout
        // exists.
        setContentLayout(R.layout.fragment_container);
        (EventBusProvider.getEventBus()).register(this);

        Intent intent = getIntent();
        if (intent != null) {
            action = intent.getAction();
        }

        purchaseToken = AdapterRegistry.getInstance().getSharedPreferences().getString("sa_pro_purchase_tooken", "");
        subscriptionSku = AdapterRegistry.getInstance().getSharedPreferences().getString("sa_pro_subscription_sku", "");

        setupActionBar();
        applyTheme();

        // Runs last because it may call finish and return without adding any fragment.
        setupFragment();
    }

    private void applyTheme() {
        StatusBarHelper.setStatusBarStyle(this, StatusBarHelper.StatusBarStyle.DefaultDark);
    }

    @Override
    protected void setContentLayout(int layoutResId) {
        // The outer layout is set as the content view and the requested layout is inflated into
        // its content_frame, so a caller's layout always sits below this toolbar.
        setContentView(R.layout.login_flat_toolbar_scroll_activity_container);
        ViewGroup vg = (ViewGroup) findViewById(R.id.content_frame);
        View.inflate(this, layoutResId, vg);
        setupContentFrame(findViewById(R.id.rootContentView), vg);
    }

    private void setupActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }

        // Example: action "sa_action_login" gives the login title; any other action with a
        // logged-in user and both stored values gives the update-subscription title; everything
        // else gives the registration title.
        if ("sa_action_login".equals(action)) {
            actionBar.setTitle(R.string.login_screen);
        } else {
            if (AppSettings.getInstance().isLoggedIn() && !TextUtils.isEmpty(purchaseToken) && !TextUtils.isEmpty(subscriptionSku)) {
                actionBar.setTitle(R.string.update_subscription_screen);
            } else {
                actionBar.setTitle(R.string.registration_screen);
            }
        }

        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    private void setupFragment() {
        if ("sa_action_login".equals(action)) {
            fragment = LoginFragment.newInstance();

        } else {
            // In this case nothing is shown: the token and SKU go to the sync service helper and
            // the screen closes at once.
            if (AppSettings.getInstance().isLoggedIn() && !TextUtils.isEmpty(purchaseToken) && !TextUtils.isEmpty(subscriptionSku)) {
                AdapterRegistry.getInstance().getSyncServiceHelper().updateSubscription(this, purchaseToken, subscriptionSku);
                finish();
                return;
            } else if ("sa_action_registration_for_trial".equals(action)) {
                fragment = RegistrationFragment.newInstance(true);

            } else {
                fragment = RegistrationFragment.newInstance(false);
            }
        }

        if (fragment != null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, fragment)
                    .commit();
        }
    }

    @Subscribe
    public void onRegistrationFaild(EmailHolder cashedEmail) {
        // The back stack entry makes Back return to the registration fragment, but the title set
        // below is not restored when that happens.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, LoginFragment.newInstanceWithEmail(cashedEmail.getEmail()))
                .addToBackStack((String) null)
                .commit();
        actionBar.setTitle(R.string.login_screen);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        fragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the dark style set in applyTheme; unregistering stops events from reaching a
        // destroyed activity.
        StatusBarHelper.setStatusBarStyle(this, StatusBarHelper.StatusBarStyle.SemiTransparent);
        (EventBusProvider.getEventBus()).unregister(this);
    }
}

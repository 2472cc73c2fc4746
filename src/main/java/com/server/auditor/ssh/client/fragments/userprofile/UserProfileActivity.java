/*
 * Hosts the user profile screen, placing a UserInfoFragment in the container and titling the
 * toolbar from that fragment. On creation it gets two view models scoped to this activity and
 * builds a BillingManager that reports back to the activity as its callback. Billing results are
 * passed on through those view models: a finished restore publishes the manager in
 * UserProfileViewModel's live data, and a finished purchase sets the billing state to true. The
 * activity listens for restored subscriptions only between onStart and onStop, and releases the
 * manager in onDestroy.
 */
package com.server.auditor.ssh.client.fragments.userprofile;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.WindowManager;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.billing.BillingCallback;
import com.server.auditor.ssh.client.billing.BillingManager;
import com.server.auditor.ssh.client.billing.BillingStateViewModel;
import com.server.auditor.ssh.client.synchronization.SubscriptionRestoredEvent;
import com.server.auditor.ssh.client.utils.StatusBarHelper;

import org.greenrobot.eventbus.Subscribe;

public class UserProfileActivity extends AppCompatActivity
        implements BillingManager.SubscriptionRestoredListener, BillingCallback {

    private BillingManager billingManager;
    private BillingStateViewModel billingState;
    private UserProfileViewModel viewModel;

    UserInfoFragment profileFragment;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both view models come from the activity's ViewModelProvider, so they survive
        // configuration changes and fragments of this activity can get the same instances; the
        // BillingManager below is instead created anew on every onCreate.
        viewModel = ViewModelProviders.of(this).get(UserProfileViewModel.class);
        billingState = ViewModelProviders.of(this).get(BillingStateViewModel.class);

        billingManager = new BillingManager(this);
        billingManager.setCallback(this);

        setContentView(R.layout.user_profile_activity);

        // showProfileFragment must run before setupToolbar, which reads the title from the
        // profileFragment assigned here; the title comes from the new instance even though the
        // asynchronous commit has not attached it yet.
        showProfileFragment();
        setupToolbar();
        applyTheme();
        // Copies the stored "sync_in_progress" flag, false when absent, into the app-wide
        // sync-state live data, so observers see the current sync status as the screen opens.
        updateSyncState();
    }

    private void updateSyncState() {
        SharedPreferences prefs = AdapterRegistry.getInstance().getSharedPreferences();
        boolean syncInProcess = prefs.getBoolean("sync_in_progress", false);
        AppSettings.getInstance().getSyncState().setValue(syncInProcess);
    }

    private void showProfileFragment() {
        profileFragment = new UserInfoFragment();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, profileFragment)
                .commit();
    }

    private void setupToolbar() {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(profileFragment.getTitleResId());
        toolbar.setNavigationIcon(R.drawable.arrow_left_float_light);
        setSupportActionBar(toolbar);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so restored-subscription notifications reach this
        // activity only while it is started.
        billingManager.registerListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        billingManager.unregisterListener(this);
    }

    private void applyTheme() {
        StatusBarHelper.setStatusBarStyle(this, StatusBarHelper.StatusBarStyle.Default);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow acts as back; returning true reports the navigation as handled.
        onBackPressed();
        return true;
    }

    public static class UserProfileViewModel extends ViewModel {
        private MutableLiveData<BillingManager> billingLiveData = new MutableLiveData<>();

        /**
         * The value starts explicitly at null, so observers receive null until onRestoreFinished
         * publishes the manager.
         */
        public UserProfileViewModel() {
            billingLiveData.setValue(null);
        }

        public MutableLiveData<BillingManager> getBillingLiveData() {
            return billingLiveData;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results with request code 32459 and non-null data go to the billing manager; any
        // other result, or one that arrives while the manager is null, goes only to the superclass
        // handler.
        if (requestCode == 32459 && billingManager != null && data != null) {
            billingManager.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRestoreFinished() {
        viewModel.getBillingLiveData().setValue(billingManager);
    }

    @Override
    public void onPurchaseFinished() {
        // A finished purchase sets the billing state to true for everything observing
        // BillingStateViewModel.
        billingState.getBillingState().setValue(true);
    }

    @Override
    protected void onDestroy() {
        if (billingManager != null) {
            billingManager.destroy();
        }
        super.onDestroy();
    }

    @Override
    @Subscribe
    public void onSubscriptionUpdated(SubscriptionRestoredEvent event) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing FLAG_SECURE lets the screen be captured while it is in front; onPause sets the
        // flag again, so it is on only between pause and the next resume.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    // Keeps the profile contents out of the recent-apps preview while paused.
    @Override
    protected void onPause() {
        super.onPause();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    }
}

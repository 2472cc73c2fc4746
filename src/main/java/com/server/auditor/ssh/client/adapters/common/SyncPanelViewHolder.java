/*
 * Drives the navigation drawer header, choosing between a promo, a profile and a trial header
 * based on four live account flags. A flag change, an event-bus reset or an activity resume calls
 * updateHeader. It packs the trial, sync and premium flags into a three-character key and maps
 * that key to a HeaderState, and showState then toggles header visibility and fills in texts. A
 * key that matches no state leaves the header as it was. Every view field is set in the
 * constructor, so the display methods depend on construction having completed.
 */
package com.server.auditor.ssh.client.adapters.common;

import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.billing.BillingManager;
import com.server.auditor.ssh.client.fragments.loginregistration.LoginActivity;
import com.server.auditor.ssh.client.navigation.NavHeaderViewModel;
import com.server.auditor.ssh.client.navigation.TermiusPremiumFeaturesListActivity;
import com.server.auditor.ssh.client.synchronization.ResetHeaderAfterLogoutEvent;
import com.server.auditor.ssh.client.synchronization.ResetHeaderEvent;
import com.server.auditor.ssh.client.utils.DateTimeUtils;
import com.server.auditor.ssh.client.utils.EventBusProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

public class SyncPanelViewHolder implements LifecycleObserver {
    private View profileHeader;
    private View promoHeader;
    private View trialHeader;
    private View defaultHeader;
    private TextView titleView;
    private TextView subtitleView;
    private TextView syncTitleView;
    private View expiredSyncView;
    private TextView iconTextView;
    private View accountView;
    private TextView trialTitleView;
    private TextView trialSubtitleView;
    private TextView trialLearnMoreView;
    private TextView trialSyncTitleView;
    private View accountTouchView;
    private View subscriptionTouchView;
    private NavHeaderViewModel viewModel;

    /**
     * Key sets for HeaderState. The characters are trial, sync and premium in that order: '_'
     * marks an unknown flag and '-' marks sync whose subscription id differs from the validated
     * one.
     */
    private static final String[] initAuthCodes = {"1__", "11_", "1_1"};
    private static final String[] trialCodes = {"111", "110"};
    private static final String[] proCodes = {"101", "100", "1-1", "1-0"};

    /**
     * Null means the value has not arrived yet and is written as '_' in the key. syncInProgress is
     * not part of the key and only affects the sync text.
     */
    private Boolean syncEnabled = null;
    private Boolean syncInProgress = null;
    private Boolean trialActive = null;
    private Boolean premiumActive = null;
    private String lastState = "";
    private HeaderState currentState = HeaderState.start;

    public SyncPanelViewHolder(NavigationView container, final AppCompatActivity activity, View.OnClickListener accountActionListener) {

        // An observer added late is brought up to the lifecycle's current state. Because of that,
        // the ON_CREATE event-bus registration below still runs when the activity is already past
        // creation.
        activity.getLifecycle().addObserver(this);
        // INITIALIZED is the lowest state above DESTROYED, so the views are built unless the
        // activity is already destroyed. If it is destroyed, every view field stays null.
        if (activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.INITIALIZED)) {
            LayoutInflater inflater = LayoutInflater.from(container.getContext());
            profileHeader = inflater.inflate(R.layout.profile_header, null);
            promoHeader = inflater.inflate(R.layout.header_promo, null);
            trialHeader = inflater.inflate(R.layout.trial_header, null);
            // The existing header at index 0 is kept but hidden. The three inflated headers are
            // appended after it and also start hidden until a state is shown.
            defaultHeader = container.getHeaderView(0);
            container.addHeaderView(profileHeader);
            container.addHeaderView(promoHeader);
            container.addHeaderView(trialHeader);

            defaultHeader.setVisibility(View.GONE);
            promoHeader.setVisibility(View.GONE);
            profileHeader.setVisibility(View.GONE);
            trialHeader.setVisibility(View.GONE);

            profileHeader.setOnClickListener(accountActionListener);
            promoHeader.setOnClickListener((view) -> startLogin(view));

            titleView = (TextView) profileHeader.findViewById(R.id.title);
            subtitleView = (TextView) profileHeader.findViewById(R.id.subtitle);
            syncTitleView = (TextView) profileHeader.findViewById(R.id.sync_title);
            expiredSyncView = profileHeader.findViewById(R.id.view_for_expired_sync);
            iconTextView = (TextView) profileHeader.findViewById(R.id.icon_text);
            accountView = profileHeader.findViewById(R.id.header_account_view);

            trialTitleView = (TextView) trialHeader.findViewById(R.id.trial_header_title);
            trialSubtitleView = (TextView) trialHeader.findViewById(R.id.trial_header_subtitle);
            trialLearnMoreView = (TextView) trialHeader.findViewById(R.id.trial_header_learn_more);
            trialLearnMoreView.setText(
                Html.fromHtml(activity.getString(R.string.header_trial_subtitle_learn_more)));
            trialSyncTitleView = (TextView) trialHeader.findViewById(R.id.trial_header_sync_title);
            accountTouchView = trialHeader.findViewById(R.id.account_touch_view);
            subscriptionTouchView = trialHeader.findViewById(R.id.subscription_touch_view);
            accountTouchView.setOnClickListener(accountActionListener);
            subscriptionTouchView.setOnClickListener(
                (view) -> TermiusPremiumFeaturesListActivity.start(view.getContext(), false));

            // Scoped to the activity. Only its billing manager is read, and only when the
            // expired-subscription subtitle is tapped.
            viewModel = ViewModelProviders.of(activity).get(NavHeaderViewModel.class);
            // Each observer stores one flag and recomputes the header. Because the observation is
            // bound to the activity, callbacks arrive only while it is started and end when it is
            // destroyed.
            AppSettings.getInstance().getSyncInProgressData().observe(activity, (isSynchronizing) -> {
                syncInProgress = isSynchronizing;
                updateHeader();
            });
            AppSettings.getInstance().getSyncEnabledData().observe(activity, (isSyncEnabled) -> {
                syncEnabled = isSyncEnabled;
                updateHeader();
            });
            AppSettings.getInstance().getTrialActiveData().observe(activity, (isTrialActive) -> {
                trialActive = isTrialActive;
                updateHeader();
            });
            AppSettings.getInstance().getPremiumActiveData().observe(activity, (isPremiumActive) -> {
                premiumActive = isPremiumActive;
                updateHeader();
            });
        }

    }

    /**
     * Clears the three key flags, which yields the key "___" (start) and shows the promo header.
     * syncInProgress is kept. The trial texts are refreshed first so they are current if a later
     * key selects the trial header.
     */
    public void resetState() {
        trialActive = null;
        syncEnabled = null;
        premiumActive = null;

        showTrialHeader();
        updateHeader();
    }

    /**
     * Works like resetState, but premium is forced to false. This gives the key "__0"
     * (startAfterLogout), which also shows the promo header.
     */
    public void resetStateAfterLogout () {
        trialActive = null;
        syncEnabled = null;
        premiumActive = false;

        showTrialHeader();
        updateHeader();
    }

    /**
     * Example: with trial, sync and premium all true, the key is "111" (trial header) when the
     * stored validated subscription id equals the current one, and "1-1" (pro header) when they
     * differ. With trial true, sync false and premium true, the key is "101" (pro header).
     */
    private String buildStateKey() {
        String trialActiveKey = "_";
        String syncEnabledKey = "_";
        String base21ActiveKey = "_";

        if (trialActive != null) {
            trialActiveKey = trialActive ? "1" : "0";
        }
        if (syncEnabled != null) {
            syncEnabledKey = syncEnabled ? "1" : "0";
        }
        if (premiumActive != null) {
            base21ActiveKey = premiumActive ? "1" : "0";
        }

        // While the current subscription id differs from the validated one, sync is marked with "-".
        if (syncEnabledKey.equals("1") && syncEnabledKey.equals(base21ActiveKey)) {
            String newSubscriptionId = AppSettings.getInstance().getSubscriptionId();
            String validatedSubscriptionId = AdapterRegistry.getInstance().getSharedPreferences().getString("SA_SUB_VALID", "");
            if (!validatedSubscriptionId.equals(newSubscriptionId)) {
                syncEnabledKey = "-";
            }
        } else if (syncEnabledKey.equals("1") && base21ActiveKey.equals("0")) {
            String newSubscriptionId = AppSettings.getInstance().getSubscriptionId();
            String validatedSubscriptionId = AdapterRegistry.getInstance().getSharedPreferences().getString("SA_SUB_VALID", "");
            if (!validatedSubscriptionId.equals(newSubscriptionId)) {
                syncEnabledKey = "-";
            }
        }

        return trialActiveKey + syncEnabledKey + base21ActiveKey;
    }

    /**
     * An unknown key keeps whatever header is already showing. lastState is overwritten in either
     * case.
     */
    private void updateHeader() {
        String newState = buildStateKey();
        if (HeaderState.isKnownState(newState)) {
            currentState = HeaderState.fromKey(newState);
            showState(currentState);
        }
        lastState = newState;
    }

    /**
     * Each case hides the headers it does not use. The original default header, hidden in the
     * constructor, is never made visible again here.
     */
    private void showState(HeaderState state) {

        switch (state) {
            case start:
            case startAfterLogout:
            case init_unauth_user:
            case default_header:

                profileHeader.setVisibility(View.GONE);
                trialHeader.setVisibility(View.GONE);

                showPromoHeader();

                break;
            // Covers keys 1__, 11_ and 1_1, where the trial flag is true but sync or premium is
            // still unknown. The profile header is shown with its account row hidden, and the
            // title gets the username when a profile exists.
            case init_auth_user:

                showUserInfo();
                defaultHeader.setVisibility(View.GONE);
                promoHeader.setVisibility(View.GONE);
                accountView.setVisibility(View.GONE);
                profileHeader.setVisibility(View.VISIBLE);

                break;
            // Covers keys 111 and 110. The trial texts are refreshed before the trial header
            // becomes visible, and the profile header is hidden.
            case trial_header:

                showUserInfo();
                defaultHeader.setVisibility(View.GONE);
                promoHeader.setVisibility(View.GONE);
                profileHeader.setVisibility(View.GONE);
                showTrialHeader();
                trialHeader.setVisibility(View.VISIBLE);

                break;
            // Covers keys 101, 100, 1-1 and 1-0. The profile header shows either the
            // expired-subscription subtitle or the account row with the user's initial, followed
            // by the sync line.
            case pro_header:

                showUserInfo();
                trialHeader.setVisibility(View.GONE);
                defaultHeader.setVisibility(View.GONE);
                promoHeader.setVisibility(View.GONE);
                profileHeader.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.VISIBLE);
                subtitleView.setVisibility(View.GONE);

                if (AppSettings.getInstance().isSubscriptionExpired()) {
                    showSubscriptionExpired();
                } else {
                    showPremiumHeader();
                }

                updateSyncText();

                break;
        }
    }

    /**
     * A tap on the subtitle starts a "yearly" purchase only when the view model already holds a
     * billing manager that reports billing as available. Otherwise the tap does nothing.
     */
    private void showSubscriptionExpired() {
        accountView.setVisibility(View.GONE);
        String subscriptionExpiredString = subtitleView.getContext().getString(R.string.header_premium_subtitle_subscription_expired);
        subtitleView.setText(Html.fromHtml(subscriptionExpiredString));
        subtitleView.setOnClickListener(view -> {
            BillingManager billingManager  = viewModel.getBillingManagerData().getValue();
            if (billingManager != null && billingManager.isBillingAvailable()) {
                billingManager.startPurchase("yearly");
            }
        });
        subtitleView.setVisibility(View.VISIBLE);
        expiredSyncView.setVisibility(View.VISIBLE);
    }

    /**
     * Reverses each visibility change that showSubscriptionExpired makes, so moving from expired
     * to active leaves no expired views showing.
     */
    private void showPremiumHeader() {
        updateIconText();
        accountView.setVisibility(View.VISIBLE);
        subtitleView.setVisibility(View.GONE);
        expiredSyncView.setVisibility(View.GONE);
    }

    private void showPromoHeader() {
        promoHeader.setVisibility(View.VISIBLE);
    }


    /**
     * Without a user profile, the title, subtitle and trial title keep their previous texts.
     */
    private void showUserInfo() {

        if (AppSettings.getInstance().getUserProfile() != null) {
            titleView.setText(AppSettings.getInstance().getUserProfile().getUsername());
            subtitleView.setText("Loading...");
            trialTitleView.setText(AppSettings.getInstance().getUserProfile().getUsername());
        }
    }

    /**
     * Does nothing unless the trial header is allowed and trial info is available. The subtitle
     * depends on the remaining days: 1 uses the one-day text, 2 or 3 the expiring-days text with
     * the count, 0 or less the expired text, and any other count, such as 10, the long-trial text.
     */
    private void showTrialHeader() {
        if (AppSettings.getInstance().isTrialHeaderAllowed() && AppSettings.getInstance().isTrialInfoAvailable()) {
            long remainingDays = DateTimeUtils.getRemainingTrialDays();

            String headerSubtitle = trialSubtitleView.getContext().getString(R.string.header_premium_subtitle_long_trial, remainingDays);

            if (remainingDays == 1) {
                headerSubtitle = trialSubtitleView.getContext().getString(R.string.header_premium_subtitle_expiring_one_day);
            } else if (remainingDays > 0 && remainingDays < 4) {
                headerSubtitle = trialSubtitleView.getContext().getString(R.string.header_premium_subtitle_expiring_days, remainingDays);
            } else if (remainingDays <= 0) {
                headerSubtitle = trialSubtitleView.getContext().getString(R.string.header_premium_subtitle_your_trial_has_expired);
            }
            updateSyncText();

            trialLearnMoreView.setOnClickListener(view -> TermiusPremiumFeaturesListActivity.start(view.getContext(), false));
            trialSubtitleView.setText(Html.fromHtml(headerSubtitle));
            trialSubtitleView.setOnClickListener(view -> TermiusPremiumFeaturesListActivity.start(view.getContext(), false));
        }
    }

    @Subscribe
    public void onResetState (ResetHeaderEvent resetHeaderEvent) {
        resetState();
    }

    @Subscribe
    public void onResetStateAfterLogout(ResetHeaderAfterLogoutEvent resetHeaderEvent) {
        resetStateAfterLogout();
    }

    /**
     * Shows the in-progress text if either the live flag or the stored "sync_in_progress"
     * preference is true. Otherwise it shows the stored "last_sync_datetime" string as is, or the
     * no-sync text when that preference is empty or absent. The profile and trial sync lines
     * always get the same text.
     */
    private void updateSyncText() {
        boolean syncInProgress = AdapterRegistry.getInstance().getSharedPreferences().getBoolean("sync_in_progress", false);
        if ((this.syncInProgress != null && this.syncInProgress) || syncInProgress) {
            syncTitleView.setText(R.string.sync_in_prog);
            trialSyncTitleView.setText(R.string.sync_in_prog);
        } else {
            Context context = syncTitleView.getContext();
            String lastSync = AdapterRegistry.getInstance().getSharedPreferences().getString("last_sync_datetime", "");
            if (TextUtils.isEmpty(lastSync)) {
                syncTitleView.setText(context.getString(R.string.no_sync));
                 trialSyncTitleView.setText(context.getString(R.string.no_sync));
            } else {
                syncTitleView.setText(context.getString(R.string.last_sync, lastSync));
                trialSyncTitleView.setText(context.getString(R.string.last_sync, lastSync));
            }
        }
    }

    /**
     * Uses the first character of the username, uppercased in the default locale. An empty name or
     * a missing profile leaves the previous initial in place.
     */
    private void updateIconText() {
        if (AppSettings.getInstance().getUserProfile() != null) {
            String string = AppSettings.getInstance().getUserProfile().getUsername();

            if (!TextUtils.isEmpty(string)) {
                string = string.substring(0, 1).toUpperCase();
                iconTextView.setText(string);
            }
        }
    }

    /**
     * Event-bus registration follows the activity lifecycle: this object subscribes on create to
     * receive reset events and unsubscribes on destroy.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void registerNavHeaderState () {
        EventBusProvider.getEventBus().register(this);
    }

    /**
     * Recomputes the header on every resume, which picks up stored subscription ids and sync
     * preferences that the observers do not watch.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void updateNavHeaderState() {
        updateHeader();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void destroyNavHeaderState() {
        EventBusProvider.getEventBus().unregister(this);
    }

    /**
     * The view's context must be an Activity or the cast fails. The login result returns to that
     * activity's onActivityResult with request code 4.
     */
    private void startLogin(View v) {
        Intent intent = new Intent(v.getContext(), LoginActivity.class);
        intent.setAction("sa_action_login");
        ((Activity) v.getContext()).startActivityForResult(intent, 4);
    }

    /**
     * Each state matches its own name plus the given keys, compared without regard to case. States
     * are checked in declaration order, and the first match wins.
     */
    private enum HeaderState {
        start("___"),
        startAfterLogout("__0"),
        init_auth_user(initAuthCodes),
        init_unauth_user("0__"),
        trial_header(trialCodes),
        pro_header(proCodes),
        default_header("0_0");

        private List<String> aliases = new ArrayList<>();

        HeaderState() {
            aliases.add(this.name());
        }

        /**
         * Delegating to the no-argument constructor first puts the state's name in the alias list
         * ahead of the key codes.
         */
        HeaderState(String ... alias) {
            this();
            aliases.addAll(Arrays.asList(alias));
        }

        public static boolean isKnownState(String key) {
            for (HeaderState state : HeaderState.values()) {
                if (state.matchesKey(key)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Falls back to start when nothing matches. updateHeader calls isKnownState first, so it
         * never reaches this fallback.
         */
        public static HeaderState fromKey(String key) {
            for (HeaderState state: HeaderState.values()) {
                if (state.matchesKey(key)) {
                    return state;
                }
            }
            return start;
        }

        public boolean matchesKey(String key) {
            for (String alias: aliases) {
                if (alias.equalsIgnoreCase(key)) {
                    return true;
                }
            }
            return false;
        }
    }
}

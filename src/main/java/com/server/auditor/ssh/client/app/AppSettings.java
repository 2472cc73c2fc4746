/*
 * Reads and writes account, subscription, trial and feature state in the application's default
 * SharedPreferences, and publishes part of that state as LiveData. Most checks come down to two
 * tests: isLoggedIn, meaning a non-empty stored API key, and isProModeActive, meaning logged in
 * and with the pro flag stored true. The constructor seeds the LiveData from the stored values.
 * onAuthenticated and setProMode post fresh values after credentials or the pro flag change.
 * getInstance reads the application instance that TermiusApplication.onCreate stores, so it must
 * run after that.
 */
package com.server.auditor.ssh.client.app;

import android.arch.lifecycle.MutableLiveData;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;
import com.server.auditor.ssh.client.utils.DateTimeUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.util.List;

/**
 * Application-wide settings and account state, kept in the default SharedPreferences of the application context.
 * The observable parts (sync progress, subscription, trial) are exposed as LiveData.
 */
public class AppSettings {

    /**
     * Preference key names. KEY_API_USERNAME is also written by Account.saveToPreferences, so the
     * account's username and the API key's username share one entry.
     */
    private static final String KEY_API_USERNAME = "api_username";
    private static final String KEY_API_KEY = "api_key";
    private static final String KEY_PRO_MODE = "sa_pro_mode";
    private static final String KEY_EMAIL_VERIFIED = "sa_email_verified";
    private static final String KEY_HMAC_SALT = "sa_hmac_salt";
    private static final String KEY_SALT = "sa_salt";
    private static final String KEY_TRIAL_ACTIVE = "sa_trial_active";
    private static final String KEY_TRIAL_STATUS_LOADED = "sa_trial_status_loaded";
    private static final String KEY_TRIAL_CREATED_AT = "sa_trial_created_at";
    private static final String KEY_TRIAL_VALID_UNTIL = "sa_trial_valid_until";
    private static final String KEY_HAD_TRIAL = "hadTrial";
    private static final String KEY_HISTORY_CHANGED_AT = "history_changed_at";
    private static final String KEY_LAST_HISTORY_COUNT = "last_history_count";
    private static final String KEY_SYNC_IN_PROGRESS = "sync_in_progress";
    private static final String KEY_SUB_VALID = "SA_SUB_VALID";
    private static final String KEY_SERVER_TIME = "SA_SERV_TIME";
    private static final String KEY_AUTOCOMPLETE = "autocompleteEnable";
    private static final String KEY_TERMINAL_TABS = "terminal_tabs_settings";

    private static AppSettings instance;

    private final Context context;
    private final SharedPreferences preferences;

    private final MutableLiveData<Boolean> syncInProgress = new MutableLiveData<>();
    private final MutableLiveData<String> serverTime = new MutableLiveData<>();
    /**
     * The constructor posts here only when a server time is stored. Otherwise it has no value
     * until serverTimeObservable.setValue is called.
     */
    private final MutableLiveData<Boolean> subscriptionState = new MutableLiveData<>();
    /**
     * userState and accountState are only ever posted true in this class, so observers get a
     * signal that something changed, not a state that can be read.
     */
    private final MutableLiveData<Boolean> userState = new MutableLiveData<>();
    private final MutableLiveData<Boolean> accountState = new MutableLiveData<>();
    private final MutableLiveData<Boolean> trialExists = new MutableLiveData<>();
    private final MutableLiveData<Boolean> signedIn = new MutableLiveData<>();
    private final MutableLiveData<Boolean> syncEnabled = new MutableLiveData<>();
    private final MutableLiveData<Boolean> premiumActive = new MutableLiveData<>();

    private final ValueObservable<Boolean> syncInProgressObservable = new ValueObservable<>(syncInProgress);
    private final ValueObservable<Boolean> trialExistsObservable = new ValueObservable<>(trialExists);
    /**
     * Each set also posts whether a server time exists: setValue(null) posts false to
     * subscriptionState, and any non-null string posts true.
     */
    private final ValueObservable<String> serverTimeObservable = new ValueObservable<String>(serverTime) {
        @Override
        public void setValue(String value) {
            super.setValue(value);
            subscriptionState.postValue(value != null);
        }
    };

    private final Account account;

    /**
     * synchronized, so concurrent first calls build a single instance.
     */
    public static synchronized AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings(TermiusApplication.getTermiusAppContext());
        }
        return instance;
    }

    private AppSettings(Context context) {
        this.context = context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The stored username is loaded even when no API key is present. getUserProfile keeps the
        // account hidden until the user is logged in.
        this.account = new Account(preferences.getString(KEY_API_USERNAME, null));
        // postValue works from any thread but is delivered later on the main thread, so getValue
        // read right after construction can still return null.
        syncInProgress.postValue(preferences.getBoolean(KEY_SYNC_IN_PROGRESS, false));
        signedIn.postValue(isLoggedIn());
        trialExists.postValue(isTrialInfoAvailable());
        syncEnabled.postValue(isSyncEnabled());
        premiumActive.postValue(isProModeActive());
        String serverTimeValue = preferences.getString(KEY_SERVER_TIME, null);
        serverTime.postValue(serverTimeValue);
        if (serverTimeValue != null) {
            subscriptionState.postValue(true);
        }
    }

    // Account

    public ApiKey getApiKey() {
        // A missing or empty key gives null. Otherwise the username, salt and HMAC salt are read
        // as stored, and each of them may be null.
        String key = preferences.getString(KEY_API_KEY, null);
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        return new ApiKey(preferences.getString(KEY_API_USERNAME, null), key,
                preferences.getString(KEY_SALT, null), preferences.getString(KEY_HMAC_SALT, null));
    }

    public boolean isLoggedIn() {
        return !TextUtils.isEmpty(preferences.getString(KEY_API_KEY, null));
    }

    public boolean isAuthorized() {
        return isLoggedIn();
    }

    public boolean isSignedIn() {
        return isLoggedIn();
    }

    public Account getUserProfile() {
        // The same Account object is returned each time, or null while no API key is stored.
        return isLoggedIn() ? account : null;
    }

    public Account getUserAccount() {
        return getUserProfile();
    }

    public Account getUser() {
        return getUserProfile();
    }

    public Account getAccount() {
        return getUserProfile();
    }

    public void onAuthenticated() {
        // The username is read again because it may have been stored after construction. The API
        // key and pro flag should be saved before this call, because syncEnabled and premiumActive
        // are worked out from the stored values at the moment it runs.
        account.setUsername(preferences.getString(KEY_API_USERNAME, null));
        signedIn.postValue(true);
        accountState.postValue(true);
        syncEnabled.postValue(isSyncEnabled());
        premiumActive.postValue(isProModeActive());
    }

    public boolean isEmailVerified() {
        return preferences.getBoolean(KEY_EMAIL_VERIFIED, false);
    }

    public void setEmailVerified(boolean emailVerified) {
        preferences.edit().putBoolean(KEY_EMAIL_VERIFIED, emailVerified).apply();
    }

    /**
     * Returns this so the two salts can be chained, as in setSalt(s).setHmacSalt(h).
     */
    public AppSettings setHmacSalt(String hmacSalt) {
        preferences.edit().putString(KEY_HMAC_SALT, hmacSalt).apply();
        return this;
    }

    public AppSettings setSalt(String salt) {
        preferences.edit().putString(KEY_SALT, salt).apply();
        return this;
    }

    // Pro mode

    public void setProMode(boolean proMode) {
        // apply updates the in-memory preferences at once, so the isProModeActive and
        // isSyncEnabled calls below already see the new flag even before it reaches disk.
        preferences.edit().putBoolean(KEY_PRO_MODE, proMode).apply();
        userState.postValue(true);
        accountState.postValue(true);
        premiumActive.postValue(isProModeActive());
        syncEnabled.postValue(isSyncEnabled());
    }

    public boolean isProModeActive() {
        // The pro flag counts only while the user is logged in. A stored true with the API key
        // cleared gives false.
        return isLoggedIn() && preferences.getBoolean(KEY_PRO_MODE, false);
    }

    public boolean isPremium() {
        return isProModeActive();
    }

    public boolean isProUser() {
        return isProModeActive();
    }

    public boolean isProEnabled() {
        return isProModeActive();
    }

    public boolean hasProFeatures() {
        return isProModeActive();
    }

    public boolean hasPremiumAccess() {
        return isProModeActive();
    }

    public boolean hasProAccess() {
        return isProModeActive();
    }

    public boolean isFreeAccount() {
        return !isProModeActive();
    }

    /** The rate dialog is not shown to premium users. */
    public boolean isEnabled() {
        return isProModeActive();
    }

    public boolean isWidgetEnabled() {
        return isProModeActive();
    }

    public boolean isExtendedKeysEnabled() {
        return isProModeActive();
    }

    public boolean isAgentForwardingAllowed() {
        return isProModeActive();
    }

    public boolean isAutocompleteAvailable() {
        return isProModeActive();
    }

    public boolean isHistoryParsingEnabled() {
        return isProModeActive();
    }

    // Sync

    public boolean isSyncEnabled() {
        // Sync follows pro mode exactly, and the syncEnabled LiveData is recomputed from this
        // method.
        return isProModeActive();
    }

    public boolean isHistoryCacheEnabled() {
        return isLoggedIn();
    }

    public boolean isGroupsMigrationSkipped() {
        return !isLoggedIn();
    }

    public boolean isSyncKeyPasswordsEnabled() {
        // The key name comes from a string resource, and the value defaults to true when the
        // setting was never stored.
        return preferences.getBoolean(context.getString(R.string.settings_key_sync_identities), true);
    }

    public ValueObservable<Boolean> getSyncInProgressObservable() {
        return syncInProgressObservable;
    }

    public MutableLiveData<Boolean> getSyncInProgressLiveData() {
        return syncInProgress;
    }

    public MutableLiveData<Boolean> getSyncInProgress() {
        return syncInProgress;
    }

    public MutableLiveData<Boolean> getSyncInProgressData() {
        return syncInProgress;
    }

    public MutableLiveData<Boolean> getSyncState() {
        return syncInProgress;
    }

    public MutableLiveData<Boolean> getSyncStatus() {
        return syncInProgress;
    }

    public MutableLiveData<Boolean> getRefreshState() {
        return syncInProgress;
    }

    public MutableLiveData<Boolean> getSyncEnabledData() {
        return syncEnabled;
    }

    public MutableLiveData<Boolean> getPremiumActiveData() {
        return premiumActive;
    }

    public MutableLiveData<Boolean> getUserStateLiveData() {
        return userState;
    }

    public MutableLiveData<Boolean> getAccountLiveData() {
        return accountState;
    }

    // Subscription

    public ValueObservable<String> getServerTimeObservable() {
        return serverTimeObservable;
    }

    public MutableLiveData<Boolean> getSubscriptionStateLiveData() {
        return subscriptionState;
    }

    public boolean hasSubscription() {
        // Any non-empty valid-until string counts as a subscription. Whether it has expired is not
        // checked here.
        return !TextUtils.isEmpty(preferences.getString(KEY_SUB_VALID, ""));
    }

    /** The current subscription is the trial one: it ends with the trial instead of being renewed. */
    public boolean isTrialSubscription() {
        String trialValidUntil = getTrialValidTimestamp();
        // The test is an exact string comparison. Trial valid-until "X" with subscription
        // valid-until "X" gives true. An empty trial value gives false even when both entries are
        // empty.
        return !TextUtils.isEmpty(trialValidUntil) && trialValidUntil.equals(preferences.getString(KEY_SUB_VALID, ""));
    }

    public boolean isExpiringSubscription() {
        return isTrialSubscription();
    }

    public boolean isSubscriptionExpired() {
        // With no valid-until stored, the subscription is never reported as expired.
        String validUntil = preferences.getString(KEY_SUB_VALID, "");
        if (TextUtils.isEmpty(validUntil)) {
            return false;
        }
        String now = preferences.getString(KEY_SERVER_TIME, "");
        try {
            // The stored server time is used as "now" when present, and the device clock only when
            // it is missing.
            long nowMillis = TextUtils.isEmpty(now) ? System.currentTimeMillis() : DateTimeUtils.parseIsoMillis(now);
            // The comparison is strict, so a valid-until equal to now is not yet expired.
            return DateTimeUtils.parseIsoMillis(validUntil) < nowMillis;
        } catch (ParseException e) {
            // Either string failing to parse gives false, so unreadable dates count as not
            // expired.
            return false;
        }
    }

    public String getSubscriptionId() {
        // Returns the trial's valid-until string, or "" when none is stored.
        return getTrialValidTimestamp();
    }

    // Trial

    public ValueObservable<Boolean> getTrialExistsObservable() {
        return trialExistsObservable;
    }

    // The first flag of the drawer header's state (SyncPanelViewHolder): 1 for a signed-in user (init_auth_user),
    // 0 for a signed-out one (init_unauth_user); its pro and trial headers both start with 1.
    public MutableLiveData<Boolean> getTrialActiveData() {
        return signedIn;
    }

    public void setTrialActive(boolean active) {
        preferences.edit().putBoolean(KEY_TRIAL_ACTIVE, active).apply();
    }

    public void setTrialStatusLoaded(boolean loaded) {
        preferences.edit().putBoolean(KEY_TRIAL_STATUS_LOADED, loaded).apply();
    }

    public void setTrialCreatedAt(String createdAt) {
        preferences.edit().putString(KEY_TRIAL_CREATED_AT, createdAt).apply();
    }

    public void setTrialValidUntil(String validUntil) {
        preferences.edit().putString(KEY_TRIAL_VALID_UNTIL, validUntil).apply();
    }

    public String getTrialValidTimestamp() {
        return preferences.getString(KEY_TRIAL_VALID_UNTIL, "");
    }

    public boolean isTrialInfoAvailable() {
        // Both the created-at and valid-until entries must be non-empty. One of them alone gives
        // false.
        return !TextUtils.isEmpty(preferences.getString(KEY_TRIAL_CREATED_AT, ""))
                && !TextUtils.isEmpty(preferences.getString(KEY_TRIAL_VALID_UNTIL, ""));
    }

    public boolean isTrialHeaderAllowed() {
        // Both flags are needed. An active trial whose status was not marked as loaded still hides
        // the header.
        return preferences.getBoolean(KEY_TRIAL_STATUS_LOADED, false) && preferences.getBoolean(KEY_TRIAL_ACTIVE, false);
    }

    public void markTrialStarted() {
        // Both flags are written in one edit, so they reach storage together.
        preferences.edit().putBoolean(KEY_HAD_TRIAL, true).putBoolean(KEY_TRIAL_ACTIVE, true).apply();
    }

    // Features

    public boolean isAutocompleteEnabled() {
        return preferences.getBoolean(KEY_AUTOCOMPLETE, true);
    }

    public boolean isTerminalTabsEnabled() {
        // Only the value "never" turns tabs off. A missing value falls back to "show_always" and
        // gives true.
        return !"never".equals(preferences.getString(KEY_TERMINAL_TABS, "show_always"));
    }

    public boolean isMultipleSessionsEnabled() {
        return true;
    }

    public boolean isUserVisibilityFlowTaken() {
        return true;
    }

    public boolean isNsdEnabled() {
        // Depends only on the platform level, API 16 or higher, and not on any stored setting.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public boolean isLocalHostSearchEnabled() {
        return isNsdEnabled();
    }

    // Hosts and history

    public List<Host> getHostList() {
        return AdapterRegistry.getInstance().getHostsDbAdapter().getItemsForBaseAdapter();
    }

    public int getHistoryCount() {
        // The whole non-deleted history list is loaded just to take its size.
        return AdapterRegistry.getInstance().getHistoryApiAdapter().getItemListWhichNotDeleted().size();
    }

    /** The number of history entries after the last load from the server. */
    public void setLastHistoryCount(int count) {
        preferences.edit().putInt(KEY_LAST_HISTORY_COUNT, count).apply();
    }

    public void markHistoryChanged() {
        // Stores wall-clock milliseconds, which getHistoryJson reports as changed_at.
        preferences.edit().putLong(KEY_HISTORY_CHANGED_AT, System.currentTimeMillis()).apply();
    }

    public String getHistoryJson() {
        // Entries never stored report 0. For example, 5 live entries, a last count of 3 and no
        // marked change give count 5, last_synced_count 3 and changed_at 0. A JSONException leaves
        // whatever was added before it.
        JSONObject json = new JSONObject();
        try {
            json.put("count", getHistoryCount());
            json.put("last_synced_count", preferences.getInt(KEY_LAST_HISTORY_COUNT, 0));
            json.put("changed_at", preferences.getLong(KEY_HISTORY_CHANGED_AT, 0));
        } catch (JSONException ignored) {
        }
        return json.toString();
    }

    /**
     * The signed-in account; its username is kept under the same key as the API key's username.
     */
    public static class Account {
        /**
         * Mutable, because onAuthenticated replaces it on the single Account that AppSettings
         * keeps.
         */
        private String username;

        Account(String username) {
            this.username = username;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public SharedPreferences.Editor saveToPreferences(SharedPreferences.Editor editor) {
            // Only puts the value into the given editor. The caller must still apply or commit it,
            // and it gets the same editor back for chaining.
            return editor.putString(KEY_API_USERNAME, username);
        }
    }

    /**
     * A value that background workers set: it reaches its LiveData through postValue, so setting is safe off
     * the main thread.
     */
    public static class ValueObservable<T> {
        private final MutableLiveData<T> liveData;

        ValueObservable(MutableLiveData<T> liveData) {
            this.liveData = liveData;
        }

        public void setValue(T value) {
            // postValue coalesces, so several sets before the main thread runs deliver only the
            // last value to observers.
            liveData.postValue(value);
        }
    }
}

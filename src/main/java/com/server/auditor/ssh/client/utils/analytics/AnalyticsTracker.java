/*
 * Sends product-usage events and user-profile properties to Amplitude, and keeps a few local flags
 * in a private SharedPreferences file. getInstance chooses between a shared live tracker and a
 * subclass whose overrides do nothing, and it checks the send-analytics setting and the
 * subscription state on every call. The live constructor initializes the Amplitude client, stores
 * the source and pushes a batch of profile properties built from app settings and database
 * adapters. Each event-logging method first sets the Plan property from getPlanType, which reads
 * and may write those same preferences, and then logs the event. Every client call is skipped
 * while the client is null.
 */
package com.server.auditor.ssh.client.utils.analytics;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.amplitude.api.Amplitude;
import com.amplitude.api.AmplitudeClient;
import com.amplitude.api.Identify;
import com.crashlytics.android.Crashlytics;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.ConnectionHostType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsTracker {

    /**
     * Created lazily by getInstance and then reused. This and noOpInstance can both exist, and
     * which one a caller gets depends on the settings at the moment of the call.
     */
    private static AnalyticsTracker instance = null;
    private static AnalyticsTracker noOpInstance = null;

    /**
     * Holds source, hadTrial, madePurchase and the per-event flags written by logOnce. It is set
     * together with client, so both stay null when the tracker is built with a null context.
     */
    private SharedPreferences preferences;
    private AmplitudeClient client;

    /**
     * A null context, as NoOpAnalytics passes, leaves client and preferences null, so every method
     * guarded by a client check does nothing. The cast requires the context to be the Application
     * object, because foreground tracking needs it.
     */
    private AnalyticsTracker(Context context) {
        if (context != null) {
            client = Amplitude.getInstance().initialize(context, context.getString(R.string.amplitude_api_key)).enableForegroundTracking((Application) context);
            preferences = context.getSharedPreferences("amplitudeSharedPreferences", Context.MODE_PRIVATE);

            // The source is written before logUserProperties runs, so getSource can read it
            // afterwards.
            preferences.edit().putString("source", getSourceName()).apply();
            logUserProperties();
        }
    }

    public static synchronized AnalyticsTracker getInstance() {
        // Read fresh on each call. The setting defaults to true when absent, so analytics stays on
        // until it is turned off.
        boolean sendAnalytics = AdapterRegistry.getInstance().getSharedPreferences().getBoolean(TermiusApplication.getTermiusAppContext().getString(R.string.settings_key_enable_sending_ga), true);
        // The no-op tracker is returned only when sending is off and a subscription exists. With
        // sending off and no subscription, the live tracker is still returned.
        if (!sendAnalytics && AppSettings.getInstance().hasSubscription()) {
            if (noOpInstance == null) {
                noOpInstance = new NoOpAnalytics();
            }
            return noOpInstance;
        }

        if (instance == null) {
            instance = new AnalyticsTracker(TermiusApplication.getTermiusAppContext());
        }
        return instance;
    }

    /**
     * Copies each entry as a string value, and a null map throws before the try. On a
     * JSONException the error goes to Crashlytics and null is returned, which makes
     * logEventWithProperties drop the event.
     */
    private JSONObject mapToJson(Map<String, String> eventProperties) {
        JSONObject jsonObject = null;
        Set<String> keys = eventProperties.keySet();
        try {
            jsonObject = new JSONObject();
            for (String key : keys) {
                jsonObject.put(key, eventProperties.get(key));
            }
        } catch (JSONException e) {
            Crashlytics.logException(e);
            return null;
        }
        return jsonObject;
    }

    /**
     * Follows the same null-on-failure contract as mapToJson, for a single key and value.
     */
    private JSONObject pairToJson(String key, String value) {
        JSONObject jsonObject = null;

        try {
            jsonObject = new JSONObject();
            jsonObject.put(key, value);
        } catch (JSONException e) {
            Crashlytics.logException(e);
            return null;
        }

        return jsonObject;
    }

    private void setPreferenceFlag(String key) {
        preferences.edit().putBoolean(key, true).apply();
    }

    private String getSourceName() {
        return "GooglePlay";
    }

    /**
     * The checks run in a fixed order and the first match wins. Example: hasSubscription true with
     * isTrialSubscription false gives Premium. With no subscription, madePurchase true gives
     * Premium. Otherwise, hadTrial with no sync, or a trial subscription, gives Trial. Anything
     * else gives Free.
     */
    private String getPlanType() {
        boolean wasOnTrial = preferences.getBoolean("hadTrial", false);
        // An absent or empty last_sync_datetime counts as never synced.
        boolean hasNotSynced = TextUtils.isEmpty(AdapterRegistry.getInstance().getSharedPreferences().getString("last_sync_datetime", ""));
        boolean isSubscribed = AppSettings.getInstance().hasSubscription() && AppSettings.getInstance().isTrialSubscription();
        boolean isSubscriptionExpired = AppSettings.getInstance().hasSubscription() && !AppSettings.getInstance().isTrialSubscription();
        boolean madeRealPurchase = preferences.getBoolean("madePurchase", false);

        boolean gotIt = wasOnTrial && hasNotSynced;

        if (isSubscriptionExpired) {
            // Clears madePurchase, so once this branch stops matching, the madePurchase check no
            // longer returns Premium by itself.
            preferences.edit().putBoolean("madePurchase", false).apply();
            return "Premium";
        }
        if (madeRealPurchase) {
            return "Premium";
        }
        if (gotIt || isSubscribed) {
            // Persists hadTrial, so a later call without a subscription still reports Trial as
            // long as no sync has happened.
            markTrialUsed();
            return "Trial";
        } else {
            return "Free";
        }
    }

    public void setUserId(String userId) {
        if (client != null) {
            client.setUserId(userId);
        }
    }

    public void setIntProperty(String key, int value) {
        if (client != null) {
            Identify identify = new Identify().set(key, value);
            client.identify(identify);
        }
    }

    public void setStringProperty(String key, String value) {
        if (client != null) {
            Identify identify = new Identify().set(key, value);
            client.identify(identify);
        }
    }

    /**
     * The event is dropped when the property cannot be turned into JSON, and in that case Plan is
     * not sent either.
     */
    public void logEventWithProperty(String name, String propertyName, String propertyValue) {
        if (client != null) {
            JSONObject properties = pairToJson(propertyName, propertyValue);
            if (properties != null) {
                setOnceProperty("Plan", getPlanType());
                client.logEvent(name, properties);
            }
        }
    }

    public void logEventWithProperties(String name, Map<String, String> eventProperties) {
        if (client != null) {
            JSONObject properties = mapToJson(eventProperties);
            if (properties != null) {
                setOnceProperty("Plan", getPlanType());
                client.logEvent(name, properties);
            }
        }
    }

    /**
     * Counts the hosts whose type is not local and sends the total as the Hosts property,
     * replacing any earlier value. A null list throws.
     */
    public void logHostCount(List<Host> hosts) {
        List<Host> realHosts = new ArrayList<>();
        for (Host host : hosts) {
            if (host.getHostType() != ConnectionHostType.local) {
                realHosts.add(host);
            }
        }

        setIntProperty("Hosts", realHosts.size());
    }

    public void logEmailVerified(boolean verified) {
        if (verified)
            setOnceProperty("EmailVerified", "Yes");
        else
            setOnceProperty("EmailVerified", "No");
    }

    public void logSource() {
        setStringProperty("Source", getSourceName());
    }

    /**
     * The flag is stored under the event name itself, in the same preferences file, and it is set
     * before logging. The event is therefore sent at most once while that flag remains in
     * preferences.
     */
    public void logOnce(String name) {
        if (client != null) {
            if (!preferences.getBoolean(name, false)) {
                setPreferenceFlag(name);
                logEventWithPlan(name);
            }
        }
    }

    /**
     * Uses Amplitude's setOnce, so a property already set on the user profile keeps its first
     * value. Later Plan or Email values do not change it.
     */
    public void setOnceProperty(String name, String value) {
        if (client != null) {
            Identify properties = new Identify().setOnce(name, value);
            client.identify(properties);
        }
    }

    public void logSyncKeyPasswords(boolean sync) {
        if (sync)
            setOnceProperty("SyncKeyPasswords", "Yes");
        else
            setOnceProperty("SyncKeyPasswords", "No");
    }

    /**
     * Hosts is sent twice here: first from the settings host list, then from the hosts database
     * adapter. The database count is the one sent last.
     */
    public void logUserProperties() {
        logSource();
        logHostCount(AppSettings.getInstance().getHostList());
        logSyncKeyPasswords(AppSettings.getInstance().isSyncKeyPasswordsEnabled());
        setOnceProperty("Plan", getPlanType());

        // The username serves both as the Email property and as the Amplitude user id. With no
        // account, Email is set once to an empty string.
        if (AppSettings.getInstance().getAccount() != null) {
            setOnceProperty("Email", AppSettings.getInstance().getAccount().getUsername());
            setUserId(AppSettings.getInstance().getAccount().getUsername());
        }
        else {
            setOnceProperty("Email", "");
        }


        logHostCount(AdapterRegistry.getInstance().getHostsDbAdapter().getItemsForBaseAdapter());
        setIntProperty("Groups", AdapterRegistry.getInstance().getGroupDbAdapter().getItemListWhichNotDeleted().size());
        setIntProperty("Snippets", AdapterRegistry.getInstance().getSnippetDbAdapter().getAllSnippetItems().size());
        setIntProperty("Keys", AdapterRegistry.getInstance().getSshKeyDbAdapter().getStorageKeysItemListView().size());
        setIntProperty("Identities", AdapterRegistry.getInstance().getIdentityDbAdapter().getItemsForBaseAdapter().size());
        setIntProperty("PF", AdapterRegistry.getInstance().getPfRulesDbAdapter().getItemListWhichNotDeleted().size());
        setIntProperty("History", AppSettings.getInstance().getHistoryCount());
        setIntProperty("KnownHosts", AdapterRegistry.getInstance().getKnownHostsDbAdapter().getKnownHostsItems().size());

    }

    public void logEventWithPlan(String name) {
        if (client != null) {
            setOnceProperty("Plan", getPlanType());

            client.logEvent(name);
        }
    }

    public void markTrialUsed() {
        preferences.edit().putBoolean("hadTrial", true).apply();
    }

    public String getSource() {
        return preferences.getString("source", getSourceName());
    }

    /**
     * Clearing the user id and regenerating the device id keeps later events from being tied to
     * the previous user on this device.
     */
    public void resetUser() {
        if (client != null) {
            client.setUserId(null);
            client.regenerateDeviceId();
        }
    }

    // Used when sending analytics is disabled in the settings
    private static class NoOpAnalytics extends AnalyticsTracker {

        /**
         * Passing null leaves client and preferences unset, so inherited methods that check client
         * do nothing.
         */
        private NoOpAnalytics() {
            super(null);
        }

        @Override
        public void setUserId(String userId) {

        }

        @Override
        public void setIntProperty(String key, int value) {

        }

        @Override
        public void setStringProperty(String key, String value) {

        }

        @Override
        public void logEventWithProperty(String name, String propertyName, String propertyValue) {

        }

        @Override
        public void logEventWithProperties(String name, Map<String, String> eventProperties) {
            // Calls the parent method, which does nothing here because client is null.
            super.logEventWithProperties(name, eventProperties);
        }

        @Override
        public void logHostCount(List<Host> hosts) {
            // The parent counts the hosts and then calls setIntProperty, which this class
            // overrides to do nothing.
            super.logHostCount(hosts);
        }

        @Override
        public void logEmailVerified(boolean verified) {

        }

        @Override
        public void logSource() {

        }

        @Override
        public void logOnce(String name) {

        }

        @Override
        public void setOnceProperty(String name, String value) {

        }

        @Override
        public void logSyncKeyPasswords(boolean sync) {

        }

        @Override
        public void logUserProperties() {

        }

        @Override
        public void logEventWithPlan(String name) {

        }

        @Override
        public void markTrialUsed() {

        }

        @Override
        public String getSource() {
            // Returns an empty string instead of reading preferences, which are null in this
            // instance.
            return "";
        }

        @Override
        public void resetUser() {

        }
    }
}

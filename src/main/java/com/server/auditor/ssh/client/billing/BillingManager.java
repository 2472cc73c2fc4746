/*
 * Premium purchases take one of two paths: a purchase that `launchPurchase` reports as paid at
 * once, or a result that later comes back through `handleActivityResult`. Both paths meet in
 * `onPurchasePaid`, which clears the pending sku, stores the provider's token through
 * `keepPurchase` and then tells the callback. Registered listeners share one event bus
 * subscription, and that subscription lives as long as any listener is left. `pendingPurchase`
 * blocks a second flow while one is running.
 */
package com.server.auditor.ssh.client.billing;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.synchronization.SubscriptionRestoredEvent;
import com.server.auditor.ssh.client.utils.EventBusProvider;

import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Premium subscription purchases: asks the billing provider for prices, starts purchase flows ("monthly",
 * "yearly") and, once the provider reports a purchase paid, keeps its token and hands it to the server,
 * which decides about the premium account.
 */
public class BillingManager {

    /**
     * `handleActivityResult` ignores results with any other request code, so the activity must
     * forward its activity results here with this code untouched.
     */
    public static final int PURCHASE_REQUEST_CODE = 32459;
    public static final String MONTHLY_SKU = "monthly_2.99";

    public interface SubscriptionRestoredListener {
        void onRestoreFinished();

        void onSubscriptionUpdated(SubscriptionRestoredEvent event);
    }

    private final Activity activity;
    private final StoreBillingProvider provider;
    /**
     * Holds no duplicates; every loop over it walks a copy, so a listener may unregister itself
     * from inside its own callback.
     */
    private final List<SubscriptionRestoredListener> listeners = new ArrayList<>();
    private BillingCallback callback;
    /**
     * Holds the caller's sku (e.g. "monthly", not the store sku); it is non-null only while a flow
     * runs.
     */
    private String pendingPurchase;

    public BillingManager(Activity activity) {
        this.activity = activity;
        this.provider = BillingProviderFactory.create(activity);
    }

    /**
     * Maps "yearly" and "monthly" to store skus; any other value passes through unchanged, so a
     * store sku can also be given directly.
     */
    private static String toStoreSku(String sku) {
        if ("yearly".equals(sku)) {
            return BillingConstants.annualSku;
        } else if ("monthly".equals(sku)) {
            return MONTHLY_SKU;
        }
        return sku;
    }

    public void setCallback(BillingCallback callback) {
        this.callback = callback;
    }

    /**
     * Each registration runs `refreshSubscription` at once, so every listener registered at that
     * point gets `onRestoreFinished` again, not just the new one.
     */
    public void registerListener(SubscriptionRestoredListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        if (!EventBusProvider.getEventBus().isRegistered(this)) {
            EventBusProvider.getEventBus().register(this);
        }
        refreshSubscription();
    }

    public void unregisterListener(SubscriptionRestoredListener listener) {
        listeners.remove(listener);
        // Leaves the bus only when the last listener is gone; `destroy` also leaves it.
        if (listeners.isEmpty() && EventBusProvider.getEventBus().isRegistered(this)) {
            EventBusProvider.getEventBus().unregister(this);
        }
    }

    @Subscribe
    public void onSubscriptionRestored(SubscriptionRestoredEvent event) {
        for (SubscriptionRestoredListener listener : new ArrayList<>(listeners)) {
            listener.onSubscriptionUpdated(event);
        }
    }

    public boolean isReady() {
        return provider.isReady();
    }

    public boolean isBillingAvailable() {
        return provider.isBillingAvailable();
    }

    public String getPendingPurchase() {
        return pendingPurchase;
    }

    public String getPrice(String sku) {
        return provider.getPrice(toStoreSku(sku));
    }

    /**
     * Looks up a subscription already paid in the store and passes it on, then tells the listeners.
     */
    public void refreshSubscription() {
        // This reads the provider's current state synchronously, and listeners are told even when
        // no token was found.
        String token = provider.getPurchaseToken();
        if (!TextUtils.isEmpty(token)) {
            keepPurchase(token, provider.getPurchasedSku());
        }
        for (SubscriptionRestoredListener listener : new ArrayList<>(listeners)) {
            listener.onRestoreFinished();
        }
    }

    public void startPurchase(String sku) {
        // A call is dropped without notice when the provider is not ready or another purchase is
        // pending.
        if (!provider.isReady() || !TextUtils.isEmpty(pendingPurchase)) {
            return;
        }
        pendingPurchase = sku;
        // True means the purchase is paid already. False clears the pending sku right away, yet a
        // later result with this request code is still handled by `handleActivityResult`.
        boolean paid = provider.launchPurchase(activity, toStoreSku(sku), PURCHASE_REQUEST_CODE);
        if (paid) {
            onPurchasePaid();
        } else {
            pendingPurchase = null;
        }
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PURCHASE_REQUEST_CODE) {
            return;
        }
        // The provider decides whether the returned intent is a paid purchase.
        if (provider.handleActivityResult(requestCode, resultCode, data)) {
            onPurchasePaid();
        } else {
            pendingPurchase = null;
        }
    }

    private void onPurchasePaid() {
        // The pending sku is cleared before the callback runs, so the callback can start another
        // purchase. With an empty token nothing is kept, but the callback is still told.
        pendingPurchase = null;
        String token = provider.getPurchaseToken();
        if (!TextUtils.isEmpty(token)) {
            keepPurchase(token, provider.getPurchasedSku());
        }
        if (callback != null) {
            callback.onPurchaseFinished();
        }
    }

    /** Keeps the purchase token for the account and, when signed in, sends it to the server. */
    private void keepPurchase(String token, String storeSku) {
        // An empty store sku falls back to the annual sku.
        String sku = TextUtils.isEmpty(storeSku) ? BillingConstants.annualSku : storeSku;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // `apply` writes to disk asynchronously. The in-memory preferences update right away.
        preferences.edit()
                .putString("sa_pro_purchase_tooken", token)
                .putString("sa_pro_subscription_sku", sku)
                .apply();
        // When signed out, the purchase is only kept locally.
        if (AppSettings.getInstance().isLoggedIn()) {
            AdapterRegistry.getInstance().getSyncServiceHelper().updateSubscription(activity, token, sku);
        }
    }

    /**
     * Takes the first number in the text and treats a comma as the decimal point. For example,
     * "2,99 €" gives 2.99. Text with no digits gives NaN.
     */
    private static double parsePrice(String price) {
        if (TextUtils.isEmpty(price)) {
            return Double.NaN;
        }
        // No-break spaces are removed first, so that a grouping space inside a number does not
        // split it.
        Matcher matcher = Pattern.compile("(\\d+(?:[.,]\\d+)?)").matcher(price.replace("\u00a0", ""));
        if (!matcher.find()) {
            return Double.NaN;
        }
        try {
            return Double.parseDouble(matcher.group(1).replace(',', '.'));
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    /**
     * How much the yearly plan saves against twelve monthly payments, e.g. "17%"; empty when unknown.
     */
    public String computeSavePercent(String monthlyPrice, String yearlyPrice) {
        double monthly = parsePrice(monthlyPrice);
        double yearly = parsePrice(yearlyPrice);
        if (Double.isNaN(monthly) || Double.isNaN(yearly) || monthly <= 0) {
            return "";
        }
        // Example: monthly 2.99 and yearly 29.99 give 12 × 2.99 = 35.88, then 29.99 / 35.88 ≈
        // 0.836, then (1 − 0.836) × 100 ≈ 16.4, which rounds to 16 and is shown as "16%".
        long percent = Math.round((1.0 - yearly / (monthly * 12.0)) * 100.0);
        // A yearly price at or above twelve monthly payments shows no saving.
        if (percent <= 0) {
            return "";
        }
        // Locale.US keeps the digits ASCII whatever the device language is.
        return String.format(Locale.US, "%d%%", percent);
    }

    /**
     * Drops the listeners, leaves the bus, releases the provider and forgets the callback.
     */
    public void destroy() {
        listeners.clear();
        if (EventBusProvider.getEventBus().isRegistered(this)) {
            EventBusProvider.getEventBus().unregister(this);
        }
        provider.release();
        callback = null;
    }
}

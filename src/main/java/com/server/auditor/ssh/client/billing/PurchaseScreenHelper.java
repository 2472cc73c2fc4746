/*
 * Decides whether to open the premium features screen for a non-premium user and opens it when
 * due. It is gated on the app's first install time and on a last-shown timestamp kept in default
 * shared preferences under "date_shown_purchase_screen". Each call either opens the screen and
 * returns true, or returns false.
 */
package com.server.auditor.ssh.client.billing;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.navigation.TermiusPremiumFeaturesListActivity;

public class PurchaseScreenHelper {

    private final AppCompatActivity activity;
    private final SharedPreferences preferences;

    public PurchaseScreenHelper(AppCompatActivity activity) {
        this.activity = activity;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    private void openPremiumFeatures() {
        TermiusPremiumFeaturesListActivity.start(activity, false);
    }

    /**
     * Opens the premium features screen at most once every 30 days, and only
     * when the app was installed more than 30 days ago.
     */
    public boolean shouldShowPurchaseScreen() {
        // Premium users return early, before the preference is read or written.
        if (AppSettings.getInstance().isPremium()) {
            return false;
        }

        try {
            long firstInstallTime = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).firstInstallTime;
            // 30 days is 2,592,000,000 ms. That exceeds the int maximum of 2,147,483,647, so the
            // 1000L literal keeps the product in long arithmetic.
            if (System.currentTimeMillis() - firstInstallTime > 1000L * 60 * 60 * 24 * 30) {
                // A default of 0 means the screen was never shown, so the gap is always larger
                // than 30 days.
                long lastShown = preferences.getLong("date_shown_purchase_screen", 0);
                if (System.currentTimeMillis() - lastShown > 1000L * 60 * 60 * 24 * 30) {
                    // The timestamp is saved before the screen opens, so any call within the next
                    // 30 days returns false.
                    preferences.edit().putLong("date_shown_purchase_screen", System.currentTimeMillis()).apply();
                    openPremiumFeatures();
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the stack trace is printed and the method falls through
            // to return false.
            ThrowableExtension.printStackTrace(e);
        }

        return false;
    }
}

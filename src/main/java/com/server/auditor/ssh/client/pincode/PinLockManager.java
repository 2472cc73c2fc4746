/*
 * Decides from stored preference values whether the app should be locked behind a PIN or pattern,
 * and keeps the last-unlock timestamp current. The two refresh methods stamp app_unlock_time only
 * while app_locked is false, so use during a lock does not extend the grace period. checkLock
 * compares that stamp plus the configured minutes with the current time, also honouring a
 * forced-lock flag from the application class. It then runs UnlockAppAction or LockAppAction,
 * which both write to the same default preferences.
 */
package com.server.auditor.ssh.client.pincode;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.server.auditor.ssh.client.app.TermiusApplication;

public final class PinLockManager {
    /**
     * Stamps the unlock time only when a PIN or pattern code is stored and at least one of the two
     * lock options is switched on.
     */
    public final void refreshUnlockTimeIfLockEnabled(Context context) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (TextUtils.isEmpty(defaultSharedPreferences.getString("pin_screen_intent_code", ""))
                && TextUtils.isEmpty(defaultSharedPreferences.getString("pin_screen_lock_code", "")))
            return;
        if (!defaultSharedPreferences.getBoolean("use_pin_code", false)
                && !defaultSharedPreferences.getBoolean("use_lock_pattern", false))
            return;

        if (!defaultSharedPreferences.getBoolean("app_locked", false)) {
            SharedPreferences.Editor editor = defaultSharedPreferences.edit();
            editor.putLong("app_unlock_time", System.currentTimeMillis());
            editor.apply();
        }
    }

    /**
     * Same stamp as above, but without checking whether any lock is configured.
     */
    public final void refreshUnlockTime(Context context) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (!defaultSharedPreferences.getBoolean("app_locked", false)) {
            SharedPreferences.Editor editor = defaultSharedPreferences.edit();
            editor.putLong("app_unlock_time", System.currentTimeMillis());
            editor.apply();
        }
    }

    public final void checkLock(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        LockAppAction lockAppAction = new LockAppAction(sharedPreferences, context);
        UnlockAppAction unlockAppAction = new UnlockAppAction(sharedPreferences);

        long currentTimeMillis = System.currentTimeMillis();

        boolean pinEnabledBy = sharedPreferences.getBoolean("use_pin_code", false);
        boolean patternEnabledBy = sharedPreferences.getBoolean("use_lock_pattern", false);
        int timeBeforeLock = sharedPreferences.getInt("pin_code_time", 0);
        boolean isPinSet = !TextUtils.isEmpty(sharedPreferences.getString("pin_screen_intent_code", ""));
        boolean isPatternSet = !TextUtils.isEmpty(sharedPreferences.getString("pin_screen_lock_code", ""));
        boolean isLocked = sharedPreferences.getBoolean("app_locked", false);
        // This is the deadline for staying unlocked: the stored stamp plus pin_code_time minutes.
        // For example, a stamp of 1,000,000 ms and 5 minutes gives 1,000,000 + 300,000 = 1,300,000
        // ms. A missing stamp reads as 0.
        long lastUnlockTime = sharedPreferences.getLong("app_unlock_time", 0) + (timeBeforeLock * 60000L);
        // Stay unlocked while the time allowed since the last unlock has not run out
        if (!isLocked && !TermiusApplication.isLockForced() && currentTimeMillis < lastUnlockTime) {
            unlockAppAction.unlockApp();
        } else if (pinEnabledBy || patternEnabledBy) {
            // A lock is applied only when some code is stored and the minutes value is not 21. If
            // a lock option is on but no code exists, the app is unlocked and the time restamped.
            if (timeBeforeLock != 21 && (isPinSet || isPatternSet)) {
                lockAppAction.lockApp();
            } else {
                unlockAppAction.unlockApp();
            }
        } else {
            unlockAppAction.unlockApp();
        }
    }
}

package com.server.auditor.ssh.client.app.changepassword;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

/**
 * Tells whether the app is protected by a pin code or a lock pattern, so that revealing secrets asks for it first.
 */
public final class LockStateUtils {

    private LockStateUtils() {
    }

    /**
     * True when either lock is on. A lock counts only if its flag is set and its stored code is
     * non-empty, so a flag left on without a code does not lock.
     */
    public static boolean isAppLocked(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean pinLock = preferences.getBoolean("use_pin_code", false)
                && !TextUtils.isEmpty(preferences.getString("pin_screen_intent_code", ""));
        return pinLock || isLockPatternEnabled(context);
    }

    /**
     * Same rule for the pattern alone: the flag must be set and the stored pattern code must be
     * non-empty.
     */
    public static boolean isLockPatternEnabled(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean("use_lock_pattern", false)
                && !TextUtils.isEmpty(preferences.getString("pin_screen_lock_code", ""));
    }
}

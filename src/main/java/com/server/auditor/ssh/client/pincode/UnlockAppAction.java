/*
 * Clears the app_locked flag and stamps app_unlock_time with the current time, which restarts the
 * grace period that PinLockManager.checkLock measures. It can be called directly or run as a
 * Kotlin zero-argument function through invoke.
 */
package com.server.auditor.ssh.client.pincode;

import android.content.SharedPreferences;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class UnlockAppAction extends Lambda implements Function0 {
    final SharedPreferences preferences;
    UnlockAppAction(SharedPreferences sharedPreferences) {
        super(0);
        this.preferences = sharedPreferences;
    }

    @Override
    public Object invoke() {
        this.unlockApp();
        return Unit.INSTANCE;
    }

    public final void unlockApp() {
        SharedPreferences sharedPreferences = this.preferences;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("app_locked", false);
        editor.putLong("app_unlock_time", System.currentTimeMillis());
        editor.apply();
    }
}

/*
 * Marks the app as locked in the default preferences and opens the PIN screen. The zero-argument
 * function wrapper lets this step run as a Kotlin lambda through invoke or by a direct call to
 * lockApp, as PinLockManager.checkLock does.
 */
package com.server.auditor.ssh.client.pincode;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class LockAppAction extends Lambda implements Function0 {
    final SharedPreferences preferences;
    final Context context;
    LockAppAction(SharedPreferences sharedPreferences, Context context) {
        super(0);
        this.preferences = sharedPreferences;
        this.context = context;
    }

    @Override
    public Object invoke() {
        this.lockApp();
        return Unit.INSTANCE;
    }

    public final void lockApp() {
        SharedPreferences sharedPreferences = this.preferences;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("app_locked", true);
        editor.apply();
        Intent intent = new Intent(this.context.getApplicationContext(), PinScreenActivity.class);
        // NEW_TASK is needed because the activity is started from the application context, which
        // has no task of its own; CLEAR_TOP drops any activities above an existing PIN screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction("pin_screen_action_enter");
        this.context.getApplicationContext().startActivity(intent);
    }
}

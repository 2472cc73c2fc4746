/*
 * Tracks whether the app is in the foreground by counting started activities. When a start takes
 * the count from zero, it checks the PIN lock and posts a StopTimerEvent; any other start only
 * refreshes the unlock time. When the last started activity stops, it refreshes the unlock time if
 * the lock is enabled. It then posts a BackgroundTimeout with the configured delay on the event
 * bus. The remaining callbacks only check their argument or log.
 */
package com.server.auditor.ssh.client.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.pincode.PinLockManager;
import com.server.auditor.ssh.client.session.state.BackgroundTimeout;
import com.server.auditor.ssh.client.session.state.StopTimerEvent;
import com.server.auditor.ssh.client.utils.EventBusProvider;

import kotlin.jvm.internal.Intrinsics;
import timber.log.Timber;

public final class ForegroundTracker implements Application.ActivityLifecycleCallbacks {

    /**
     * Counts activities that have started and not yet stopped; zero means none is visible, so the
     * app is in the background.
     */
    private int startedCount;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Kotlin's Intrinsics check fails at once if the activity is null; every callback does
        // this first.
        Intrinsics.checkParameterIsNotNull(activity, "activity");
        Timber.d("AppController status > onActivityCreated: activities " + startedCount + " is cold start = "
                + TermiusApplication.isColdStart());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Intrinsics.checkParameterIsNotNull(activity, "activity");
        if (startedCount == 0) {
            Timber.d("AppController status > onActivityStarted:  app went to foreground");
            new PinLockManager().checkLock(activity);
            EventBusProvider.getEventBus().post(new StopTimerEvent());
        } else {
            new PinLockManager().refreshUnlockTime(activity);
        }
        startedCount++;
        // This is cleared after the first start, so later onActivityCreated logs report that it is
        // no longer a cold start.
        TermiusApplication.setColdStart(false);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Intrinsics.checkParameterIsNotNull(activity, "activity");
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Intrinsics.checkParameterIsNotNull(activity, "activity");
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Intrinsics.checkParameterIsNotNull(activity, "activity");
        // The decrement comes before the check, so stopping the last activity takes the count from
        // 1 to 0 and triggers the background branch.
        startedCount--;
        if (startedCount == 0) {
            Timber.d("AppController status > onActivityStopped: app went to background");
            new PinLockManager().refreshUnlockTimeIfLockEnabled(activity);
            // sessions are kept in background for the time set in Settings ("-1": always)
            String seconds = PreferenceManager.getDefaultSharedPreferences(activity).getString(
                    activity.getString(R.string.settings_key_background_timeout), "1800");
            // Seconds from settings become milliseconds: the default "1800" gives 1800000, and
            // "-1" gives -1000.
            EventBusProvider.getEventBus().post(new BackgroundTimeout(Long.parseLong(seconds) * 1000));
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Intrinsics.checkParameterIsNotNull(activity, "activity");
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Intrinsics.checkParameterIsNotNull(activity, "activity");
        Timber.d("AppController status > onActivityDestroyed: activities " + startedCount);
    }
}

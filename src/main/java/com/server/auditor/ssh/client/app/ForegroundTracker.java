package com.server.auditor.ssh.client.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.server.auditor.ssh.client.pincode.PinLockManager;

import f.d.b.c_2;
import k.a.a_2;

public final class ForegroundTracker implements Application.ActivityLifecycleCallbacks {

    private int startedCount;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        c_2.b(activity, "activity");
        a_2.b("AppController status > onActivityCreated: activities " + startedCount + " is cold start = "
                + TermiusApplication.isColdStart());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        c_2.b(activity, "activity");
        if (startedCount == 0) {
            a_2.b("AppController status > onActivityStarted:  app went to foreground");
            new PinLockManager().lockIfExpired(activity);
        } else {
            new PinLockManager().updateUnlockTime(activity);
        }
        startedCount++;
        TermiusApplication.setColdStart(false);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        c_2.b(activity, "activity");
    }

    @Override
    public void onActivityPaused(Activity activity) {
        c_2.b(activity, "activity");
    }

    @Override
    public void onActivityStopped(Activity activity) {
        c_2.b(activity, "activity");
        startedCount--;
        if (startedCount == 0) {
            a_2.b("AppController status > onActivityStopped: app went to background");
            new PinLockManager().updateUnlockTimeIfUnlocked(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        c_2.b(activity, "activity");
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        c_2.b(activity, "activity");
        a_2.b("AppController status > onActivityDestroyed: activities " + startedCount);
    }
}

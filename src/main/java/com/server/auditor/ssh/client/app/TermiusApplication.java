package com.server.auditor.ssh.client.app;

import android.app.Application;
import android.content.Context;

import com.facebook.drawee.backends.pipeline.Fresco;

public class TermiusApplication extends Application {

    private static TermiusApplication instance;

    private static boolean coldStart = true;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        coldStart = true;
        Fresco.initialize(this);
        registerActivityLifecycleCallbacks(new ForegroundTracker());
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public static Context getContext() {
        return getAppContext();
    }

    public static TermiusApplication getTermiusAppContext() {
        return instance;
    }

    public static boolean isColdStart() {
        return coldStart;
    }

    public static void setColdStart(boolean value) {
        coldStart = value;
    }

    // A fresh start of the app locks it whatever time has passed since the last unlock
    public static boolean isLockForced() {
        return coldStart;
    }
}

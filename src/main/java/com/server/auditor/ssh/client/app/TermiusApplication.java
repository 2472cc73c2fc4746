package com.server.auditor.ssh.client.app;

import android.app.Application;
import android.content.Context;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.jcraft.jsch.JSch;
import com.server.auditor.ssh.client.utils.KnownHostsFileSync;
import com.server.auditor.ssh.client.utils.binaries.BinaryInstaller;

public class TermiusApplication extends Application {

    /**
     * Set in onCreate; called earlier, getAppContext throws and getTermiusAppContext returns null.
     */
    private static TermiusApplication instance;

    private static boolean coldStart = true;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Every new process starts cold, which forces the lock.
        coldStart = true;
        Fresco.initialize(this);
        // Registered here, before any activity starts, so the tracker sees the first one.
        registerActivityLifecycleCallbacks(new ForegroundTracker());
        // Ed25519 keys through Bouncy Castle: Android has no JDK EdDSA classes for jsch's JCE ones
        JSch.setConfig("keypairgen.eddsa", "com.jcraft.jsch.bc.KeyPairGenEdDSA");
        // Generating a key pair and rebuilding one from a private key use the same class.
        JSch.setConfig("keypairgen_fromprivate.eddsa", "com.jcraft.jsch.bc.KeyPairGenEdDSA");
        JSch.setConfig("ssh-ed25519", "com.jcraft.jsch.bc.SignatureEd25519");
        // host keys that connections accept go to the known-hosts file: keep the known hosts table in step
        KnownHostsFileSync.startWatching();
        // the bundled shell of the local terminal's "bash" choice
        BinaryInstaller.install(this);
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
        // Stays as set until the process ends; a new process starts cold again.
        coldStart = value;
    }

    // A fresh start of the app locks it whatever time has passed since the last unlock
    public static boolean isLockForced() {
        return coldStart;
    }
}

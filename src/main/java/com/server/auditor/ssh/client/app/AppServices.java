/*
 * Gives one shared access point to app-wide services, created lazily as a singleton. Each getter
 * delegates to AdapterRegistry.getInstance(), and the object holds no state apart from its own
 * instance.
 */
package com.server.auditor.ssh.client.app;

import android.content.SharedPreferences;

import com.server.auditor.ssh.client.database.adapters.CompletionDBAdapter;
import com.server.auditor.ssh.client.database.adapters.SshKeyDBAdapter;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.synchronization.api.adapters.SshKeyApiAdapter;

/**
 * Entry point to the application-wide services, backed by the {@link AdapterRegistry}.
 */
public class AppServices {

    private static AppServices instance;

    /**
     * synchronized, so threads that call this for the first time at once still get a single
     * instance.
     */
    public static synchronized AppServices getInstance() {
        if (instance == null) {
            instance = new AppServices();
        }
        return instance;
    }

    private AppServices() {
    }

    public SharedPreferences getPreferences() {
        // The registry is asked again on every call, and no result is cached here.
        return AdapterRegistry.getInstance().getSharedPreferences();
    }

    public CompletionDBAdapter getCompletionDBAdapter() {
        return AdapterRegistry.getInstance().getCompletionDbAdapter();
    }

    public SshKeyDBAdapter getSshKeyDBAdapter() {
        return AdapterRegistry.getInstance().getSshKeyDbAdapter();
    }

    public SshKeyApiAdapter getSshKeyApiAdapter() {
        return AdapterRegistry.getInstance().getSshKeyApiAdapter();
    }

    public SyncServiceHelper getSyncServiceHelper() {
        return AdapterRegistry.getInstance().getSyncServiceHelper();
    }
}

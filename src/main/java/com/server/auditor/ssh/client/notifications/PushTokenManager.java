/*
 * Abstraction for getting a push token, checking Play services, and registering or unregistering a
 * device.
 */
package com.server.auditor.ssh.client.notifications;

import android.app.Activity;

public interface PushTokenManager {
    public String getToken();
    public boolean checkPlayServices(Activity activity);
    public void register(Activity activity);
    public void unregister(Activity activity);
}

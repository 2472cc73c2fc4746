/*
 * Builds the push token manager; it always returns a GCM-based registrar.
 */
package com.server.auditor.ssh.client.notifications;

import android.content.Context;

public class PushTokenManagerFactory {
    public static PushTokenManager create(Context context){
        return new GcmPushRegistrar(context);
    }
}

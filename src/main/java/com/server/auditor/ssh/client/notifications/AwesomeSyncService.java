package com.server.auditor.ssh.client.notifications;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.AppSettings;

/**
 * Receives the server's push messages (delivered to the service as intents carrying the message's data)
 * and acts on them: a change made on another device brings a sync, a subscription change refreshes the
 * account's subscription.
 */
public abstract class AwesomeSyncService extends Service {

    public static final String EXTRA_FROM = "from";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getExtras() != null) {
            onMessageReceived(intent.getStringExtra(EXTRA_FROM), intent.getExtras());
        }
        // Stops only if no newer start request has arrived since this one. Each message is handled
        // while the intent is delivered, so the service never stays running between messages.
        stopSelf(startId);
        // A killed service is not restarted without a new message.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(String from, Bundle data) {
    }

    protected void handleMessage(Bundle data) {
        // Nothing is done while signed out.
        if (data == null || !AppSettings.getInstance().isLoggedIn()) {
            return;
        }
        String type = data.getString("type", "");
        // A type containing "subscription" only refreshes the subscription. Any other type,
        // including a missing one (read as ""), brings a full sync.
        if (type.contains("subscription")) {
            AdapterRegistry.getInstance().getSyncServiceHelper().getUserSubscriptionInfo();
        } else {
            AdapterRegistry.getInstance().getSyncServiceHelper().startFullSync();
        }
    }
}

/*
 * Receives push messages: the parent service handles each one first, then its data bundle is
 * passed to handleMessage.
 */
package com.server.auditor.ssh.client.notifications.gcm;

import android.os.Bundle;

import com.server.auditor.ssh.client.notifications.AwesomeSyncService;

public class GcmIntentService extends AwesomeSyncService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        super.onMessageReceived(from, data);
        handleMessage(data);
    }

}

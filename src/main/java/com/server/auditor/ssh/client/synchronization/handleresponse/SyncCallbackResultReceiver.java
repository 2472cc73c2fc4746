package com.server.auditor.ssh.client.synchronization.handleresponse;

import android.os.Bundle;

/**
 * Receives the results that SyncIntentService sends back for each action
 * (the action name is in the bundle under "bundle_action").
 */
public interface SyncCallbackResultReceiver {

    /**
     * resultCode and the bundle contents are defined by the sender. The bundle says which action
     * the result belongs to.
     */
    void onServiceCallback(int resultCode, Bundle bundle);
}

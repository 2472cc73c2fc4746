/*
 * On an instance ID token refresh, runs the default handling and then asks the shared sync service
 * helper to activate the device.
 */
package com.server.auditor.ssh.client.notifications.gcm;

import com.google.android.gms.iid.InstanceIDListenerService;
import com.server.auditor.ssh.client.app.AdapterRegistry;

public class InstanceIdListenerService  extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh()
    {
        super.onTokenRefresh();
        AdapterRegistry.getInstance().getSyncServiceHelper().activateDevice();
    }
}

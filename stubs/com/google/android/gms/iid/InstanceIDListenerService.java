// Stand-in for Google Play services instance id (com.google.android.gms:play-services-iid 11.x), which no registry serves:
// nothing ever refreshes the token, so onTokenRefresh is only called by whoever calls it.
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

/*
 * Turns connectivity broadcasts into calls on a DualActionListener: onPrimary when a connection is
 * reported, and onSecondary when EXTRA_NO_CONNECTIVITY is true. Connected events are throttled
 * with lastEventTime. Loss events are passed on every time and do not touch the throttle.
 */
package com.server.auditor.ssh.client.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.server.auditor.ssh.client.callbacks.DualActionListener;

public class NetworkBroadcastReceiver extends BroadcastReceiver {
    private DualActionListener listener;
    /**
     * Zero means no connected event has been handled yet, so the first one always passes.
     */
    private long lastEventTime = 0;

    public void setListener(DualActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

        if (!noConnectivity) {
            long now = java.lang.System.currentTimeMillis();
            // Ignore events that arrive within 5 seconds of the last handled one
            if (lastEventTime == 0 || Math.abs(now - lastEventTime) >= 5000) {
                lastEventTime = now;
                // Has connection
                if (listener != null) {
                    listener.onPrimary();
                }
            }
        } else {
            // Has no connection
            if (listener != null) {
                listener.onSecondary();
            }
        }
    }
}

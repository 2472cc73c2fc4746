/*
 * Logs each NsdManager discovery lifecycle callback with its arguments and does nothing else.
 * Because onServiceFound is left unimplemented, subclasses must supply only that method and may
 * override the rest.
 */
package com.server.auditor.ssh.client.fragments.nsd;

import android.annotation.TargetApi;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public abstract class LoggingDiscoveryListener implements NsdManager.DiscoveryListener {


    @Override
    public void onDiscoveryStarted(String serviceType) {
        timber.log.Timber.d("onDiscoveryStarted() called with: serviceType = [%s]", serviceType);
    }

    @Override
    public void onDiscoveryStopped(String serviceType) {
        timber.log.Timber.d("onDiscoveryStopped() called with: serviceType = [%s]", serviceType);
    }

    @Override
    public void onServiceLost(NsdServiceInfo serviceInfo) {
        timber.log.Timber.d("onServiceLost() called with: serviceInfo = [%s]", serviceInfo);
    }

    @Override
    public void onStartDiscoveryFailed(String serviceType, int errorCode) {
        // The error code is the platform's NsdManager failure code, logged unchanged.
        timber.log.Timber.d("onStartDiscoveryFailed() called with: serviceType = [%s], errorCode = [%d]", serviceType, errorCode);
    }

    @Override
    public void onStopDiscoveryFailed(String serviceType, int errorCode) {
        timber.log.Timber.d("onStopDiscoveryFailed() called with: serviceType = [%s], errorCode = [%d]", serviceType, errorCode);
    }
}

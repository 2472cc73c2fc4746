package com.server.auditor.ssh.client.fragments.nsd;

import android.annotation.TargetApi;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public abstract class LoggingDiscoveryListener implements NsdManager.DiscoveryListener {


    @Override
    public void onDiscoveryStarted(String serviceType) {
        k.a.a_2.b("onDiscoveryStarted() called with: serviceType = [%s]", serviceType);
    }

    @Override
    public void onDiscoveryStopped(String serviceType) {
        k.a.a_2.b("onDiscoveryStopped() called with: serviceType = [%s]", serviceType);
    }

    @Override
    public void onServiceLost(NsdServiceInfo serviceInfo) {
        k.a.a_2.b("onServiceLost() called with: serviceInfo = [%s]", serviceInfo);
    }

    @Override
    public void onStartDiscoveryFailed(String serviceType, int errorCode) {
        k.a.a_2.b("onStartDiscoveryFailed() called with: serviceType = [%s], errorCode = [%d]", serviceType, errorCode);
    }

    @Override
    public void onStopDiscoveryFailed(String serviceType, int errorCode) {
        k.a.a_2.b("onStopDiscoveryFailed() called with: serviceType = [%s], errorCode = [%d]", serviceType, errorCode);
    }
}

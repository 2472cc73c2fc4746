/*
 * Supplies this device's description, and each getter reads its value at call time. The token and
 * app version come from AdapterRegistry, the OS release, manufacturer and model come from
 * android.os.Build, and the type is always android.
 */
package com.server.auditor.ssh.client.synchronization.api.models;

import android.os.Build;

import com.server.auditor.ssh.client.app.AdapterRegistry;

/**
 * Describes this device for the server: sent as request headers and in device requests.
 */
public class MobileDeviceHelper {

    private static final String DEVICE_TYPE = "android";

    public String getToken() {
        return AdapterRegistry.getInstance().getAndroidId();
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getType() {
        return DEVICE_TYPE;
    }

    public String getName() {
        return Build.MANUFACTURER;
    }

    public String getSubName() {
        return Build.MODEL;
    }

    public String getAppVersion() {
        return AdapterRegistry.getInstance().getAppVersion();
    }
}

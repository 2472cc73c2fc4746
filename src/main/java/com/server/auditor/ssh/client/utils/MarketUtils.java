package com.server.auditor.ssh.client.utils;

import android.content.Context;

public final class MarketUtils {

    private MarketUtils() {
    }

    // Store page of this app.
    public static String getMarketUrl(Context context) {
        // Built from this build's package name, so each application id opens its own listing.
        return "market://details?id=" + context.getPackageName();
    }
}

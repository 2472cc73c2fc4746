package com.server.auditor.ssh.client.billing;

import android.app.Activity;

/**
 * Gives the billing provider that purchases go through: the app store's billing service.
 */
public final class BillingProviderFactory {

    private BillingProviderFactory() {
    }

    /**
     * Always a new store provider bound to the given activity.
     */
    public static StoreBillingProvider create(Activity activity) {
        return new StoreBillingProvider(activity);
    }
}

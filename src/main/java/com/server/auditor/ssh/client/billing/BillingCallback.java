package com.server.auditor.ssh.client.billing;

/**
 * Told when a purchase flow started by {@link BillingManager} has been paid.
 */
public interface BillingCallback {
    /**
     * Called after the pending purchase is cleared, whether or not the provider gave a token.
     */
    void onPurchaseFinished();
}

// Stand-in for the app store's in-app billing service (Google Play Billing), which can't be had here.
// It holds no key and takes no payment: it always answers "not subscribed / unpaid"; only a test's own call
// (markPaidForTest) can make it report a paid subscription.
package com.server.auditor.ssh.client.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class StoreBillingProvider {

    private static String paidSku;
    private static String paidToken;

    /** For tests only: makes the store report a paid subscription with this SKU and purchase token. */
    public static void markPaidForTest(String sku, String purchaseToken) {
        paidSku = sku;
        paidToken = purchaseToken;
    }

    /** For tests only: back to "not subscribed / unpaid". */
    public static void resetForTest() {
        paidSku = null;
        paidToken = null;
    }

    public StoreBillingProvider(Context context) {
    }

    /** The stand-in is always reachable. */
    public boolean isReady() {
        return true;
    }

    /** Whether purchases can be made at all: the store itself can't be had. */
    public boolean isBillingAvailable() {
        return false;
    }

    /** Prices come from the store: none here. */
    public String getPrice(String sku) {
        return null;
    }

    /** Starts a purchase flow; the stand-in answers at once, unpaid unless a test marked the SKU paid. */
    public boolean launchPurchase(Activity activity, String sku, int requestCode) {
        // Starts no flow and ignores activity and requestCode; Google Play Billing shows the user
        // a purchase screen.
        return sku != null && sku.equals(paidSku);
    }

    /** Reads the store's answer to a purchase flow: unpaid unless a test marked a purchase paid. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return paidToken != null;
    }

    public String getPurchaseToken() {
        return paidToken;
    }

    public String getPurchasedSku() {
        return paidSku;
    }

    public void release() {
    }
}

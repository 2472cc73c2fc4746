/*
 * Plain request body of four strings, set once in the constructor and read only by Gson; it has no
 * getters.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Attaches a store purchase to the signed-in account.
 */
public class RestoreSubscription {

    @Expose
    @SerializedName("platform")
    private String mPlatform;

    @Expose
    @SerializedName("purchase_token")
    private String mPurchaseToken;

    @Expose
    @SerializedName("sku")
    private String mSubscriptionSku;

    @Expose
    @SerializedName("package_name")
    private String mPackageName;

    /**
     * Arguments are stored as given, with no checks for null or empty values.
     */
    public RestoreSubscription(String platform, String purchaseToken, String subscriptionSku, String packageName) {
        mPlatform = platform;
        mPurchaseToken = purchaseToken;
        mSubscriptionSku = subscriptionSku;
        mPackageName = packageName;
    }
}

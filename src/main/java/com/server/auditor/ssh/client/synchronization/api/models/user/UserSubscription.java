/*
 * Holds the subscription times from a server reply (server time, last update, end of validity) as
 * the raw strings Gson read, with getters only and no parsing.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserSubscription {

    @Expose
    @SerializedName("now")
    private String mServerTime;

    @Expose
    @SerializedName("updated_at")
    private String mUpdateAt;

    @Expose
    @SerializedName("valid_until")
    private String mValidUntil;

    public UserSubscription() {
    }

    public String getServerTime() {
        return mServerTime;
    }

    public String getUpdatedAt() {
        return mUpdateAt;
    }

    public String getValidUntil() {
        return mValidUntil;
    }
}

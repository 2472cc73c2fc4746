/*
 * Trial state read from a response. The two timestamps are kept as the raw strings the server
 * sent.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user;

import com.google.gson.annotations.SerializedName;

public class TrialStatus {

    @SerializedName("is_active")
    private boolean mActive;

    @SerializedName("created_at")
    private String mCreatedAt;

    @SerializedName("valid_until")
    private String mValidUntil;

    public boolean isActive() {
        return mActive;
    }

    public String getCreatedAt() {
        return mCreatedAt;
    }

    public String getValidUntil() {
        return mValidUntil;
    }
}

package com.server.auditor.ssh.client.synchronization.api.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Request body switching the current device on or off for the account.
 */
public class DeviceChangeStatus {

    @Expose
    @SerializedName("is_active")
    private boolean mActive;

    /**
     * True switches the device on and false switches it off. Sent as "is_active".
     */
    public DeviceChangeStatus(boolean active) {
        mActive = active;
    }
}

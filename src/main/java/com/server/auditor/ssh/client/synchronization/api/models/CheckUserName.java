package com.server.auditor.ssh.client.synchronization.api.models;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of the username check: true when the username is still free.
 */
public class CheckUserName {

    @SerializedName("result")
    private boolean mResult;

    /**
     * Stays false when the response has no "result" field.
     */
    public boolean getResult() {
        return mResult;
    }
}

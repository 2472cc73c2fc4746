package com.server.auditor.ssh.client.synchronization.api.models.user;

import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;

/**
 * Answer of the device login and device registration: the device token with the
 * account's name and key derivation salts.
 */
public class AuthResponseModel {

    @SerializedName("username")
    private String mUsername;

    @SerializedName("token")
    private String mToken;

    @SerializedName("salt")
    private String mSalt;

    @SerializedName("hmac_salt")
    private String mHmacSalt;

    /**
     * Builds a new ApiKey on every call. Any field absent from the response is passed on as null.
     */
    public ApiKey getApiKey() {
        return new ApiKey(mUsername, mToken, mSalt, mHmacSalt);
    }
}

/*
 * Holds the salt and HMAC salt the server sends, both as Base64 strings under the JSON keys salt
 * and hmac_salt.
 */
package com.server.auditor.ssh.client.synchronization.api.models;

import com.google.gson.annotations.SerializedName;

public class CryptoSpec {

    @SerializedName("salt")
    private String mBase64Salt;

    @SerializedName("hmac_salt")
    private String mBase64HMacSalt;

    public String getBase64Salt() {
        return mBase64Salt;
    }

    public String getBase64HMacSalt() {
        return mBase64HMacSalt;
    }
}

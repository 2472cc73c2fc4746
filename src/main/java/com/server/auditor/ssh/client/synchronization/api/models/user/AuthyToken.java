/*
 * Request body carrying one two-factor code, serialized by Gson under the key authy_token.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AuthyToken {

    @Expose
    @SerializedName("authy_token")
    private String mAuthyToken;

    public AuthyToken(String authyToken) {
        mAuthyToken = authyToken;
    }
}

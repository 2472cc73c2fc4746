package com.server.auditor.ssh.client.synchronization.api.models.user.errormodels;

import com.google.gson.annotations.SerializedName;

/**
 * Error body of a failed login: the two-factor errors, and whether logging in is
 * temporarily blocked after too many attempts.
 */
public class UserLoginErrorModel extends AuthyTokenErrorModel {

    /**
     * Primitive, so a body without "auth_blocked" reads as not blocked.
     */
    @SerializedName("auth_blocked")
    private boolean mAuthBlocked;

    /**
     * No-arg constructor for Gson, which fills the fields by reflection.
     */
    public UserLoginErrorModel() {
        super();
    }

    public boolean isAuthBlocked() {
        return mAuthBlocked;
    }
}

/*
 * Adds the username error list to the Authy error fields it inherits, so one reply body can report
 * both kinds of error.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user.errormodels;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ChangeUserNameErrorModel extends AuthyTokenErrorModel {

    @SerializedName("username")
    private List<String> mUsername;

    public ChangeUserNameErrorModel() {
        super();
    }

    public String getUsernameErrorMessage() {
        // Returns an empty string, not null, when there is no username error.
        if (mUsername == null || mUsername.isEmpty()) {
            return "";
        } else {
            return mUsername.get(0);
        }
    }
}

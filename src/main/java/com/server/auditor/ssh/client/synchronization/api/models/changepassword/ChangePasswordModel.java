/*
 * Request body for a password change, mapped by Gson to new_password, old_password, salt,
 * hmac_salt, objects and authy_token. The objects list holds items of any type, and Gson writes
 * each one according to its runtime class. The token comes either from the six-argument
 * constructor or from setAuthyToken; otherwise it stays null.
 */
package com.server.auditor.ssh.client.synchronization.api.models.changepassword;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ChangePasswordModel {

    @SerializedName("new_password")
    private String mNewPassword;

    @SerializedName("old_password")
    private String mOldPassword;

    @SerializedName("salt")
    private String mBase64Salt;

    @SerializedName("hmac_salt")
    private String mBase64HMacSalt;

    @SerializedName("objects")
    private List<Object> mListReEncryptionObject;

    @SerializedName("authy_token")
    private String mAuthyToken;

    public ChangePasswordModel() {
    }

    public ChangePasswordModel(String newPassword, String oldPassword, List<Object> listReEncryptionObject, String base64Salt, String base64HMacSalt) {
        mNewPassword = newPassword;
        mOldPassword = oldPassword;
        mBase64Salt = base64Salt;
        mBase64HMacSalt = base64HMacSalt;
        mListReEncryptionObject = listReEncryptionObject;
    }

    public ChangePasswordModel(String newPassword,
                               String oldPassword,
                               List<Object> listReEncryptionObject,
                               String base64Salt,
                               String base64HMacSalt,
                               String authyToken) {
        // Delegates the five shared fields to the other constructor, so this constructor only has
        // to set the token.
        this(newPassword, oldPassword, listReEncryptionObject, base64Salt, base64HMacSalt);
        mAuthyToken = authyToken;
    }

    public void setAuthyToken(String authyToken) {
        mAuthyToken = authyToken;
    }
}

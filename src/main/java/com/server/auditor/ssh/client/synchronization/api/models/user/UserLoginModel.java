/*
 * Holds the login request fields that Gson writes under the keys email, password and authy_token,
 * and lets the same object pass between Android components as a Parcelable. Callers use either
 * constructor, depending on whether a two-factor code is known, and may add a push token later
 * through its setter. writeToParcel and the Parcel constructor both handle the four strings in the
 * order email, password, Authy token, push token, so a field added to one must be added to the
 * other at the same position.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class UserLoginModel implements Parcelable {

    public static final String BUNDLE_KEY = "com.server.auditor.ssh.client.synchronization.api.models.user.UserLoginModel";

    public static final Parcelable.Creator<UserLoginModel> CREATOR = new Parcelable.Creator<UserLoginModel>() {
        @Override
        public UserLoginModel createFromParcel(Parcel source) {
            return new UserLoginModel(source);
        }

        @Override
        public UserLoginModel[] newArray(int size) {
            return new UserLoginModel[size];
        }
    };

    @SerializedName("email")
    private String mEmail;

    @SerializedName("password")
    private String mPassword;

    @SerializedName("authy_token")
    private String mAuthyToken;

    /**
     * Has no SerializedName mark, unlike the other three fields, so it is not bound to a fixed
     * JSON key.
     */
    private String mPushToken;

    /**
     * Leaves the Authy and push tokens null until a setter fills them.
     */
    public UserLoginModel(String email, String password) {
        mEmail = email;
        mPassword = password;
    }

    public UserLoginModel(String email, String password, String authyToken) {
        mEmail = email;
        mPassword = password;
        mAuthyToken = authyToken;
    }

    /**
     * Reads in exactly the order writeToParcel writes; a mismatch would put values in the wrong
     * fields.
     */
    protected UserLoginModel(Parcel in) {
        mEmail = in.readString();
        mPassword = in.readString();
        mAuthyToken = in.readString();
        mPushToken = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getAuthyToken() {
        return mAuthyToken;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getPassword() {
        return mPassword;
    }

    public String getPushToken() {
        return mPushToken;
    }

    public void setAuthyToken(String authyToken) {
        mAuthyToken = authyToken;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public void setPushToken(String pushToken) {
        mPushToken = pushToken;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mEmail);
        dest.writeString(mPassword);
        dest.writeString(mAuthyToken);
        dest.writeString(mPushToken);
    }
}

/*
 * Gson sends email, password and the two-factor code. The push token is transient, so Gson leaves
 * it out of the body, yet it is still written to the Parcel. That lets the token survive being
 * passed between components without entering the JSON.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Device login request: account email, hashed password and, when two-factor
 * authentication asks for it, the Authy code. The push token goes in a header.
 */
public class UserAuthModel implements Parcelable {

    /**
     * Equal to the fully qualified class name.
     */
    public static final String BUNDLE_KEY = "com.server.auditor.ssh.client.synchronization.api.models.user.UserAuthModel";

    public static final Parcelable.Creator<UserAuthModel> CREATOR = new Parcelable.Creator<UserAuthModel>() {
        @Override
        public UserAuthModel createFromParcel(Parcel source) {
            return new UserAuthModel(source);
        }

        @Override
        public UserAuthModel[] newArray(int size) {
            return new UserAuthModel[size];
        }
    };

    @Expose
    @SerializedName("email")
    private String mEmail;

    @Expose
    @SerializedName("password")
    private String mPassword;

    @Expose
    @SerializedName("authy_token")
    private String mAuthyToken;

    /**
     * Gson skips transient fields, so this never reaches the JSON body, while writeToParcel still
     * carries it.
     */
    private transient String mPushToken;

    /**
     * The two-factor code and push token start null and are set later through their setters.
     */
    public UserAuthModel(String email, String password) {
        mEmail = email;
        mPassword = password;
    }

    /**
     * The order matches writeToParcel, including the push token in last place.
     */
    protected UserAuthModel(Parcel in) {
        mEmail = in.readString();
        mPassword = in.readString();
        mAuthyToken = in.readString();
        mPushToken = in.readString();
    }

    public String getPushToken() {
        return mPushToken;
    }

    public void setPushToken(String pushToken) {
        mPushToken = pushToken;
    }

    public void setAuthyToken(String authyToken) {
        mAuthyToken = authyToken;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mEmail);
        dest.writeString(mPassword);
        dest.writeString(mAuthyToken);
        dest.writeString(mPushToken);
    }
}

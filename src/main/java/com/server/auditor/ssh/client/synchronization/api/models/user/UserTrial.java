/*
 * Holds trial sign-up input, an email and two password entries, which Gson sends under the keys
 * email, password1 and password2. The object can be written to a Parcel, and getters and setters
 * let callers change each field after construction.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserTrial implements Parcelable {

    @Expose
    @SerializedName("email")
    private String mUsername;

    @Expose
    @SerializedName("password1")
    private String mPassword1;

    @Expose
    @SerializedName("password2")
    private String mPassword2;

    public UserTrial(String username, String password1, String password2) {
        mUsername = username;
        mPassword1 = password1;
        mPassword2 = password2;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getPassword1() {
        return mPassword1;
    }

    public String getPassword2() {
        return mPassword2;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setPassword1(String password1) {
        mPassword1 = password1;
    }

    public void setPassword2(String password2) {
        mPassword2 = password2;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the three strings in the order email, first password, second password.
        dest.writeString(mUsername);
        dest.writeString(mPassword1);
        dest.writeString(mPassword2);
    }
}

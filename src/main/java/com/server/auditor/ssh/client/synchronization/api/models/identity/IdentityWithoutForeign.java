/*
 * Base for the identity models: holds username, label and password, exposed to Gson and marked
 * with FieldMarker, and writes them to a Parcel in that fixed order. Each subclass here calls the
 * Parcel constructor or writeToParcel first and then handles its own fields, so the three strings
 * lead the parcel data.
 */
package com.server.auditor.ssh.client.synchronization.api.models.identity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.annotations.FieldMarker;

public abstract class IdentityWithoutForeign implements Parcelable {
    @Expose
    @SerializedName("username")
    @FieldMarker
    public String mUsername;
    @Expose
    @SerializedName("label")
    @FieldMarker
    public String mLabel;
    @Expose
    @SerializedName("password")
    @FieldMarker
    public String mPassword;

    public IdentityWithoutForeign(Parcel in) {
        // Reads in the same order writeToParcel writes: username, label, password.
        mUsername = in.readString();
        mLabel = in.readString();
        mPassword = in.readString();
    }

    public IdentityWithoutForeign(String username, String label, String password) {
        mUsername = username;
        mLabel = label;
        mPassword = password;
    }

    public IdentityWithoutForeign() {
    }


    public String getLabel() {
        return mLabel;
    }

    public String getPassword() {
        return mPassword;
    }

    public String getUsername() {
        return mUsername;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mUsername);
        dest.writeString(mLabel);
        dest.writeString(mPassword);
    }
}

/*
 * Request body for a username change, optionally with a two-factor code. It is Parcelable, so it
 * can be passed between Android components and rebuilt from the same two strings.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ChangeUsernameModel implements Parcelable {

    /**
     * Android rebuilds instances through this, using the protected Parcel constructor.
     */
    public static final Parcelable.Creator<ChangeUsernameModel> CREATOR = new Parcelable.Creator<ChangeUsernameModel>() {
        @Override
        public ChangeUsernameModel createFromParcel(Parcel source) {
            return new ChangeUsernameModel(source);
        }

        @Override
        public ChangeUsernameModel[] newArray(int size) {
            return new ChangeUsernameModel[size];
        }
    };

    @Expose
    @SerializedName("username")
    private String mUsername;

    @Expose
    @SerializedName("authy_token")
    private String mAuthyToken;

    /**
     * Without a code, mAuthyToken stays null.
     */
    public ChangeUsernameModel(String username) {
        mUsername = username;
    }

    public ChangeUsernameModel(String username, String authyToken) {
        mUsername = username;
        mAuthyToken = authyToken;
    }

    /**
     * Reads the strings in the order writeToParcel writes them; changing one order without the
     * other would swap username and token.
     */
    protected ChangeUsernameModel(Parcel in) {
        mUsername = in.readString();
        mAuthyToken = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mUsername);
        dest.writeString(mAuthyToken);
    }
}

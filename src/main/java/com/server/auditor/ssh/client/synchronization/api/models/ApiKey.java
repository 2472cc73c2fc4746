/*
 * Holds the account name, device token and two salts, which Gson reads from the JSON keys
 * username, key, salt and hmac_salt. As a Parcelable, it can be passed between Android components.
 * The Parcel constructor and writeToParcel form a pair that must stay in step.
 */
package com.server.auditor.ssh.client.synchronization.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Credentials of the signed-in device: the account name, the device token that
 * authorizes requests, and the salts the account's encryption keys are derived with.
 */
public class ApiKey implements Parcelable {

    /**
     * Required by the Parcelable contract: Android calls it to rebuild single instances and arrays
     * from a Parcel.
     */
    public static final Parcelable.Creator<ApiKey> CREATOR = new Parcelable.Creator<ApiKey>() {
        @Override
        public ApiKey createFromParcel(Parcel source) {
            return new ApiKey(source);
        }

        @Override
        public ApiKey[] newArray(int size) {
            return new ApiKey[size];
        }
    };

    @SerializedName("username")
    private String mUsername;

    @SerializedName("key")
    private String mKey;

    @SerializedName("salt")
    private String mSalt;

    @SerializedName("hmac_salt")
    private String mHmacSalt;

    /**
     * The salts stay null with this constructor. The parcel round trip carries those nulls, since
     * writeString and readString accept null.
     */
    public ApiKey(String username, String key) {
        mUsername = username;
        mKey = key;
    }

    public ApiKey(String username, String key, String salt, String hmacSalt) {
        mUsername = username;
        mKey = key;
        mSalt = salt;
        mHmacSalt = hmacSalt;
    }

    /**
     * Reads the four strings in the exact order that writeToParcel writes them. Reordering either
     * side would shift every value into the wrong field.
     */
    protected ApiKey(Parcel in) {
        mUsername = in.readString();
        mKey = in.readString();
        mSalt = in.readString();
        mHmacSalt = in.readString();
    }

    public String getUsername() {
        return mUsername;
    }

    public String getKey() {
        return mKey;
    }

    public String getSalt() {
        return mSalt;
    }

    public String getHmacSalt() {
        return mHmacSalt;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mUsername);
        dest.writeString(mKey);
        dest.writeString(mSalt);
        dest.writeString(mHmacSalt);
    }
}

/*
 * Collects the device's token, OS version, type and app version from MobileDeviceHelper when
 * constructed. The push token is added afterwards through setPushToken. Gson sends all five
 * exposed fields. The Parcel path writes and reads the same five strings in a fixed order, so a
 * parceled copy matches the original.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.synchronization.api.models.MobileDeviceHelper;

/**
 * Registers this device with an old (v2) API key so that it receives a device token.
 */
public class MigrationDeviceModel implements Parcelable {

    /**
     * Android rebuilds instances from a Parcel through this, using the protected constructor.
     */
    public static final Parcelable.Creator<MigrationDeviceModel> CREATOR = new Parcelable.Creator<MigrationDeviceModel>() {
        @Override
        public MigrationDeviceModel createFromParcel(Parcel source) {
            return new MigrationDeviceModel(source);
        }

        @Override
        public MigrationDeviceModel[] newArray(int size) {
            return new MigrationDeviceModel[size];
        }
    };

    @Expose
    @SerializedName("token")
    private String mToken;

    @Expose
    @SerializedName("os_version")
    private String mOsVersion;

    @Expose
    @SerializedName("type")
    private String mType;

    @Expose
    @SerializedName("app_version")
    private String mAppVersion;

    @Expose
    @SerializedName("push_token")
    private String mPushToken;

    /**
     * The push token is not gathered here and stays null until setPushToken is called.
     */
    public MigrationDeviceModel() {
        MobileDeviceHelper helper = new MobileDeviceHelper();
        mToken = helper.getToken();
        mOsVersion = helper.getOsVersion();
        mType = helper.getType();
        mAppVersion = helper.getAppVersion();
    }

    /**
     * Five strings, read in exactly the order writeToParcel writes them; a mismatch would shift
     * every field after it.
     */
    protected MigrationDeviceModel(Parcel in) {
        mToken = in.readString();
        mOsVersion = in.readString();
        mType = in.readString();
        mAppVersion = in.readString();
        mPushToken = in.readString();
    }

    /**
     * Only affects this instance: a copy parceled before this call keeps the old push token.
     */
    public void setPushToken(String pushToken) {
        mPushToken = pushToken;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mToken);
        dest.writeString(mOsVersion);
        dest.writeString(mType);
        dest.writeString(mAppVersion);
        dest.writeString(mPushToken);
    }
}

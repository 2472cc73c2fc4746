/*
 * Describes one device for Gson under the keys id, token, os_version, type, name, subname,
 * is_active and push_token. Every field except the id has a setter, and only the id has a getter.
 */
package com.server.auditor.ssh.client.synchronization.api.models;

import com.google.gson.annotations.SerializedName;

/**
 * A device of the account, as sent when (de)activating the current device and as
 * reported with each history record.
 */
public class MobileDevice {

    /**
     * Boxed, so it is null when the JSON carries no id.
     */
    @SerializedName("id")
    private Integer mId;

    @SerializedName("token")
    private String mToken;

    @SerializedName("os_version")
    private String mOsVersion;

    @SerializedName("type")
    private String mMobileType;

    @SerializedName("name")
    private String mName;

    @SerializedName("subname")
    private String mSubName;

    /**
     * A primitive, so it is false until setActive is called, and it is written even when never
     * set.
     */
    @SerializedName("is_active")
    private boolean mActive;

    @SerializedName("push_token")
    private String mPushToken;

    public Integer getId() {
        return mId;
    }

    public void setToken(String token) {
        mToken = token;
    }

    public void setOsVersion(String osVersion) {
        mOsVersion = osVersion;
    }

    public void setMobileType(String mobileType) {
        mMobileType = mobileType;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setSubName(String subName) {
        mSubName = subName;
    }

    public void setActive(boolean active) {
        mActive = active;
    }

    public void setPushToken(String pushToken) {
        mPushToken = pushToken;
    }
}

/*
 * Proxy as received with its full server data, taken from the JSON keys id, updated_at, identity,
 * resource_uri and local_id. It has no constructor that takes values, so instances come from Gson
 * or from a Parcel. The fields are exposed through getters and there are no setters in this class.
 */
package com.server.auditor.ssh.client.synchronization.api.models.proxy;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.synchronization.api.submodels.WithRecourseId;

public class ProxyFullData extends Proxy implements Parcelable {

    @Expose
    @SerializedName("id")
    private int mId;

    @Expose
    @SerializedName("updated_at")
    private String mUpdatedAt;

    @Expose
    @SerializedName("identity")
    private WithRecourseId mIdentityId;

    @Expose
    @SerializedName("resource_uri")
    private String mResourceUri;

    @Expose
    @SerializedName("local_id")
    private Long mLocalId;

    public static final Creator<ProxyFullData> CREATOR = new Creator<ProxyFullData>() {
        public ProxyFullData createFromParcel(Parcel in) {
            return new ProxyFullData(in);
        }

        public ProxyFullData[] newArray(int size) {
            return new ProxyFullData[size];
        }
    };

    /**
     * Reads the base fields, then the id, resource URI and update time, in the order writeToParcel
     * writes them.
     */
    public ProxyFullData(Parcel in) {
        super(in);
        mId = in.readInt();
        mResourceUri = in.readString();
        mUpdatedAt = in.readString();
        mIdentityId = (WithRecourseId) in.readValue(WithRecourseId.class.getClassLoader());
    }

    public int getId() {
        return mId;
    }

    public WithRecourseId getIdentityId() {
        return mIdentityId;
    }

    public Long getLocalId() {
        return mLocalId;
    }

    public String getUpdatedAt() {
        return mUpdatedAt;
    }

    /**
     * Returns the same value as getUpdatedAt.
     */
    public String getUpdatedTime() {
        return mUpdatedAt;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(mId);
        dest.writeString(mResourceUri);
        dest.writeString(mUpdatedAt);
    }
}

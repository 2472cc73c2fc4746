/*
 * Extends the label and expression with server-side details: local id, server id, resource URI,
 * update time and a host reference of type WithRecourseId. Instances are filled through the
 * no-argument constructor, which Gson uses when reading JSON with the annotated keys, or from a
 * Parcel. The Parcel holds the base label and expression first, then the id, resource URI, update
 * time and host, in the order that writeToParcel writes them.
 */
package com.server.auditor.ssh.client.synchronization.api.models.portknocking;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.synchronization.api.submodels.WithRecourseId;

public class PortKnockingFullData extends PortKnocking implements Parcelable {

    public static final Parcelable.Creator<PortKnockingFullData> CREATOR = new Parcelable.Creator<PortKnockingFullData>() {
        @Override
        public PortKnockingFullData createFromParcel(Parcel source) {
            return new PortKnockingFullData(source);
        }

        @Override
        public PortKnockingFullData[] newArray(int size) {
            return new PortKnockingFullData[size];
        }
    };

    @Expose
    @SerializedName(value = "local_id")
    private Long mLocalId;

    /**
     * This is a primitive int, so it stays 0 when the JSON carries no id.
     */
    @Expose
    @SerializedName(value = "id")
    private int mId;

    @Expose
    @SerializedName(value = "resource_uri")
    private String mResourceUri;

    @Expose
    @SerializedName(value = "updated_at")
    private String mUpdatedAt;

    @Expose
    @SerializedName(value = "host")
    private WithRecourseId mHost;

    public PortKnockingFullData() {

    }

    public PortKnockingFullData(Parcel parcel) {
        super(parcel);
        mId = parcel.readInt();
        mResourceUri = parcel.readString();
        mUpdatedAt = parcel.readString();
        // readValue rebuilds the host from the type tag that writeValue stored, so a null host
        // stays null.
        mHost = (WithRecourseId) parcel.readValue(WithRecourseId.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public WithRecourseId getHost() {
        return mHost;
    }

    public int getId() {
        return mId;
    }

    public Long getLocalId() {
        return mLocalId;
    }

    public String getUpdatedAt() {
        return mUpdatedAt;
    }

    /**
     * Returns the same field as getUpdatedAt.
     */
    public String getUpdatedTime() {
        return this.mUpdatedAt;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(mId);
        dest.writeString(mResourceUri);
        dest.writeString(mUpdatedAt);
        dest.writeValue(mHost);
    }
}

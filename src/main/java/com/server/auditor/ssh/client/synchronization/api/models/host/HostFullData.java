/*
 * Holds the full host record as returned by the server: resource URI, update time, numeric server
 * id, optional local id, and the group, SSH-config and telnet-config references as nested
 * WithRecourseId objects. Gson fills the fields from JSON, and the only explicit constructor
 * rebuilds an instance from a Parcel. The getters expose each field so callers can map the record
 * back onto local rows.
 */
package com.server.auditor.ssh.client.synchronization.api.models.host;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.synchronization.api.submodels.WithRecourseId;

public class HostFullData extends HostWithoutForeign implements Parcelable {

    public static final Creator<HostFullData> CREATOR = new Creator<HostFullData>() {
        @Override
        public HostFullData createFromParcel(Parcel in) {
            return new HostFullData(in);
        }

        @Override
        public HostFullData[] newArray(int size) {
            return new HostFullData[size];
        }
    };
    @Expose
    @SerializedName("resource_uri")
    private String mRecourseUri;
    @Expose
    @SerializedName("updated_at")
    private String mUpdatedAt;
    @Expose
    @SerializedName("id")
    private int mId;
    @Expose
    @SerializedName("ssh_config")
    private WithRecourseId mSshConfigId;
    @Expose
    @SerializedName("telnet_config")
    private WithRecourseId mTelnetConfigId;
    @Expose
    @SerializedName("group")
    private WithRecourseId mGroupId;

    /**
     * Boxed so that a record without "local_id" leaves it null. It is neither written to nor read
     * from the parcel, so it is null after a parcel round trip.
     */
    @Expose
    @SerializedName("local_id")
    private Long mLocalId;

    /**
     * Reads in the same order writeToParcel writes: base fields, id, URI, update time, then the
     * ssh, telnet and group references. readValue uses WithRecourseId's class loader to rebuild
     * those objects.
     */
    public HostFullData(Parcel in) {
        super(in);
        mId = in.readInt();
        mRecourseUri = in.readString();
        mUpdatedAt = in.readString();
        mSshConfigId = (WithRecourseId) in.readValue(WithRecourseId.class.getClassLoader());
        mTelnetConfigId = (WithRecourseId) in.readValue(WithRecourseId.class.getClassLoader());
        mGroupId = (WithRecourseId) in.readValue(WithRecourseId.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public WithRecourseId getGroup() {
        return mGroupId;
    }

    public int getId() {
        return mId;
    }

    public Long getLocalId() {
        return mLocalId;
    }

    public String getRecourseUri() {
        return mRecourseUri;
    }

    public WithRecourseId getSshConfig() {
        return mSshConfigId;
    }

    public WithRecourseId getTelnetConfig() {
        return mTelnetConfigId;
    }

    public String getUpdatedAt() {
        return mUpdatedAt;
    }

    /**
     * writeValue stores a type tag with each reference, so a host with no group or config writes
     * null and reads back null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(mId);
        dest.writeString(mRecourseUri);
        dest.writeString(mUpdatedAt);
        dest.writeValue(mSshConfigId);
        dest.writeValue(mTelnetConfigId);
        dest.writeValue(mGroupId);
    }
}

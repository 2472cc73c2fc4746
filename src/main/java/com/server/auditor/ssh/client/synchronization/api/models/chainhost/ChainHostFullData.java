/*
 * Holds a host chain as received in full from the server: numeric id, resource URI, update time,
 * ordered host ids and SSH config id, all read by Gson from the keys shown. Getters hand these
 * values to callers, but the resource URI has no getter and is only carried through parcels. The
 * Parcel constructor reads the fields in exactly the order writeToParcel writes them, so the two
 * must change together.
 */
package com.server.auditor.ssh.client.synchronization.api.models.chainhost;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ChainHostFullData implements Parcelable {

    @Expose(serialize = true)
    @SerializedName("id")
    private int mId;

    @Expose(serialize = true)
    @SerializedName("resource_uri")
    private String mResourceUri;

    @Expose(serialize = true)
    @SerializedName("updated_at")
    private String mUpdatedAt;

    @Expose
    @SerializedName("hosts_chain")
    private List<Long> mHostIds;

    @Expose
    @SerializedName("ssh_config")
    private Long mSshConfigId;

    public ChainHostFullData() {

    }

    public ChainHostFullData(Parcel p_parcel) {
        mId = p_parcel.readInt();
        mResourceUri = p_parcel.readString();
        mUpdatedAt = p_parcel.readString();
        mHostIds = new ArrayList<>();
        // Host ids are read into a new list using Long's class loader, so after unparceling
        // mHostIds always refers to a list object of its own.
        p_parcel.readList(mHostIds, Long.class.getClassLoader());
        mSshConfigId = p_parcel.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns the stored list itself, so any change a caller makes to it shows up in this object.
     */
    public List<Long> getHostIds() {
        return mHostIds;
    }

    public int getId() {
        return mId;
    }

    public Long getSshConfigId() {
        return mSshConfigId;
    }

    public String getUpdatedAt() {
        return mUpdatedAt;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeString(mResourceUri);
        dest.writeString(mUpdatedAt);
        dest.writeList(mHostIds);
        dest.writeLong(mSshConfigId);
    }

    public static final Creator<ChainHostFullData> CREATOR = new Creator<ChainHostFullData>() {
        @Override
        public ChainHostFullData createFromParcel(Parcel in) {
            return new ChainHostFullData(in);
        }

        @Override
        public ChainHostFullData[] newArray(int size) {
            return new ChainHostFullData[size];
        }
    };
}

/*
 * A plain Parcelable pair of a host id and a tag id, which Gson maps from the host and tags keys.
 * Both fields are primitive longs, so an absent JSON key leaves them at 0. The Parcel constructor
 * reads host then tag, which is the order writeToParcel writes them.
 */
package com.server.auditor.ssh.client.synchronization.api.models.taghost;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TagHostWithForeign implements Parcelable {
    @Expose
    @SerializedName("host")
    public long mHostId;

    @Expose
    @SerializedName("tags")
    public long mTagId;

    public TagHostWithForeign() {

    }

    /**
     * The arguments come in tag-then-host order, the reverse of the field order and of the parcel
     * order.
     */
    public TagHostWithForeign(long tagId, long hostId) {
        mHostId = hostId;
        mTagId = tagId;
    }

    protected TagHostWithForeign(Parcel in) {
        mHostId = in.readLong();
        mTagId = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mHostId);
        dest.writeLong(mTagId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<TagHostWithForeign> CREATOR = new Parcelable.Creator<TagHostWithForeign>() {
        @Override
        public TagHostWithForeign createFromParcel(Parcel in) {
            return new TagHostWithForeign(in);
        }

        @Override
        public TagHostWithForeign[] newArray(int size) {
            return new TagHostWithForeign[size];
        }
    };
}

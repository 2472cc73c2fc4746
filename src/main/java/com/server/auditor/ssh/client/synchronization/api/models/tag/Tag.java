/*
 * Tag with a label and an updated_at time, both mapped by Gson. Only the label travels through a
 * Parcel, and subclasses append their own fields after it.
 */
package com.server.auditor.ssh.client.synchronization.api.models.tag;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.annotations.FieldMarker;
import com.server.auditor.ssh.client.database.models.TagDBModel;

public class Tag implements Parcelable {

    @SerializedName("label")
    @Expose
    @FieldMarker
    public String mLabel;

    @SerializedName("updated_at")
    @Expose
    public String mUpdatedAt;

    public Tag() {
    }

    /**
     * Takes only the title, so mUpdatedAt stays null.
     */
    public Tag(TagDBModel tag) {
        mLabel = tag.getTitle();
    }

    public Tag(String mLabel, String mUpdatedAt) {
        this.mLabel = mLabel;
        this.mUpdatedAt = mUpdatedAt;
    }

    public String getLabel() {
        return mLabel;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes only the label. A Tag rebuilt from a Parcel therefore has a null mUpdatedAt unless a
     * subclass restores it.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mLabel);
    }

    public static final Creator<Tag> CREATOR = new Creator<Tag>() {
        @Override
        public Tag createFromParcel(Parcel source) {
            return new Tag(source);
        }

        @Override
        public Tag[] newArray(int size) {
            return new Tag[size];
        }
    };

    /**
     * Reads the single label string written by writeToParcel; subclasses read their extras after
     * this.
     */
    protected Tag(Parcel in) {
        mLabel = in.readString();
    }
}

/*
 * Full tag record from the API, adding a server id, local_id and resource_uri to the label and
 * updated_at. getUpdatedAt turns the stored time into device-local text. The Parcel code carries
 * label, id, resource URI and updated_at in that order, but not local_id.
 */
package com.server.auditor.ssh.client.synchronization.api.models.tag;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.Time;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TagFullData extends Tag implements Parcelable {

    @SerializedName("id")
    @Expose
    private int mId;

    @SerializedName("local_id")
    @Expose
    private Long mLocalId;

    @SerializedName("resource_uri")
    @Expose
    private String mResourceUri;

    public TagFullData() {

    }

    public int getId() {
        return mId;
    }

    public Long getLocalId() {
        return mLocalId;
    }

    /**
     * Parses mUpdatedAt as an RFC 3339 time in a UTC Time, moves it to the device's current zone
     * and formats it as year-month-day hours:minutes:seconds. For example, 12:00:00 UTC on a
     * device two hours ahead gives 14:00:00. A malformed string makes parse3339 throw
     * TimeFormatException.
     */
    public String getUpdatedAt() {
        Time time = new Time("UTC+0:00");
        time.parse3339(mUpdatedAt);

        time.switchTimezone(Time.getCurrentTimezone());
        return time.format("%Y-%m-%d %H:%M:%S");
    }

    public static final Creator<TagFullData> CREATOR = new Creator<TagFullData>() {
        @Override
        public TagFullData createFromParcel(Parcel source) {
            return new TagFullData(source);
        }

        @Override
        public TagFullData[] newArray(int size) {
            return new TagFullData[size];
        }
    };

    /**
     * Tag's constructor reads the label, then this reads the id, resource URI and updated_at.
     * updated_at is restored here because Tag does not parcel it; mLocalId is not in the Parcel
     * and stays null.
     */
    public TagFullData(Parcel in) {
        super(in);
        mId = in.readInt();
        mResourceUri = in.readString();
        mUpdatedAt = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Order must match the Parcel constructor: label, then id, resource URI and updated_at.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(mId);
        dest.writeString(mResourceUri);
        dest.writeString(mUpdatedAt);
    }
}

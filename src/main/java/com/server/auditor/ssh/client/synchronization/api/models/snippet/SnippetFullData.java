/*
 * Holds a full snippet record mapped to JSON: the base snippet fields plus server id, local id,
 * updated-at string and resource URI. Its Parcelable support writes the base fields, then id,
 * resource URI and updated-at, and the Parcel constructor reads them back in that same order.
 * getUpdatedAt and getUpdatedTime both return mUpdatedAt.
 */
package com.server.auditor.ssh.client.synchronization.api.models.snippet;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SnippetFullData extends Snippet implements Parcelable {

    //region Field
    @Expose
    @SerializedName("id")
    private int mId;

    @Expose
    @SerializedName("local_id")
    private Long mLocalId;

    @Expose
    @SerializedName("updated_at")
    private String mUpdatedAt;

    @Expose
    @SerializedName("resource_uri")
    private String mResourceUri;
    //endregion

    public SnippetFullData() {
        super();
    }

    public SnippetFullData(Parcel in) {
        super(in);

        // Order must match writeToParcel: id, then resource URI, then updated-at, all after the
        // base fields.
        mId = in.readInt();
        mResourceUri = in.readString();
        mUpdatedAt = in.readString();
    }

    public String getUpdatedAt() {
        return mUpdatedAt;
    }

    public String getUpdatedTime() {
        return mUpdatedAt;
    }

    public int getId() {
        return mId;
    }

    public Long getLocalId() {
        return mLocalId;
    }

    //region Parcelable
    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<SnippetFullData> CREATOR = new Parcelable.Creator<SnippetFullData>() {
        @Override
        public SnippetFullData createFromParcel(Parcel in) {
            return new SnippetFullData(in);
        }

        @Override
        public SnippetFullData[] newArray(int size) {
            return new SnippetFullData[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(mId);
        dest.writeString(mResourceUri);
        dest.writeString(mUpdatedAt);
    }
    //endregion
}

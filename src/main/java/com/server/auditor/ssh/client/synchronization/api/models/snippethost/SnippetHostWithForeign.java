/*
 * Holds a snippet-host link as two primitive ids with JSON keys host and snippet, and parcels them
 * as two longs. Unlike SnippetHostBulk it does no database lookups, so the ids are stored exactly
 * as given.
 */
package com.server.auditor.ssh.client.synchronization.api.models.snippethost;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SnippetHostWithForeign implements Parcelable {

    //region Fields
    @Expose
    @SerializedName("host")
    public long mHostId;

    @Expose
    @SerializedName("snippet")
    public long mSnippetId;
    //endregion

    //region Constructors
    public SnippetHostWithForeign() {
    }

    /**
     * Parameters come snippet first and host second, while the parcel stores host first; keep both
     * orders straight when calling or changing it.
     */
    public SnippetHostWithForeign(long snippetId, long hostId) {
        mHostId = hostId;
        mSnippetId = snippetId;
    }
    //endregion

    //region Parcelable
    protected SnippetHostWithForeign(Parcel in) {
        // Reads host then snippet, the same order writeToParcel uses.
        mHostId = in.readLong();
        mSnippetId = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mHostId);
        dest.writeLong(mSnippetId);
    }

    public static final Creator<SnippetHostWithForeign> CREATOR = new Creator<SnippetHostWithForeign>() {
        @Override
        public SnippetHostWithForeign createFromParcel(Parcel in) {
            return new SnippetHostWithForeign(in);
        }

        @Override
        public SnippetHostWithForeign[] newArray(int size) {
            return new SnippetHostWithForeign[size];
        }
    };
    //endregion
}

/*
 * Extends the snippet payload with an updated_at timestamp string for bulk sync, filled from a
 * database model's updated-at time or given directly, and makes it Parcelable through CREATOR. The
 * parcel layout is the base snippet fields followed by mUpdatedAt, so the Parcel constructor reads
 * super's three values before the timestamp.
 */
package com.server.auditor.ssh.client.synchronization.api.models.snippet;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;

public class SnippetBulk extends Snippet implements Parcelable {


    //region Fields
    @Expose
    @SerializedName("updated_at")
    public String mUpdatedAt;
    //endregion

    //region Contructors

    protected SnippetBulk(Parcel in) {
        // super(in) must run first so the base fields are consumed before the timestamp, which
        // writeToParcel appends last.
        super(in);
        mUpdatedAt = in.readString();

    }

    public SnippetBulk() {
    }

    public SnippetBulk(String label, String expression, Boolean autoClose, String updatedAt) {
        super(label, expression, autoClose);
        mUpdatedAt = updatedAt;
    }

    public SnippetBulk(SnippetDBModel dbModel) {
        super(dbModel);
        mUpdatedAt = dbModel.getUpdatedAtTime();
    }
    //endregion

    //region Parcelable
    public static final Parcelable.Creator<SnippetBulk> CREATOR = new Parcelable.Creator<SnippetBulk>() {
        @Override
        public SnippetBulk createFromParcel(Parcel in) {
            return new SnippetBulk(in);
        }

        @Override
        public SnippetBulk[] newArray(int size) {
            return new SnippetBulk[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mUpdatedAt);
    }
    //endregion
}

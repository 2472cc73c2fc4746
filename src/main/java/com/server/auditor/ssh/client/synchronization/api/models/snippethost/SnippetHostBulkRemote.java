/*
 * Adds the server id (JSON key id) to a snippet-host link. BULK_CREATOR turns a SnippetHostDBModel
 * into a SnippetHostBulkRemote from its snippet id, host id, id on the server and updated-at time.
 * This creator and SnippetHostBulkLocal.BULK_CREATOR share the type
 * BulkItemCreator<SnippetHostBulk, SnippetHostDBModel>; only the id source and JSON key differ.
 */
package com.server.auditor.ssh.client.synchronization.api.models.snippethost;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.SnippetHostDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

import org.apache.commons.lang3.Validate;

public class SnippetHostBulkRemote extends SnippetHostBulk implements Parcelable {

    //region Field
    @Expose
    @SerializedName("id")
    private Long mId;
    //endregion

    public static final BulkApiAdapter.BulkItemCreator<SnippetHostBulk, SnippetHostDBModel> BULK_CREATOR = new BulkApiAdapter.BulkItemCreator<SnippetHostBulk, SnippetHostDBModel>() {
        @Override
        public SnippetHostBulk createItem(SnippetHostDBModel item) {
            // Validate.notNull throws NullPointerException for a null model before any getter
            // runs.
            Validate.notNull(item);
            return new SnippetHostBulkRemote(item.getSnippetId(), item.getHostId(), item.getIdOnServer(), item.getUpdatedAtTime());
        }
    };

    public SnippetHostBulkRemote(Long snippetId, Long hostId, Long id, String updatedAt) {
        super(snippetId, hostId, updatedAt);
        mId = id;
    }

    //region Parcelable
    public SnippetHostBulkRemote(Parcel in) {
        super(in);
        // The id is the last value in the parcel, so it is read after the parent constructor.
        mId = in.readLong();
    }

    public static final Creator<SnippetHostBulkRemote> CREATOR = new Creator<SnippetHostBulkRemote>() {
        @Override
        public SnippetHostBulkRemote createFromParcel(Parcel in) {
            return new SnippetHostBulkRemote(in);
        }

        @Override
        public SnippetHostBulkRemote[] newArray(int size) {
            return new SnippetHostBulkRemote[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(mId);
    }
    //endregion
}

/*
 * Adds the database-local id (JSON key local_id) to a snippet-host link. After rejecting a null
 * model, BULK_CREATOR builds a SnippetHostBulkLocal from a SnippetHostDBModel's snippet id, host
 * id, id in the database and updated-at time. Building one goes through the SnippetHostBulk
 * constructor, so each creation runs its host and snippet lookups.
 */
package com.server.auditor.ssh.client.synchronization.api.models.snippethost;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.SnippetHostDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

import org.apache.commons.lang3.Validate;

public class SnippetHostBulkLocal extends SnippetHostBulk implements Parcelable {

    //region Field
    @Expose
    @SerializedName("local_id")
    private Long mId;
    //endregion

    public static final BulkApiAdapter.BulkItemCreator<SnippetHostBulk, SnippetHostDBModel> BULK_CREATOR = new BulkApiAdapter.BulkItemCreator<SnippetHostBulk, SnippetHostDBModel>() {
        @Override
        public SnippetHostBulk createItem(SnippetHostDBModel item) {
            Validate.notNull(item);
            // Argument order is snippet id, host id, local id, then updated-at, matching the
            // constructor. Swapping the two Long ids would still compile.
            return new SnippetHostBulkLocal(item.getSnippetId(), item.getHostId(), item.getIdInDatabase(), item.getUpdatedAtTime());
        }
    };

    public SnippetHostBulkLocal(Long snippetId, Long hostId, Long id, String updatedAt) {
        super(snippetId, hostId, updatedAt);
        mId = id;
    }

    //region Parcelable
    public SnippetHostBulkLocal(Parcel in) {
        super(in);
        // Read after super(in), matching writeToParcel, which appends the id after whatever the
        // parent writes.
        mId = in.readLong();
    }

    public static final Creator<SnippetHostBulkLocal> CREATOR = new Creator<SnippetHostBulkLocal>() {
        @Override
        public SnippetHostBulkLocal createFromParcel(Parcel in) {
            return new SnippetHostBulkLocal(in);
        }

        @Override
        public SnippetHostBulkLocal[] newArray(int size) {
            return new SnippetHostBulkLocal[size];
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

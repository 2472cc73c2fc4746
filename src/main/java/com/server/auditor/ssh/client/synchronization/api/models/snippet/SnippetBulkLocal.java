/*
 * Adds the database-local id (JSON key local_id) to a bulk snippet. BULK_CREATOR turns a
 * SnippetDBModel into a SnippetBulkLocal from its title, expression, close-after-run default, id
 * in the database and updated-at time. Parcels carry the SnippetBulk layout followed by the id as
 * a long.
 */
package com.server.auditor.ssh.client.synchronization.api.models.snippet;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

public class SnippetBulkLocal extends SnippetBulk implements Parcelable {

    //region Fields
    @Expose
    @SerializedName("local_id")
    private Long mId;
    //endregion

    public static final BulkApiAdapter.BulkItemCreator<SnippetBulk,SnippetDBModel> BULK_CREATOR = new BulkApiAdapter.BulkItemCreator<SnippetBulk, SnippetDBModel>() {
        @Override
        public SnippetBulk createItem(SnippetDBModel item) {
            return new SnippetBulkLocal(item.getTitle(),item.getExpression(),item.getCloseAfterRunDefault(),item.getIdInDatabase(), item.getUpdatedAtTime());
        }
    };

    public SnippetBulkLocal(String label, String expression, Boolean autoClose, Long id, String updatedAt) {
        super(label, expression, autoClose, updatedAt);
        mId = id;
    }

    //region Parcelable
    public SnippetBulkLocal(Parcel in) {
        super(in);
        // Read last, matching writeToParcel, which appends the id after all inherited fields.
        mId = in.readLong();
    }

    public static final Creator<SnippetBulkLocal> CREATOR = new Creator<SnippetBulkLocal>() {
        @Override
        public SnippetBulkLocal createFromParcel(Parcel in) {
            return new SnippetBulkLocal(in);
        }

        @Override
        public SnippetBulkLocal[] newArray(int size) {
            return new SnippetBulkLocal[size];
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

/*
 * Adds the server-side id (JSON key id) to a bulk snippet. BULK_CREATOR builds a SnippetBulkRemote
 * from a SnippetDBModel's title, expression, close-after-run default, id on the server and
 * updated-at time. Parcels hold the SnippetBulk fields followed by the id as a long, read back in
 * that order.
 */
package com.server.auditor.ssh.client.synchronization.api.models.snippet;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

import org.apache.commons.lang3.Validate;

public class SnippetBulkRemote extends SnippetBulk implements Parcelable {


    //region Fields
    @Expose
    @SerializedName("id")
    private Long mId;
    //endregion

    public static final BulkApiAdapter.BulkItemCreator<SnippetBulk,SnippetDBModel> BULK_CREATOR = new BulkApiAdapter.BulkItemCreator<SnippetBulk, SnippetDBModel>() {
        @Override
        public SnippetBulk createItem(SnippetDBModel item) {
            // Validate.notNull throws NullPointerException on a null item, so the failure comes
            // before any getter is called rather than partway through building the item.
            Validate.notNull(item);
            return new SnippetBulkRemote(item.getTitle(), item.getExpression(), item.getCloseAfterRunDefault(), item.getIdOnServer(), item.getUpdatedAtTime());
        }
    };

    public SnippetBulkRemote(String label, String expression, Boolean autoClose, Long id, String updatedAt) {
        super(label, expression, autoClose, updatedAt);
        mId = id;
    }

    //region Parcelable
    public SnippetBulkRemote(Parcel in) {
        super(in);
        // The id is the last value writeToParcel writes, so it is read only after super(in) has
        // consumed the snippet and timestamp fields.
        mId = in.readLong();
    }

    public static final Creator<SnippetBulkRemote> CREATOR = new Creator<SnippetBulkRemote>() {
        @Override
        public SnippetBulkRemote createFromParcel(Parcel in) {
            return new SnippetBulkRemote(in);
        }

        @Override
        public SnippetBulkRemote[] newArray(int size) {
            return new SnippetBulkRemote[size];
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

/*
 * Bulk sync tag item that names the tag by its local database id, sent as local_id, along with
 * label and updated_at. BULK_CREATOR builds one from a TagDBModel. The Parcel constructor and
 * writeToParcel add the id after Tag's label, in matching order.
 */
package com.server.auditor.ssh.client.synchronization.api.models.tag;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

import org.apache.commons.lang3.Validate;

public class TagBulkLocal extends Tag implements Parcelable {

    public static final BulkApiAdapter.BulkItemCreator<Tag, TagDBModel>
            BULK_CREATOR = new BulkApiAdapter.BulkItemCreator<Tag, TagDBModel>() {
        @Override
        public Tag createItem(TagDBModel item) {
            // A null model fails here; the title, database id and updated-at time are copied as
            // they are.
            Validate.notNull(item);
            return new TagBulkLocal(item.getTitle(), item.getIdInDatabase(), item.getUpdatedAtTime());
        }
    };

    @SerializedName(value = "local_id")
    @Expose
    private Long mId;

    public TagBulkLocal(String label, Long id, String updatedAt) {
        super(label, updatedAt);
        mId = id;
    }

    /**
     * Reads the label through Tag, then the id as a primitive long, matching writeToParcel.
     * updated_at is not in the Parcel, so it comes back null.
     */
    public TagBulkLocal(Parcel in) {
        super(in);
        mId = in.readLong();
    }

    public static final Creator<TagBulkLocal> CREATOR = new Creator<TagBulkLocal>() {
        @Override
        public TagBulkLocal createFromParcel(Parcel source) {
            return new TagBulkLocal(source);
        }

        @Override
        public TagBulkLocal[] newArray(int size) {
            return new TagBulkLocal[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * writeLong takes a primitive, so mId is unboxed here and a null id throws
     * NullPointerException.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(mId);
    }
}

/*
 * A tag-host bulk item that also carries the row's local database id, sent as local_id.
 * BULK_CREATOR turns a TagHostDBModel into one of these. It passes the model's tag id, host id,
 * database id and update time to the constructor, which first runs the parent's id rewriting. When
 * parceling, mId is read and written after whatever the parent handles, so the parent's read and
 * write must stay in step for this value to land in place.
 */
package com.server.auditor.ssh.client.synchronization.api.models.taghost;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.TagHostDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

import org.apache.commons.lang3.Validate;

public class TagHostBulkLocal extends TagHostBulk implements Parcelable {

    public static final Parcelable.Creator<TagHostBulkLocal> CREATOR =
            new Parcelable.Creator<TagHostBulkLocal>() {
                @Override
                public TagHostBulkLocal createFromParcel(Parcel source) {
                    return new TagHostBulkLocal(source);
                }

                @Override
                public TagHostBulkLocal[] newArray(int size) {
                    return new TagHostBulkLocal[size];
                }
            };

    @Expose
    @SerializedName("local_id")
    private Long mId;

    public TagHostBulkLocal(Long tagId, Long hostId, Long itemId, String updatedAt) {
        super(tagId, hostId, updatedAt);
        mId = itemId;
    }

    public TagHostBulkLocal(Parcel in) {
        super(in);
        mId = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(mId);
    }

    public static final BulkApiAdapter.BulkItemCreator<TagHostBulk, TagHostDBModel> BULK_CREATOR =
            new BulkApiAdapter.BulkItemCreator<TagHostBulk, TagHostDBModel>() {
                @Override
                public TagHostBulk createItem(TagHostDBModel dbModel) {
                    // Validate.notNull throws NullPointerException on a null model before any
                    // getter is called.
                    Validate.notNull(dbModel);
                    // The tag and host ids go through the parent's lookup, so either one may end
                    // up as a "tag_set/…" or "host_set/…" string in the payload.
                    return new TagHostBulkLocal(
                            dbModel.getTagId(),
                            dbModel.getHostId(),
                            dbModel.getIdInDatabase(),
                            dbModel.getUpdatedAtTime()
                    );
                }
            };
}

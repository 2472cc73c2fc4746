/*
 * A tag-host bulk item that carries the server-side id of the link, sent as id. BULK_CREATOR maps
 * a TagHostDBModel to one of these using the model's tag id, host id, server id and update time,
 * and the parent constructor rewrites any tag or host id that has no local match. When parceling,
 * mId is read and written after whatever the parent handles, in the same position both ways.
 */
package com.server.auditor.ssh.client.synchronization.api.models.taghost;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.TagHostDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

import org.apache.commons.lang3.Validate;

public class TagHostBulkRemote extends TagHostBulk implements Parcelable {

    /**
     * The server id of the link, filled from getIdOnServer by BULK_CREATOR.
     */
    @Expose
    @SerializedName("id")
    private Long mId;

    public static final BulkApiAdapter.BulkItemCreator<TagHostBulk, TagHostDBModel> BULK_CREATOR =
            new BulkApiAdapter.BulkItemCreator<TagHostBulk, TagHostDBModel>() {
                @Override
                public TagHostBulk createItem(TagHostDBModel dbModel) {
                    // Validate.notNull throws NullPointerException on a null model before any
                    // getter runs.
                    Validate.notNull(dbModel);
                    // This differs from the local flavour only in which id is taken from the model
                    // and the JSON key it is sent under.
                    return new TagHostBulkRemote(
                            dbModel.getTagId(),
                            dbModel.getHostId(),
                            dbModel.getIdOnServer(),
                            dbModel.getUpdatedAtTime()
                    );
                }
            };

    public static final Parcelable.Creator<TagHostBulkRemote> CREATOR =
            new Parcelable.Creator<TagHostBulkRemote>() {
                @Override
                public TagHostBulkRemote createFromParcel(Parcel source) {
                    return new TagHostBulkRemote(source);
                }

                @Override
                public TagHostBulkRemote[] newArray(int size) {
                    return new TagHostBulkRemote[size];
                }
            };


    public TagHostBulkRemote(Long tagId, Long hostId, Long itemId, String updatedAt) {
        super(tagId, hostId, updatedAt);
        mId = itemId;
    }

    public TagHostBulkRemote(Parcel in) {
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
}

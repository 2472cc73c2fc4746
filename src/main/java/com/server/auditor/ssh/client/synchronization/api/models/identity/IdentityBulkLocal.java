/*
 * Bulk identity item tagged with its local database id, which Gson sends under local_id.
 * BULK_CREATOR turns a database model into one of these, and the superclass constructor decides
 * how the SSH key is referenced. Parcel data is everything IdentityBulk writes, followed by this
 * id.
 */
package com.server.auditor.ssh.client.synchronization.api.models.identity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

import org.apache.commons.lang3.Validate;

public class IdentityBulkLocal extends IdentityBulk implements Parcelable {

    @Expose
    @SerializedName("local_id")
    private Long mId;

    public IdentityBulkLocal(Parcel in) {
        super(in);
        // The id is read last because writeToParcel appends it after the superclass fields.
        mId = in.readLong();
    }

    public IdentityBulkLocal(String username, String label, String password,  Long sshKeyId, long id, String updatedAt, boolean isVisible) {
        super(username, label, password, sshKeyId, updatedAt, isVisible);
        // The id arrives as a primitive long, so mId is never null after this constructor or the
        // Parcel one.
        mId = id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Unboxing cannot meet null here, since both constructors assign mId from a primitive
        // long.
        dest.writeLong(mId);
    }

    public static final Parcelable.Creator<IdentityBulkLocal> CREATOR = new Parcelable.Creator<IdentityBulkLocal>() {
        @Override
        public IdentityBulkLocal createFromParcel(Parcel in) {
            return new IdentityBulkLocal(in);
        }

        @Override
        public IdentityBulkLocal[] newArray(int size) {
            return new IdentityBulkLocal[size];
        }
    };

    public static final BulkApiAdapter.BulkItemCreator<IdentityBulk, IdentityDBModel> BULK_CREATOR = new BulkApiAdapter.BulkItemCreator<IdentityBulk, IdentityDBModel>() {
        @Override
        public IdentityBulk createItem(IdentityDBModel elem) {
            // Validate throws on a null model before any getter runs.
            Validate.notNull(elem);
            return new IdentityBulkLocal(elem.getUsername(),
                    elem.getTitle(),
                    elem.getPassword(),
                    elem.getSshKeyId(),
                    elem.getIdInDatabase(),
                    elem.getUpdatedAtTime(),
                    elem.isVisible());
        }
    };
}

/*
 * Bulk identity item tagged with its server id, which Gson sends under the JSON key id.
 * BULK_CREATOR fills it from a database model using that model's server id. Parcel data is
 * everything IdentityBulk writes, followed by this id, and the Parcel constructor reads it back in
 * the same order.
 */
package com.server.auditor.ssh.client.synchronization.api.models.identity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

import org.apache.commons.lang3.Validate;

public class IdentityBulkRemote extends IdentityBulk implements Parcelable {

    @Expose
    @SerializedName("id")
    private Long mId;

    public IdentityBulkRemote(Parcel in) {
        super(in);
        // The id is read after the superclass fields, matching the order in writeToParcel.
        mId = in.readLong();
    }

    public IdentityBulkRemote(String username, String label, String password,  Long sshKeyId, long id, String updatedAt, boolean isVisible) {
        super(username, label, password, sshKeyId, updatedAt,  isVisible);
        // Assigned from a primitive long, so mId is non-null whichever constructor runs.
        mId = id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Appended last; a reader built by CREATOR expects it right after the SSH key value.
        dest.writeLong(mId);
    }


    public static final Parcelable.Creator<IdentityBulkRemote> CREATOR = new Parcelable.Creator<IdentityBulkRemote>() {
        @Override
        public IdentityBulkRemote createFromParcel(Parcel in) {
            return new IdentityBulkRemote(in);
        }

        @Override
        public IdentityBulkRemote[] newArray(int size) {
            return new IdentityBulkRemote[size];
        }
    };

    public static final BulkApiAdapter.BulkItemCreator<IdentityBulk, IdentityDBModel> BULK_CREATOR = new BulkApiAdapter.BulkItemCreator<IdentityBulk, IdentityDBModel>() {
        @Override
        public IdentityBulk createItem(IdentityDBModel elem) {
            // Validate throws on a null model before any field is read.
            Validate.notNull(elem);
            return new IdentityBulkRemote(elem.getUsername(),
                    elem.getTitle(),
                    elem.getPassword(),
                    elem.getSshKeyId(),
                    elem.getIdOnServer(),
                    elem.getUpdatedAtTime(),
                    elem.isVisible());
        }
    };

}

/*
 * Bulk port-knocking item that also sends the row's local database id under the key local_id.
 * BULK_CREATOR is the factory a BulkApiAdapter uses to turn each PortKnockingDBModel into such an
 * item. The Parcel form appends the id after everything PortKnockingBulk writes.
 */
package com.server.auditor.ssh.client.synchronization.api.models.portknocking;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.PortKnockingDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

public class PortKnockingBulkLocal extends PortKnockingBulk implements Parcelable {

    public static final Parcelable.Creator<PortKnockingBulkLocal> CREATOR = new Parcelable.Creator<PortKnockingBulkLocal>() {
        @Override
        public PortKnockingBulkLocal createFromParcel(Parcel source) {
            return new PortKnockingBulkLocal(source);
        }

        @Override
        public PortKnockingBulkLocal[] newArray(int size) {
            return new PortKnockingBulkLocal[size];
        }
    };

    /**
     * Builds the item from the model's title, expression, host id, local database id and update
     * time; the host id goes through the superclass lookup, so a host not found locally becomes a
     * host_set path.
     */
    public static final BulkApiAdapter.BulkItemCreator<PortKnockingBulk, PortKnockingDBModel> BULK_CREATOR = new BulkApiAdapter.BulkItemCreator<PortKnockingBulk, PortKnockingDBModel>() {
        @Override
        public PortKnockingBulk createItem(PortKnockingDBModel model) {
            return new PortKnockingBulkLocal(model.getTitle(), model.getExpression(),
                    model.getHostId(), model.getIdInDatabase(), model.getUpdatedAtTime());
        }
    };

    @Expose
    @SerializedName(value = "local_id")
    private Long mId;

    public PortKnockingBulkLocal(Parcel in) {
        super(in);
        mId = in.readLong();
    }

    public PortKnockingBulkLocal(String label, String knocking, Long hostId, Long id, String updatedAt) {
        super(label, knocking, hostId, updatedAt);
        mId = id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written last, matching the read after super(in) in the Parcel constructor.
        dest.writeLong(mId);
    }
}

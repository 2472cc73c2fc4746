/*
 * Bulk port-knocking item that carries the server-side id under the key id, alongside the fields
 * of PortKnockingBulk. BULK_CREATOR lets a BulkApiAdapter turn each PortKnockingDBModel into such
 * an item. The Parcel form appends the id after the superclass fields.
 */
package com.server.auditor.ssh.client.synchronization.api.models.portknocking;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.PortKnockingDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

public class PortKnockingBulkRemote extends PortKnockingBulk implements Parcelable {

    public static final Parcelable.Creator<PortKnockingBulkRemote> CREATOR = new Parcelable.Creator<PortKnockingBulkRemote>() {
        @Override
        public PortKnockingBulkRemote createFromParcel(Parcel source) {
            return new PortKnockingBulkRemote(source);
        }

        @Override
        public PortKnockingBulkRemote[] newArray(int size) {
            return new PortKnockingBulkRemote[size];
        }
    };

    /**
     * Works like the local creator except that it passes the model's id on the server instead of
     * its local database id; the host id still passes through the superclass lookup, which may
     * turn it into a host_set path.
     */
    public static final BulkApiAdapter.BulkItemCreator<PortKnockingBulk, PortKnockingDBModel> BULK_CREATOR = new BulkApiAdapter.BulkItemCreator<PortKnockingBulk, PortKnockingDBModel>() {
        @Override
        public PortKnockingBulk createItem(PortKnockingDBModel model) {
            return new PortKnockingBulkRemote(model.getTitle(), model.getExpression(), model.getHostId(),
                    model.getIdOnServer(), model.getUpdatedAtTime());
        }
    };

    @Expose
    @SerializedName(value = "id")
    private Long mId;

    public PortKnockingBulkRemote(Parcel in) {
        super(in);
        mId = in.readLong();
    }

    public PortKnockingBulkRemote(String label, String knocking, Long hostId, Long id, String updatedAt) {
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
        // Appended after the superclass fields; the Parcel constructor reads it back last.
        dest.writeLong(mId);
    }

}

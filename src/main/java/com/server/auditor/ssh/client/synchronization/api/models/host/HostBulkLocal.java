/*
 * Pairs the bulk host payload with the host's local database id, serialized as "local_id".
 * BULK_CREATOR is the BulkApiAdapter hook that turns a HostDBModel into this payload, so the
 * reference lookups in HostBulk run while each item is built. Parcel round trips write the base
 * host fields first and then the id, and the reading constructor consumes them in the same order.
 */
package com.server.auditor.ssh.client.synchronization.api.models.host;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

import org.apache.commons.lang3.Validate;

public class HostBulkLocal extends HostBulk implements Parcelable {
    public static final BulkApiAdapter.BulkItemCreator<HostBulk, HostDBModel> BULK_CREATOR = new BulkApiAdapter.BulkItemCreator<HostBulk, HostDBModel>() {
        // Validate.notNull stops a null item before any getter runs. The OS model type is sent by
        // its enum constant name, and the database id, not the server id, fills the id parameter.
        @Override
        public HostBulk createItem(HostDBModel item) {
            Validate.notNull(item);
            return new HostBulkLocal(item.getAddress(),
                    item.getTitle(),
                    item.getOsModelType().name(),
                    item.getIcon(),
                    item.getSshConfigId(),
                    item.getTelnetConfigId(),
                    item.getGroupId(),
                    item.getIdInDatabase(),
                    item.getUpdatedAtTime(),
                    item.getInteractionDate(),
                    item.getBackspaceType());
        }
    };
    /**
     * Local row id, sent so the host in the payload can be matched with its database row.
     */
    @Expose
    @SerializedName("local_id")
    private Long mId;

    public static final Creator<HostBulkLocal> CREATOR = new Creator<HostBulkLocal>() {
        @Override
        public HostBulkLocal createFromParcel(Parcel in) {
            return new HostBulkLocal(in);
        }

        @Override
        public HostBulkLocal[] newArray(int size) {
            return new HostBulkLocal[size];
        }
    };

    public HostBulkLocal(String hostname,
                         String label,
                         String osName,
                         String icon,
                         Long sshId,
                         Long telnetId,
                         Long groupId,
                         Long id,
                         String updatedAt,
                         String interactionDate,
                         Boolean backspaceType) {
        super(hostname, label, osName, icon, sshId, telnetId, groupId, updatedAt, interactionDate, backspaceType);
        mId = id;
    }

    /**
     * Reads the id only after super has consumed the base fields, mirroring writeToParcel;
     * swapping the order would misalign the parcel.
     */
    public HostBulkLocal(Parcel in) {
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
        // writeLong takes a primitive, so mId is unboxed here and must hold a value.
        dest.writeLong(mId);
    }
}

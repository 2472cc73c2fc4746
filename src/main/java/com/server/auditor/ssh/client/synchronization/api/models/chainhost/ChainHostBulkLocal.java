/*
 * Chain-host bulk item that also carries a local id, serialized as local_id, and is built from a
 * ChainHostsDBModel row by BULK_CREATOR. The base constructor rewrites the config and host
 * references before the id is stored here. In parcels the id is written after whatever the base
 * class writes.
 */
package com.server.auditor.ssh.client.synchronization.api.models.chainhost;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.ChainHostsDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;
import com.server.auditor.ssh.client.utils.IdListUtils;

import java.util.ArrayList;

import org.apache.commons.lang3.Validate;

public class ChainHostBulkLocal extends ChainHostBulk implements Parcelable {

    @Expose
    @SerializedName("local_id")
    private Long mId;

    public ChainHostBulkLocal(Long sshConfigId, ArrayList<Long> hostIds, Long id, String updatedAt) {
        super(sshConfigId, hostIds, updatedAt);
        mId = id;
    }

    public ChainHostBulkLocal(Parcel in) {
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

    public static final Creator<ChainHostBulkLocal> CREATOR = new Creator<ChainHostBulkLocal>() {
        @Override
        public ChainHostBulkLocal createFromParcel(Parcel in) {
            return new ChainHostBulkLocal(in);
        }

        @Override
        public ChainHostBulkLocal[] newArray(int size) {
            return new ChainHostBulkLocal[size];
        }
    };

    /**
     * Validate.notNull throws NullPointerException on a null row before any getter runs.
     * IdListUtils.parseLongList turns the row's chaining hosts value into a list of longs, and the
     * base constructor then looks up each of those ids. The local id comes from getIdInDatabase.
     */
    public static final BulkApiAdapter.BulkItemCreator<ChainHostBulk, ChainHostsDBModel> BULK_CREATOR = new BulkApiAdapter.BulkItemCreator<ChainHostBulk, ChainHostsDBModel>() {
        @Override
        public ChainHostBulk createItem(ChainHostsDBModel dbModel) {
            Validate.notNull(dbModel);
            return new ChainHostBulkLocal(Long.valueOf(dbModel.getSshConfigId()),
                    IdListUtils.parseLongList(dbModel.getChainigHosts()),
                    Long.valueOf(dbModel.getIdInDatabase()),
                    dbModel.getUpdatedAtTime());
        }
    };
}

/*
 * Known-host bulk item keyed by the row's server id, which Gson emits as id. BULK_CREATOR converts
 * a database row into this item for the bulk adapter, copying the server id, the four base fields
 * and the update time. In a parcel the id follows the KnownHostBulk fields.
 */
package com.server.auditor.ssh.client.synchronization.api.models.knownhost;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.KnownHostsDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

import org.apache.commons.lang3.Validate;

public class KnownHostBulkRemote extends KnownHostBulk implements Parcelable {

    public final static BulkApiAdapter.BulkItemCreator<KnownHostBulk, KnownHostsDBModel> BULK_CREATOR = new BulkApiAdapter.BulkItemCreator<KnownHostBulk, KnownHostsDBModel>() {
        @Override
        public KnownHostBulk createItem(KnownHostsDBModel knownHostsDBModel) {
            // Validate.notNull throws NullPointerException at once for a null row, before any
            // getter is called.
            Validate.notNull(knownHostsDBModel);
            // Uses getIdOnServer, so the item refers to the server's record rather than the local
            // row.
            return new KnownHostBulkRemote(
                    knownHostsDBModel.getIdOnServer(),
                    knownHostsDBModel.getHostname(),
                    knownHostsDBModel.getPublicKey(),
                    knownHostsDBModel.getMarker(),
                    knownHostsDBModel.getComment(),
                    knownHostsDBModel.getUpdatedAtTime());
        }
    };

    @Expose
    @SerializedName(value = "id")
    private Long mId;

    public KnownHostBulkRemote(Long id, String hostname, String publicKey, String marker, String comment, String updatedAt) {
        super(hostname, publicKey, marker, comment, updatedAt);
        mId = id;
    }

    /**
     * The base and timestamp strings are read first and the id last, which is the order
     * writeToParcel uses.
     */
    public KnownHostBulkRemote(Parcel in) {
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

    public static final Creator<KnownHostBulkRemote> CREATOR = new Creator<KnownHostBulkRemote>() {
        @Override
        public KnownHostBulkRemote createFromParcel(Parcel in) {
            return new KnownHostBulkRemote(in);
        }

        @Override
        public KnownHostBulkRemote[] newArray(int size) {
            return new KnownHostBulkRemote[size];
        }
    };
}

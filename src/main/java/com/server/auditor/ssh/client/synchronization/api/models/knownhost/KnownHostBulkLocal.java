/*
 * Known-host bulk item keyed by the row's local database id, which is sent as local_id.
 * BULK_CREATOR is the factory handed to the bulk adapter: it turns each database row into one of
 * these items, copying the local id, the four base fields and the update time. The id is parcelled
 * last, after everything KnownHostBulk writes.
 */
package com.server.auditor.ssh.client.synchronization.api.models.knownhost;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.KnownHostsDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

public class KnownHostBulkLocal extends KnownHostBulk implements Parcelable {

    /**
     * Passes the row's database id, not its server id, so the JSON carries local_id.
     */
    public final static BulkApiAdapter.BulkItemCreator<KnownHostBulk, KnownHostsDBModel> BULK_CREATOR = new BulkApiAdapter.BulkItemCreator<KnownHostBulk, KnownHostsDBModel>() {
        @Override
        public KnownHostBulk createItem(KnownHostsDBModel knownHostsDBModel) {
            return new KnownHostBulkLocal(
                    knownHostsDBModel.getIdInDatabase(),
                    knownHostsDBModel.getHostname(),
                    knownHostsDBModel.getPublicKey(),
                    knownHostsDBModel.getMarker(),
                    knownHostsDBModel.getComment(),
                    knownHostsDBModel.getUpdatedAtTime());
        }
    };

    @Expose
    @SerializedName(value = "local_id")
    private Long mId;

    /**
     * The id comes first in the argument list but is stored only after the base constructors have
     * set the other fields.
     */
    public KnownHostBulkLocal(Long id, String hostname, String publicKey, String marker, String comment, String updatedAt) {
        super(hostname, publicKey, marker, comment, updatedAt);
        mId = id;
    }

    /**
     * Reads the id after the inherited fields, matching the order in writeToParcel.
     */
    public KnownHostBulkLocal(Parcel in) {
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

    public static final Creator<KnownHostBulkLocal> CREATOR = new Creator<KnownHostBulkLocal>() {
        @Override
        public KnownHostBulkLocal createFromParcel(Parcel in) {
            return new KnownHostBulkLocal(in);
        }

        @Override
        public KnownHostBulkLocal[] newArray(int size) {
            return new KnownHostBulkLocal[size];
        }
    };
}

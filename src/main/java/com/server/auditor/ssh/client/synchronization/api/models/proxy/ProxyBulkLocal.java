/*
 * Bulk proxy item that also carries the row's local database id under the JSON key local_id.
 * BULK_CREATOR turns a ProxyDBModel into one of these for the bulk adapter, and the parcel methods
 * append the id after the fields that ProxyBulk writes.
 */
package com.server.auditor.ssh.client.synchronization.api.models.proxy;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.ProxyDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

public class ProxyBulkLocal extends ProxyBulk implements Parcelable {

    /**
     * Passes the database row id as the local id. The port Integer is unboxed, so an entity with a
     * null port throws NullPointerException.
     */
    public static final BulkApiAdapter.BulkItemCreator<ProxyBulk, ProxyDBModel> BULK_CREATOR
            = new BulkApiAdapter.BulkItemCreator<ProxyBulk, ProxyDBModel>() {

        public ProxyBulk createItem(ProxyDBModel entity) {
            ProxyBulk proxyBulk = new ProxyBulkLocal(entity.getType(), entity.getHost(),
                    entity.getPort().intValue(), entity.getIdentityId(), entity.getIdInDatabase(),
                    entity.getUpdatedAtTime());

            return proxyBulk;
        }
    };

    public static final Parcelable.Creator<ProxyBulkLocal> CREATOR
            = new Parcelable.Creator<ProxyBulkLocal>() {

        public ProxyBulkLocal createFromParcel(Parcel in) {
            return new ProxyBulkLocal(in);
        }

        public ProxyBulkLocal[] newArray(int size) {
            return new ProxyBulkLocal[size];
        }
    };

    @Expose
    @SerializedName("local_id")
    private Long mId;

    public ProxyBulkLocal(String type, String host, int port, Long identityId, Long id,
                          String updatedAt) {
        super(type, host, port, identityId, updatedAt);
        mId = id;
    }

    public ProxyBulkLocal(Parcel in) {
        super(in);
        // Must be read after super(in) because writeToParcel writes the id after all ProxyBulk
        // fields.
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

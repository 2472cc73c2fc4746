/*
 * Bulk proxy item that also carries the server id under the JSON key id. BULK_CREATOR turns a
 * ProxyDBModel into one of these for the bulk adapter, and the parcel methods append that id after
 * the fields that ProxyBulk writes.
 */
package com.server.auditor.ssh.client.synchronization.api.models.proxy;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.ProxyDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

public class ProxyBulkRemote extends ProxyBulk implements Parcelable {

    /**
     * Passes the row's server id as the id. The port Integer is unboxed, so an entity with a null
     * port throws NullPointerException.
     */
    public static final BulkApiAdapter.BulkItemCreator<ProxyBulk, ProxyDBModel> BULK_CREATOR
            = new BulkApiAdapter.BulkItemCreator<ProxyBulk, ProxyDBModel>() {

        public ProxyBulk createItem(ProxyDBModel entity) {
            ProxyBulk proxyBulk = new ProxyBulkRemote(entity.getType(), entity.getHost(),
                    entity.getPort().intValue(), entity.getIdentityId(), entity.getIdOnServer(),
                    entity.getUpdatedAtTime());

            return proxyBulk;
        }
    };

    public static final Parcelable.Creator<ProxyBulkRemote> CREATOR
            = new Parcelable.Creator<ProxyBulkRemote>() {

        public ProxyBulkRemote createFromParcel(Parcel in) {
            return new ProxyBulkRemote(in);
        }

        public ProxyBulkRemote[] newArray(int size) {
            return new ProxyBulkRemote[size];
        }
    };

    @Expose
    @SerializedName("id")
    private Long mId;

    public ProxyBulkRemote(String type, String host, int port, Long identityId, Long id,
                           String updatedAt) {
        super(type, host, port, identityId, updatedAt);
        mId = id;
    }

    public ProxyBulkRemote(Parcel in) {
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

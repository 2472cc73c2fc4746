/*
 * Adds the updated_at timestamp to the shared known-host fields, giving the payload shape that the
 * local and remote bulk variants extend with their own id. In the parcel the timestamp follows the
 * four base strings, and the Parcel constructor reads them back in that same order.
 */
package com.server.auditor.ssh.client.synchronization.api.models.knownhost;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.KnownHostsDBModel;

public class KnownHostBulk extends KnownHost implements Parcelable {

    @Expose
    @SerializedName(value = "updated_at")
    public String mUpdatedAt;

    public KnownHostBulk() {
    }

    public KnownHostBulk(String hostname, String publicKey, String marker, String comment, String updatedAt){
        super(hostname, publicKey, marker, comment);
        mUpdatedAt = updatedAt;
    }

    /**
     * The base strings must be read first, because super.writeToParcel writes them before the
     * timestamp.
     */
    protected KnownHostBulk(Parcel in) {
        super(in);
        mUpdatedAt = in.readString();
    }

    /**
     * Takes the timestamp from the row's update time, alongside the base fields.
     */
    public KnownHostBulk(KnownHostsDBModel knownHostsDBModel) {
        super(knownHostsDBModel);
        mUpdatedAt = knownHostsDBModel.getUpdatedAtTime();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mUpdatedAt);
    }

    public static final Parcelable.Creator<KnownHostBulk> CREATOR = new Parcelable.Creator<KnownHostBulk>() {
        @Override
        public KnownHostBulk createFromParcel(Parcel in) {
            return new KnownHostBulk(in);
        }

        @Override
        public KnownHostBulk[] newArray(int size) {
            return new KnownHostBulk[size];
        }
    };
}

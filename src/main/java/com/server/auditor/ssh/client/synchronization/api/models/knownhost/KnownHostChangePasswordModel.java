/*
 * Wraps a known host with its server id and the fixed set name knownhost_set, for a payload that
 * names the server collection the record belongs to. Each constructor sets the final set name
 * itself. Only the server id goes into the parcel, after the base strings; on reading, the set
 * name is restored as the constant.
 */
package com.server.auditor.ssh.client.synchronization.api.models.knownhost;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.KnownHostsDBModel;

public class KnownHostChangePasswordModel extends KnownHost {

    @Expose
    @SerializedName(value = "set_name")
    private final String mSetName;

    @Expose
    @SerializedName(value = "id")
    private long mIdOnServer;

    protected KnownHostChangePasswordModel(Parcel in) {
        super(in);
        mSetName = "knownhost_set";
        mIdOnServer = in.readLong();
    }

    public KnownHostChangePasswordModel() {
        mSetName = "knownhost_set";
    }

    /**
     * The server id is passed separately from the row, so the caller decides which value goes out
     * under id.
     */
    public KnownHostChangePasswordModel(KnownHostsDBModel dbModel, long idOnServer) {
        super(dbModel);
        mSetName = "knownhost_set";
        mIdOnServer = idOnServer;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(mIdOnServer);
    }

    public static final Parcelable.Creator<KnownHostChangePasswordModel> CREATOR = new Parcelable.Creator<KnownHostChangePasswordModel>() {
        @Override
        public KnownHostChangePasswordModel createFromParcel(Parcel in) {
            return new KnownHostChangePasswordModel(in);
        }

        @Override
        public KnownHostChangePasswordModel[] newArray(int size) {
            return new KnownHostChangePasswordModel[size];
        }
    };
}

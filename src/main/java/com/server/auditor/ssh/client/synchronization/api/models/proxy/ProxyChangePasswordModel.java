/*
 * Proxy payload identified by its server id under the JSON key id, with a fixed set_name of
 * "proxycommand_set" naming its set. It is built from a ProxyDBModel plus the server id, and
 * parceled as the base fields followed by that id.
 */
package com.server.auditor.ssh.client.synchronization.api.models.proxy;

import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.ProxyDBModel;

public class ProxyChangePasswordModel extends Proxy {

    /**
     * This constant is not written to the parcel, and every instance gets the same value when it
     * is constructed.
     */
    @Expose
    @SerializedName("set_name")
    private final String mSetName = "proxycommand_set";
    @Expose
    @SerializedName("id")
    private long mIdOnServer;

    public static final Creator<ProxyChangePasswordModel> CREATOR
            = new Creator<ProxyChangePasswordModel>() {

        public ProxyChangePasswordModel createFromParcel(Parcel in) {
            return new ProxyChangePasswordModel(in);
        }

        public ProxyChangePasswordModel[] newArray(int size) {
            return new ProxyChangePasswordModel[size];
        }
    };

    public ProxyChangePasswordModel(ProxyDBModel proxyDBModel, long idOnServer) {
        super(proxyDBModel);
        mIdOnServer = idOnServer;
    }

    protected ProxyChangePasswordModel(Parcel in) {
        super(in);
        // Read after the base fields, matching the order in writeToParcel.
        mIdOnServer = in.readLong();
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
}

package com.server.auditor.ssh.client.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.KnownHostsDBModel;

/**
 * App model of a known host entry: the host ("name", "name:port" or "[name]:port") and its
 * public key, for the known hosts list.
 */
public class KnownHost implements Parcelable {

    private long mId;
    private String mHost;
    private String mKey;

    /**
     * Copies the row's values. Later changes to the row don't show here.
     */
    public KnownHost(KnownHostsDBModel model) {
        mId = model.getIdInDatabase();
        mHost = model.getHostname();
        mKey = model.getPublicKey();
    }

    protected KnownHost(Parcel in) {
        mId = in.readLong();
        mHost = in.readString();
        mKey = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeString(mHost);
        dest.writeString(mKey);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<KnownHost> CREATOR = new Creator<KnownHost>() {
        @Override
        public KnownHost createFromParcel(Parcel in) {
            return new KnownHost(in);
        }

        @Override
        public KnownHost[] newArray(int size) {
            return new KnownHost[size];
        }
    };

    /**
     * Local id of the known hosts row.
     */
    public long getId() {
        return mId;
    }

    public String getHost() {
        return mHost;
    }

    public String getKey() {
        return mKey;
    }

    /**
     * Whether a saved host has this address (port and IPv6 brackets left out).
     */
    public boolean getIsInHosts() {
        // An entry without a host matches no saved host.
        if (mHost == null) {
            return false;
        }
        String hostname = mHost.split(":")[0].replace("[", "").replace("]", "");
        // Reads every saved host on each call. The address must match exactly, case included.
        for (Host host : AdapterRegistry.getInstance().getHostsDbAdapter().getItemsForBaseAdapter()) {
            if (hostname.equals(host.getHost())) {
                return true;
            }
        }
        return false;
    }
}

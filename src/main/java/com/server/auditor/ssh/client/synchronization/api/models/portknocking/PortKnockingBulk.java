/*
 * Extends the label and expression with a host reference and an updated-at string for bulk
 * transfer. The host is held as an Object: a Long id when the referenced host exists locally,
 * otherwise a String path, so Gson writes it as a number or as a string. The local and remote
 * subclasses append their own id after the fields this class writes to a Parcel.
 */
package com.server.auditor.ssh.client.synchronization.api.models.portknocking;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.HostDBModel;

public class PortKnockingBulk extends PortKnocking implements Parcelable {

    public static final Parcelable.Creator<PortKnockingBulk> CREATOR = new Parcelable.Creator<PortKnockingBulk>() {
        @Override
        public PortKnockingBulk createFromParcel(Parcel source) {
            return new PortKnockingBulk(source);
        }

        @Override
        public PortKnockingBulk[] newArray(int size) {
            return new PortKnockingBulk[size];
        }
    };

    @Expose
    @SerializedName(value = "host")
    private Object mHost;

    @Expose
    @SerializedName(value = "updated_at")
    public String mUpdatedAt;

    public PortKnockingBulk() {
    }

    protected PortKnockingBulk(Parcel in) {
        super(in);
        final int code = in.readInt();
        if (code == 0) {
            mHost = null;
        } else if (code == 1) {
            mHost = in.readLong();
        } else {
            mHost = in.readString();
        }
        mUpdatedAt = in.readString();
    }

    public PortKnockingBulk(String label, String knocking, Long hostId, String updatedAt) {
        super(label, knocking);
        mHost = hostId;
        mUpdatedAt = updatedAt;

        // Looks the id up among local hosts by remote id; if none is found, the id is sent as a
        // path instead, so hostId 42 gives "host_set/42". This constructor needs the
        // AdapterRegistry host adapter to be ready.
        if (hostId != null) {
            HostDBModel host = AdapterRegistry.getInstance().getHostsDbAdapter().getItemByRemoteId(hostId);
            if (host == null) {
                mHost = String.format("%s/%s", "host_set", hostId);
            }
        }
    }

    public Object getHost() {
        return mHost;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // A leading int records the host's kind: 0 for null, 1 for Long, 2 for anything else. No
        // value follows when it is 0.
        final int code;
        if (mHost == null) {
            code = 0;
        } else if (mHost instanceof Long) {
            code = 1;
        } else {
            code = 2;
        }

        dest.writeInt(code);
        if (mHost != null) {
            dest.writeValue(mHost);
        }

        dest.writeString(mUpdatedAt);
    }
}

/*
 * Port-forwarding rule bulk item that adds a host reference and updated_at to the rule fields that
 * carry no foreign key. With a server id, the constructor looks the host up through the host
 * database adapter. If no local host has that remote id, it sends a resource path instead of the
 * number. A null server id leaves the host reference unset.
 */
package com.server.auditor.ssh.client.synchronization.api.models.pfrule;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.HostDBModel;

public class RuleBulk extends RuleWithoutForeign implements Parcelable {

    /**
     * Declared as Object because it holds either a Long or a String path.
     */
    @Expose
    @SerializedName(value = "host")
    private Object mServerId;

    @Expose
    @SerializedName(value = "updated_at")
    public String mUpdatedAt;

    public RuleBulk(String type, String boundAddress, Integer localPort, Integer remotePort, String host, Long serverId,
                    String updateAt) {
        super(type, boundAddress, localPort, remotePort, host);
        if (serverId != null) {
            // Unknown hosts are referenced by their resource path instead of the plain id
            HostDBModel hostDBModel = (HostDBModel) AdapterRegistry.getInstance().getHostsDbAdapter().getItemByRemoteId(serverId);
            if (hostDBModel == null) {
                // Example: server id 42 with no matching local host gives the string host_set/42.
                mServerId = String.format("%s/%s", "host_set", serverId);
            } else {
                mServerId = serverId;
            }
        }
        mUpdatedAt = updateAt;
    }

    public RuleBulk(Parcel in) {
        super(in);
        in.readBooleanArray(new boolean[1]);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<RuleBulk> CREATOR = new Parcelable.Creator<RuleBulk>() {
        @Override
        public RuleBulk createFromParcel(Parcel in) {
            return new RuleBulk(in);
        }

        @Override
        public RuleBulk[] newArray(int size) {
            return new RuleBulk[size];
        }
    };
}

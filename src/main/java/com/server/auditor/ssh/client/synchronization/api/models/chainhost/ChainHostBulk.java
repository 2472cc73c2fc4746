/*
 * Builds the upload form of a host chain: an SSH config reference, an ordered list of host
 * references and an update time, serialized by Gson under the keys shown. The main constructor
 * looks up each id by remote id through the adapters from AdapterRegistry. An id with a matching
 * local row stays a Long; an id without one is replaced by a string made of a set name, a slash
 * and the id. The Local and Remote subclasses add their own id field and build instances from
 * database rows.
 */
package com.server.auditor.ssh.client.synchronization.api.models.chainhost;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.SshConfigDBAdapter;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.config.SshRemoteConfigDBModel;

import java.util.ArrayList;
import java.util.List;

public class ChainHostBulk implements Parcelable {

    /**
     * Declared as Object so that each entry can hold either a Long or a prefixed string; entries
     * keep the order of the hostIds argument.
     */
    @Expose(serialize = true)
    @SerializedName("hosts_chain")
    private List<Object> mHostIds = new ArrayList<>();

    @SerializedName("ssh_config")
    @Expose
    private Object mSshConfigId;

    @SerializedName("updated_at")
    @Expose
    public String mUpdatedAt;

    public ChainHostBulk() {

    }

    public ChainHostBulk(Long sshConfigId, List<Long> hostIds, String updatedAt) {
        mSshConfigId = sshConfigId;
        // Calling addAll on the fresh empty list makes index i here line up with index i of
        // hostIds, so the set call in the loop below replaces the right entry.
        mHostIds.addAll(hostIds);
        mUpdatedAt = updatedAt;

        SshConfigDBAdapter sshConfigDBAdapter = AdapterRegistry.getInstance().getSshConfigDbAdapter();
        HostsDBAdapter hostsDBAdapter = AdapterRegistry.getInstance().getHostsDbAdapter();

        //check remote config ID
        SshRemoteConfigDBModel sshRemoteConfigDBModel = sshConfigDBAdapter.getItemByRemoteId(sshConfigId);
        if (sshRemoteConfigDBModel == null) {
            // Example: sshConfigId 5 with no local config whose remote id is 5 becomes the string
            // sshconfig_set/5.
            mSshConfigId = String.format("%s/%s", "sshconfig_set", mSshConfigId);
        }

        //check remote host ID
        for (int i = 0; i < hostIds.size(); ++i) {
            Long hostId = hostIds.get(i);
            HostDBModel hostModel = hostsDBAdapter.getItemByRemoteId(hostId);
            if (hostModel == null) {
                // Example: for hostIds [3, 8] where only 8 has no local host by remote id, the
                // list becomes [3, host_set/8].
                mHostIds.set(i, String.format("%s/%s", "host_set", hostId));
            }
        }

    }

    public ChainHostBulk(Parcel p_parcel) {
        p_parcel.readBooleanArray(new boolean[2]);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ChainHostBulk> CREATOR = new Creator<ChainHostBulk>() {
        @Override
        public ChainHostBulk createFromParcel(Parcel in) {
            return new ChainHostBulk(in);
        }

        @Override
        public ChainHostBulk[] newArray(int size) {
            return new ChainHostBulk[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}

/*
 * Builds the host payload for bulk synchronization with the server. It adds the update time and
 * the group, SSH-config and telnet-config references to the shared host fields of
 * HostWithoutForeign. Each reference is held as Object so Gson can write it either as the raw
 * numeric id or as a "<set>/<id>" string. The constructor picks the form by asking the database
 * adapters from AdapterRegistry whether an item with that remote id exists locally. HostBulkLocal
 * and HostBulkRemote extend it by adding the local or the server id.
 */
package com.server.auditor.ssh.client.synchronization.api.models.host;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.app.AdapterRegistry;

public class HostBulk extends HostWithoutForeign implements Parcelable {
    @Expose
    @SerializedName("updated_at")
    private String mUpdatedAt;

    /**
     * Holds either the Long group id or its "group_set/<id>" string, so the JSON "group" value
     * comes out as a number or as a string.
     */
    @Expose
    @SerializedName("group")
    private Object mGroupId;

    @Expose
    @SerializedName("ssh_config")
    private Object mSshConfigId;

    @Expose
    @SerializedName("telnet_config")
    private Object mTelnetConfigId;

    public static final Creator<HostBulk> CREATOR = new Creator<HostBulk>() {
        @Override
        public HostBulk createFromParcel(Parcel in) {
            return new HostBulk(in);
        }

        @Override
        public HostBulk[] newArray(int size) {
            return new HostBulk[size];
        }
    };

    /**
     * Assigns all three references as Long first, so a reference that is null or found locally
     * keeps its numeric form.
     */
    public HostBulk(String hostname,
                    String label,
                    String osName,
                    String icon,
                    Long sshId,
                    Long telnetId,
                    Long groupId,
                    String updatedAt,
                    String interactionDate,
                    Boolean backspaceType) {
        super(hostname, label, osName, icon, interactionDate, backspaceType);
        mGroupId = groupId;
        mSshConfigId = sshId;
        mTelnetConfigId = telnetId;
        mUpdatedAt = updatedAt;

        // References unknown locally are sent as "<set>/<id>" paths
        if (groupId != null &&
                AdapterRegistry.getInstance()
                        .getGroupDbAdapter()
                        .getItemByRemoteId(groupId) == null) {
            // For example, groupId 42 with no local group whose remote id is 42 becomes
            // "group_set/42". The null check keeps a missing group as null and out of the lookup.
            mGroupId = String.format("%s/%s",
                    "group_set",
                    mGroupId);
        }

        if (sshId != null &&
                AdapterRegistry.getInstance()
                        .getSshConfigDbAdapter()
                        .getItemByRemoteId(sshId) == null) {
            mSshConfigId = String.format("%s/%s",
                    "sshconfig_set",
                    mSshConfigId);
        }

        if (telnetId != null &&
                AdapterRegistry.getInstance()
                        .getTelnetConfigDbAdapter()
                        .getItemByRemoteId(telnetId) == null) {
            mTelnetConfigId = String.format("%s/%s",
                    "telnetconfig_set",
                    mTelnetConfigId);
        }
    }

    /**
     * Restores only the base host fields through super, matching writeToParcel, which writes only
     * those.
     */
    public HostBulk(Parcel in) {
        super(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }
}

/*
 * Host payload whose group, SSH-config and telnet-config references are plain Long ids. They are
 * sent unchanged under "group", "ssh_config" and "telnet_config", with no local lookup or path
 * rewriting. Parcel support appends the three ids after the base host fields.
 */
package com.server.auditor.ssh.client.synchronization.api.models.host;

import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class HostWithForeign extends HostWithoutForeign {
    @Expose
    @SerializedName("group")
    private Long mGroupId;

    @Expose
    @SerializedName("ssh_config")
    private Long mSshConfigId;

    @Expose
    @SerializedName("telnet_config")
    private Long mTelnetConfigId;

    public static final Creator<HostWithForeign> CREATOR = new Creator<HostWithForeign>() {
        @Override
        public HostWithForeign createFromParcel(Parcel in) {
            return new HostWithForeign(in);
        }

        @Override
        public HostWithForeign[] newArray(int size) {
            return new HostWithForeign[size];
        }
    };

    /**
     * Stores the three ids as given, so a null reference is serialized as null or omitted, per the
     * Gson settings.
     */
    public HostWithForeign(String hostname,
                           String label,
                           String osName,
                           String icon,
                           Long sshId,
                           Long telnetId,
                           Long groupId,
                           String interactionDate,
                           Boolean backspaceType) {
        super(hostname, label, osName, icon, interactionDate, backspaceType);
        mGroupId = groupId;
        mSshConfigId = sshId;
        mTelnetConfigId = telnetId;
    }

    /**
     * Reads ssh, telnet and then group, which differs from the order the fields are declared in.
     * This order must stay in step with writeToParcel.
     */
    public HostWithForeign(Parcel in) {
        super(in);
        mSshConfigId = (Long) in.readValue(Long.class.getClassLoader());
        mTelnetConfigId = (Long) in.readValue(Long.class.getClassLoader());
        mGroupId = (Long) in.readValue(Long.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // writeValue tags each value, so a null id survives the round trip, which writeLong could
        // not carry.
        dest.writeValue(mSshConfigId);
        dest.writeValue(mTelnetConfigId);
        dest.writeValue(mGroupId);
    }
}

/*
 * Group model for the sync API that adds nullable ids of an SSH config, a Telnet config and a
 * parent group to the label kept by the base class. Gson maps these ids to ssh_config,
 * telnet_config and parent_group. For Parcel transport, writeToParcel writes the base label first
 * and then the three ids. The Parcel constructor reads them back in that same order, so the two
 * methods must change together. CREATOR rebuilds instances through that constructor.
 */
package com.server.auditor.ssh.client.synchronization.api.models.group;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GroupWithForeign extends GroupWithoutForeign {

    @SerializedName("ssh_config")
    @Expose
    private Long mSshConfigId;

    @SerializedName("telnet_config")
    @Expose
    private Long mTelnetConfigId;

    @SerializedName("parent_group")
    @Expose
    private Long mParentGroupId;

    public GroupWithForeign() {}

    public GroupWithForeign(Parcel in) {
        super(in);
        // Parcel readValue gives back null for a null written by writeValue, so an unset id stays
        // null rather than becoming zero.
        mSshConfigId = (Long) in.readValue(Long.class.getClassLoader());
        mTelnetConfigId = (Long) in.readValue(Long.class.getClassLoader());
        mParentGroupId = (Long) in.readValue(Long.class.getClassLoader());
    }

    public GroupWithForeign(String label, Long sshConfigId, Long telnetConfigId, Long parentGroupId) {
        super(label);
        mSshConfigId = sshConfigId;
        mTelnetConfigId = telnetConfigId;
        mParentGroupId = parentGroupId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeValue(mSshConfigId);
        dest.writeValue(mTelnetConfigId);
        dest.writeValue(mParentGroupId);
    }

    public Long getParentGroupId() {
        return mParentGroupId;
    }

    public Long getSshConfigId() { return mSshConfigId; }

    public Long getTelnetConfigId() { return mTelnetConfigId; }

    public static final Parcelable.Creator<GroupWithForeign> CREATOR = new Parcelable.Creator<GroupWithForeign>() {
        @Override
        public GroupWithForeign createFromParcel(Parcel in) {
            return new GroupWithForeign(in);
        }

        @Override
        public GroupWithForeign[] newArray(int size) {
            return new GroupWithForeign[size];
        }
    };
}

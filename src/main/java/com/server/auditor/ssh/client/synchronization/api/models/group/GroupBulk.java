/*
 * Upload form of a group: the name from GroupWithoutForeign plus an update time and references to
 * an SSH config, a Telnet config and a parent group. The main constructor checks each non-null
 * reference against local rows by remote id through the adapters from AdapterRegistry. A reference
 * with a matching row stays a Long; one without becomes a string such as group_set/12. getParentId
 * turns either form back into a number, and parentGroupId and currentId expose the values through
 * IParentGroup.
 */
package com.server.auditor.ssh.client.synchronization.api.models.group;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.SshConfigDBAdapter;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.config.SshRemoteConfigDBModel;
import com.server.auditor.ssh.client.database.models.config.TelnetRemoteConfigDBModel;

public class GroupBulk extends GroupWithoutForeign implements Parcelable, IParentGroup {

    @SerializedName("updated_at")
    @Expose(serialize = true)
    public String mUpdatedAt;

    /**
     * Declared as Object so it can hold either a Long or a prefixed string; the Telnet config and
     * parent group fields below work the same way.
     */
    @SerializedName("ssh_config")
    @Expose(serialize = true)
    private Object mSshConfigId;

    @SerializedName("telnet_config")
    @Expose(serialize = true)
    private Object mTelnetConfigId;

    @SerializedName("parent_group")
    @Expose(serialize = true)
    private Object mGroupId;

    /**
     * Holds the constructor's groupId argument as a plain Long, even when mGroupId has been
     * rewritten into a string.
     */
    private Long mCurrentId;

    public GroupBulk() {
    }

    @Override
    public Long parentGroupId() {
        return getParentId();
    }

    @Override
    public Long currentId() {
        return mCurrentId;
    }

    public Long getParentId() {
        // A null mGroupId means there is no parent group, and null is returned.
        if (mGroupId == null) {
            return null;
        } else {
            Long id;

            if (mGroupId instanceof Long) {
                id = (Long) mGroupId;
            } else {
                // Example: in group_set/12 the last slash is at index 9, so the substring from
                // index 10 is 12 and the result is 12L. A string with no slash gives an index of
                // -1, and the whole string is parsed.
                int index = ((String) mGroupId).lastIndexOf("/");
                id = Long.parseLong(((String) mGroupId).substring(index + 1, ((String) mGroupId).length()));
            }

            return id;
        }
    }

    public GroupBulk(String groupName, Long sshConfigId, Long telnetConfigId, Long groupId, String updatedAt) {
        super(groupName);
        mUpdatedAt = updatedAt;
        mSshConfigId = sshConfigId;
        mTelnetConfigId = telnetConfigId;

        if (groupId != null) {
            mGroupId = groupId;
        } else {
            mGroupId = null;
        }
        mCurrentId = groupId;

        //check remote config ID
        if (sshConfigId != null) {
            // Each lookup runs only for a non-null id, so a group with no configs and no parent
            // makes no adapter calls.
            SshConfigDBAdapter sshConfigDBAdapter = AdapterRegistry.getInstance().getSshConfigDbAdapter();
            SshRemoteConfigDBModel sshRemoteConfigDBModel = sshConfigDBAdapter.getItemByRemoteId(sshConfigId);
            if (sshRemoteConfigDBModel == null) {
                mSshConfigId = String.format("%s/%s", "sshconfig_set", mSshConfigId);
            }
        }

        //check telnet config ID
        if (telnetConfigId != null) {
            TelnetRemoteConfigDBModel telnetRemoteConfigDBModel = AdapterRegistry.getInstance().getTelnetConfigDbAdapter().getItemByRemoteId(telnetConfigId);
            if (telnetRemoteConfigDBModel == null) {
                mTelnetConfigId = String.format("%s/%s", "telnetconfig_set", mTelnetConfigId);
            }
        }

        //check remote group ID
        if (groupId != null) {
            GroupDBModel groupModel = AdapterRegistry.getInstance().getGroupDbAdapter().getItemByRemoteId(groupId);
            if (groupModel == null) {
                mGroupId = String.format("%s/%s", "group_set", mGroupId);
            }
        }
    }

    public GroupBulk(Parcel in) {
        super(in);
        // Fields are read in the order writeToParcel writes them. readValue keeps the runtime
        // type, so a Long comes back as a Long and a prefixed string as a String, which
        // getParentId depends on.
        mSshConfigId = in.readValue(GroupBulk.class.getClassLoader());
        mTelnetConfigId = in.readValue(GroupBulk.class.getClassLoader());
        mGroupId = in.readValue(GroupBulk.class.getClassLoader());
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
        dest.writeValue(mGroupId);
    }

    public static final Creator<GroupBulk> CREATOR = new Creator<GroupBulk>() {
        @Override
        public GroupBulk createFromParcel(Parcel in) {
            return new GroupBulk(in);
        }

        @Override
        public GroupBulk[] newArray(int size) {
            return new GroupBulk[size];
        }
    };
}

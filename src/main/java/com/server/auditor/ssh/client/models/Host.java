/*
 * Extends Connection with a group, an OS name, last-connection and interaction dates and a use
 * counter, and converts between this model and HostDBModel rows. A saved host reports its own id
 * as its host id, so a connection copied from it through Connection's copy constructor points back
 * to it. toDBModel builds a fresh row for given config and group ids, while patchHostDBModel edits
 * an existing row and keeps its ids, sync data and usage fields. The Parcel constructor reads the
 * Connection fields first, then the same group and usage fields writeToParcel writes, so the two
 * must change together.
 */
package com.server.auditor.ssh.client.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.icons.HostIconResolver;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;

/**
 * App model of a saved host (a row of the hosts table with its configs) or of a host being
 * edited before it is saved.
 */
public class Host extends Connection {

    /**
     * Null when the host is in no group; only its title, id, parent id and SSH and telnet config
     * ids survive parcelling.
     */
    private GroupDBModel mGroup;
    /**
     * Name of a HostIconResolver.OsModelType constant; anything else, including empty or null,
     * maps to none.
     */
    private String mOs;
    private String mRecentConnectionDate;
    private String mInteractionDate;
    private int mUseCounter;

    public Host(String host) {
        super(host);
    }

    public Host(String host, String alias, SshProperties sshProperties) {
        super(host);
        mAlias = alias;
        mSshProperties = sshProperties;
    }

    public Host(String host, String alias, LocalProperties localProperties) {
        super(host);
        mAlias = alias;
        mLocalProperties = localProperties;
    }

    public Host(String host, String alias, SshProperties sshProperties,
                TelnetProperties telnetProperties, LocalProperties localProperties,
                GroupDBModel group, Boolean backspaceType) {
        super(host);
        mAlias = alias;
        mSshProperties = sshProperties;
        mTelnetProperties = telnetProperties;
        mLocalProperties = localProperties;
        mGroup = group;
        mBackspaceType = backspaceType;
    }

    /**
     * Full constructor for a stored host: the id goes into Connection's mId, which getHostId then
     * also reports.
     */
    public Host(String host, String alias, SshProperties sshProperties,
                TelnetProperties telnetProperties, LocalProperties localProperties,
                GroupDBModel group, String os, long id, String recentConnectionDate,
                String interactionDate, int useCounter, Boolean backspaceType) {
        this(host, alias, sshProperties, telnetProperties, localProperties, group, backspaceType);
        mOs = os;
        mId = id;
        mRecentConnectionDate = recentConnectionDate;
        mInteractionDate = interactionDate;
        mUseCounter = useCounter;
    }

    protected Host(Parcel in) {
        super(in);
        // A zero flag byte means no group was written, and the group fields are then absent from
        // the parcel.
        if (in.readByte() != 0) {
            mGroup = new GroupDBModel(in.readString());
            mGroup.setIdInDatabase(in.readLong());
            mGroup.setParentGroupId((Long) in.readValue(Long.class.getClassLoader()));
            mGroup.setSshConfigId((Long) in.readValue(Long.class.getClassLoader()));
            mGroup.setTelnetConfigId((Long) in.readValue(Long.class.getClassLoader()));
        }
        mOs = in.readString();
        mRecentConnectionDate = in.readString();
        mInteractionDate = in.readString();
        mUseCounter = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByte((byte) (mGroup != null ? 1 : 0));
        if (mGroup != null) {
            dest.writeString(mGroup.getTitle());
            dest.writeLong(mGroup.getIdInDatabase());
            dest.writeValue(mGroup.getParentGroupId());
            dest.writeValue(mGroup.getSshConfigId());
            dest.writeValue(mGroup.getTelnetConfigId());
        }
        dest.writeString(mOs);
        dest.writeString(mRecentConnectionDate);
        dest.writeString(mInteractionDate);
        dest.writeInt(mUseCounter);
    }

    public static final Parcelable.Creator<Host> CREATOR = new Parcelable.Creator<Host>() {
        @Override
        public Host createFromParcel(Parcel in) {
            return new Host(in);
        }

        @Override
        public Host[] newArray(int size) {
            return new Host[size];
        }
    };

    /**
     * A saved host is its own host: its local id, or null while it is not saved.
     */
    @Override
    public Long getHostId() {
        // An id of -1 or 0 means not stored and becomes null; an id of 12 gives 12.
        return mId > 0 ? mId : null;
    }

    public GroupDBModel getGroup() {
        return mGroup;
    }

    @Override
    public HostIconResolver.OsModelType getOsModelType() {
        // The check matters for null: valueOf would throw NullPointerException, which the catch
        // below does not handle.
        if (!TextUtils.isEmpty(mOs)) {
            try {
                return HostIconResolver.OsModelType.valueOf(mOs);
            } catch (IllegalArgumentException e) {
                // an unknown name shows the generic icon
            }
        }
        return HostIconResolver.OsModelType.none;
    }

    /**
     * Title of the host in lists: its alias, else its address.
     */
    public String getHeaderText() {
        return TextUtils.isEmpty(mAlias) ? mHost : mAlias;
    }

    /**
     * Name the user knows the host by: its alias, else user@address.
     */
    public String getReadableHostname() {
        if (!TextUtils.isEmpty(mAlias)) {
            return mAlias;
        }
        String user = getSafeSshProperties().getUser();
        return TextUtils.isEmpty(user) ? mHost : user + "@" + mHost;
    }

    public String getRecentConnectionDate() {
        return mRecentConnectionDate;
    }

    public String getInteractionDate() {
        return mInteractionDate;
    }

    public void setInteractionDate(String interactionDate) {
        mInteractionDate = interactionDate;
    }

    public int getUseCounter() {
        return mUseCounter;
    }

    /**
     * The host as a new row of the hosts table, pointing at the given stored configs and group.
     */
    public HostDBModel toDBModel(Long sshConfigId, Long telnetConfigId, Long localConfigId,
                                 Long groupId, String recentConnectionDate, String interactionDate) {
        // The icon is left null and the OS type comes from getOsModelType, so an unknown OS name
        // is stored as none.
        return new HostDBModel(mAlias, null, mHost, getOsModelType(), sshConfigId, telnetConfigId,
                localConfigId, groupId, recentConnectionDate, interactionDate, mUseCounter,
                mBackspaceType);
    }

    /**
     * The stored row {@code oldModel} with the address, alias, group and backspace mode of this
     * host; ids, configs and usage data are kept.
     */
    public HostDBModel patchHostDBModel(HostDBModel oldModel) {
        // Only a group already stored (positive id) is linked; no group, or a group whose id is 0
        // or less, leaves the host ungrouped.
        Long groupId = mGroup != null && mGroup.getIdInDatabase() > 0 ? mGroup.getIdInDatabase() : null;
        HostDBModel model = new HostDBModel(mAlias, oldModel.getIcon(), mHost,
                oldModel.getOsModelType(), oldModel.getSshConfigId(), oldModel.getTelnetConfigId(),
                oldModel.getLocalConfigId(), groupId, oldModel.getRecentConnectionDate(),
                oldModel.getInteractionDate(), oldModel.getUseCounter(), mBackspaceType);
        // These copies keep the row the same record locally and on the server, with its sync
        // status and update time untouched.
        model.setIdInDatabase(oldModel.getIdInDatabase());
        model.setIdOnServer(oldModel.getIdOnServer());
        model.setUpdatedAtTime(oldModel.getUpdatedAtTime());
        model.setStatus(oldModel.getStatus());
        return model;
    }
}

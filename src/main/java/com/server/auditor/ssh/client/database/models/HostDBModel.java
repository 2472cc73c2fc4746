/*
 * Holds one host row: title, icon, address, operating system type, group and config references,
 * connection dates, a use counter and a backspace setting. The cursor constructor reads the row
 * and treats several columns as optional, and toContentValues writes the same columns back on top
 * of the inherited sync fields. A static factory builds a copy whose group and config references
 * point at server ids where these exist. getLongOrNull is shared with GroupDBModel for nullable
 * foreign keys.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.icons.HostIconResolver;

public class HostDBModel extends SyncableModel {

    private String mTitle;
    private String mIcon;
    private String mAddress;
    /**
     * Never null through the setter or the cursor constructor: a missing or unknown value leaves
     * none.
     */
    private HostIconResolver.OsModelType mOsModelType = HostIconResolver.OsModelType.none;
    /**
     * Read-only companion parsed from the same host_os text; null when that text is absent or is
     * not a LegacyOsType name, and never written back.
     */
    private HostIconResolver.LegacyOsType mOsName;
    private Long mGroupId;
    private Long mSshConfigId;
    private Long mTelnetConfigId;
    private Long mLocalConfigId;
    private String mRecentConnectionDate;
    private String mInteractionDate;
    /**
     * Stays 0 when the cursor lacks use_counter.
     */
    private int mUseCounter = 0;
    /**
     * Three states: null when nothing is stored, true from a stored 1, false from any other
     * number.
     */
    private Boolean mBackspaceType;

    /**
     * All ids and dates stay null and the OS type stays none.
     */
    public HostDBModel(String title, String icon, String address) {
        mTitle = title;
        mIcon = icon;
        mAddress = address;
    }

    public HostDBModel(String title, String icon, String address, HostIconResolver.OsModelType osModelType,
                       Long sshConfigId, Long telnetConfigId, Long localConfigId, Long groupId,
                       String recentConnectionDate, String interactionDate, int useCounter,
                       Boolean backspaceType) {
        this(title, icon, address);
        // Goes through the setter so a null OS type becomes none.
        setOsModelType(osModelType);
        mSshConfigId = sshConfigId;
        mTelnetConfigId = telnetConfigId;
        mLocalConfigId = localConfigId;
        mGroupId = groupId;
        mRecentConnectionDate = recentConnectionDate;
        mInteractionDate = interactionDate;
        mUseCounter = useCounter;
        mBackspaceType = backspaceType;
    }

    public HostDBModel(Cursor cursor) {
        super(cursor);
        mTitle = cursor.getString(cursor.getColumnIndex("title"));
        mIcon = cursor.getString(cursor.getColumnIndex("icon"));
        mAddress = cursor.getString(cursor.getColumnIndex("address"));
        // The one host_os string is parsed against two enums independently, so a value may match
        // one, both or neither.
        String os = cursor.getString(cursor.getColumnIndex("host_os"));
        if (os != null) {
            try {
                mOsModelType = HostIconResolver.OsModelType.valueOf(os);
            } catch (IllegalArgumentException e) {
                mOsModelType = HostIconResolver.OsModelType.none;
            }
            try {
                mOsName = HostIconResolver.LegacyOsType.valueOf(os);
            } catch (IllegalArgumentException e) {
                mOsName = null;
            }
        }
        // Foreign keys use getLongOrNull so a NULL column stays null instead of becoming 0.
        mGroupId = getLongOrNull(cursor, "group_id");
        mSshConfigId = getLongOrNull(cursor, "ssh_config_id");
        mTelnetConfigId = getLongOrNull(cursor, "telnet_config_id");
        mLocalConfigId = getLongOrNull(cursor, "local_config_id");
        // These four columns are optional: when the cursor's projection lacks one, getColumnIndex
        // returns -1 and the field keeps its default.
        int index = cursor.getColumnIndex("recent_connection_date");
        if (index != -1) {
            mRecentConnectionDate = cursor.getString(index);
        }
        index = cursor.getColumnIndex("interaction_date");
        if (index != -1) {
            mInteractionDate = cursor.getString(index);
        }
        index = cursor.getColumnIndex("use_counter");
        if (index != -1) {
            mUseCounter = cursor.getInt(index);
        }
        index = cursor.getColumnIndex("backspace_type");
        // Stored as an integer: 1 reads as true, 0 or any other number as false, NULL as null.
        if (index != -1 && !cursor.isNull(index)) {
            mBackspaceType = cursor.getInt(index) == 1;
        }
    }

    /**
     * Package-private helper also used by GroupDBModel; returns null both for a missing column
     * (index -1) and for SQL NULL, which plain getLong would read as 0.
     */
    static Long getLongOrNull(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        if (index == -1 || cursor.isNull(index)) {
            return null;
        }
        return cursor.getLong(index);
    }

    /**
     * Model whose foreign keys point at the server ids of the referenced items,
     * where the server knows them; the local id is kept otherwise.
     */
    public static HostDBModel getHostDBModelWithExternalReferences(Cursor cursor) {
        HostDBModel model = new HostDBModel(cursor);
        AdapterRegistry registry = AdapterRegistry.getInstance();
        // Same mapping as in GroupDBModel: group local id 3 whose row has server id 88 becomes 88,
        // while a referenced row that is missing or still at -1 leaves 3 in place.
        if (model.mGroupId != null) {
            GroupDBModel group = registry.getGroupDbAdapter().getItemByLocalId(model.mGroupId);
            if (group != null && group.getIdOnServer() != -1) {
                model.mGroupId = group.getIdOnServer();
            }
        }
        if (model.mSshConfigId != null) {
            SyncableModel config = registry.getSshConfigDbAdapter().getItemByLocalId(model.mSshConfigId);
            if (config != null && config.getIdOnServer() != -1) {
                model.mSshConfigId = config.getIdOnServer();
            }
        }
        if (model.mTelnetConfigId != null) {
            SyncableModel config = registry.getTelnetConfigDbAdapter().getItemByLocalId(model.mTelnetConfigId);
            if (config != null && config.getIdOnServer() != -1) {
                model.mTelnetConfigId = config.getIdOnServer();
            }
        }
        // mLocalConfigId is not touched here, so it keeps its local id.
        return model;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        values.put("title", mTitle);
        values.put("icon", mIcon);
        values.put("address", mAddress);
        // Stored as the enum constant's name, the same text the cursor constructor parses.
        values.put("host_os", mOsModelType != null ? mOsModelType.name() : null);
        values.put("group_id", mGroupId);
        values.put("ssh_config_id", mSshConfigId);
        values.put("telnet_config_id", mTelnetConfigId);
        values.put("local_config_id", mLocalConfigId);
        values.put("recent_connection_date", mRecentConnectionDate);
        values.put("interaction_date", mInteractionDate);
        values.put("use_counter", mUseCounter);
        // A null Boolean writes NULL, which the cursor constructor reads back as null.
        values.put("backspace_type", mBackspaceType);
        return values;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getIcon() {
        return mIcon;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    public HostIconResolver.OsModelType getOsModelType() {
        return mOsModelType;
    }

    public void setOsModelType(HostIconResolver.OsModelType osModelType) {
        // Null is replaced by none so getOsModelType does not return null.
        mOsModelType = osModelType != null ? osModelType : HostIconResolver.OsModelType.none;
    }

    public HostIconResolver.LegacyOsType getOsName() {
        return mOsName;
    }

    public Long getGroupId() {
        return mGroupId;
    }

    public void setGroupId(Long groupId) {
        mGroupId = groupId;
    }

    /**
     * Same effect as setGroupId(null).
     */
    public void resetGroupId() {
        mGroupId = null;
    }

    public Long getSshConfigId() {
        return mSshConfigId;
    }

    public void setSshConfigId(Long sshConfigId) {
        mSshConfigId = sshConfigId;
    }

    public void resetSshConfigId() {
        mSshConfigId = null;
    }

    /**
     * True only when an SSH config id is set; it does not check that the referenced row exists.
     */
    public boolean hasSshConfig() {
        return mSshConfigId != null;
    }

    public Long getTelnetConfigId() {
        return mTelnetConfigId;
    }

    public void setTelnetConfigId(Long telnetConfigId) {
        mTelnetConfigId = telnetConfigId;
    }

    public void resetTelnetConfigId() {
        mTelnetConfigId = null;
    }

    public boolean hasTelnetConfig() {
        return mTelnetConfigId != null;
    }

    public Long getLocalConfigId() {
        return mLocalConfigId;
    }

    public void setLocalConfigId(Long localConfigId) {
        mLocalConfigId = localConfigId;
    }

    /**
     * Same test for the local config id.
     */
    public boolean hasLocalConfig() {
        return mLocalConfigId != null;
    }

    public String getRecentConnectionDate() {
        return mRecentConnectionDate;
    }

    /**
     * Dates are kept as strings; nothing here parses or checks their format.
     */
    public void setRecentConnectionDate(String recentConnectionDate) {
        mRecentConnectionDate = recentConnectionDate;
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

    public void setUseCounter(int useCounter) {
        mUseCounter = useCounter;
    }

    public Boolean getBackspaceType() {
        return mBackspaceType;
    }

    public void setBackspaceType(Boolean backspaceType) {
        mBackspaceType = backspaceType;
    }
}

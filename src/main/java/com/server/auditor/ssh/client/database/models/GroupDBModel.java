/*
 * Holds one group row: title, optional parent group and optional SSH and Telnet config ids, plus
 * edited SSH and Telnet properties that are not stored in the row. It can build a copy whose
 * references are swapped for server ids, and it counts the hosts under a group by walking
 * subgroups through the adapters in AdapterRegistry. The nullable ids use Long so an absent
 * reference is written as NULL.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;

import java.util.List;

public class GroupDBModel extends SyncableModel {

    private String mTitle;
    /**
     * Local id of the parent group, or null when the group has no parent.
     */
    private Long mParentGroupId;
    private Long mSshConfigId;
    private Long mTelnetConfigId;

    // Edited properties, written to their own configs by GroupSaver
    private transient SshProperties mSshConfig;
    /**
     * Both property fields are transient, so Java serialization skips them, and toContentValues
     * never writes them.
     */
    private transient TelnetProperties mTelnetConfig;

    public GroupDBModel(String title) {
        mTitle = title;
    }

    /**
     * The config ids stay null here; only the property objects are set.
     */
    public GroupDBModel(String title, Long parentGroupId, SshProperties sshConfig, TelnetProperties telnetConfig) {
        mTitle = title;
        mParentGroupId = parentGroupId;
        mSshConfig = sshConfig;
        mTelnetConfig = telnetConfig;
    }

    public GroupDBModel(Cursor cursor) {
        super(cursor);
        mTitle = cursor.getString(cursor.getColumnIndex("title"));
        // Shares HostDBModel's helper, so an absent column or SQL NULL gives null rather than 0.
        mParentGroupId = HostDBModel.getLongOrNull(cursor, "parent_group_id");
        mSshConfigId = HostDBModel.getLongOrNull(cursor, "ssh_config_id");
        mTelnetConfigId = HostDBModel.getLongOrNull(cursor, "telnet_config_id");
    }

    /**
     * Model whose foreign keys point at the server ids of the referenced items,
     * where the server knows them; the local id is kept otherwise.
     */
    public static GroupDBModel getGroupDBModelWithExternalReferences(Cursor cursor) {
        GroupDBModel model = new GroupDBModel(cursor);
        AdapterRegistry registry = AdapterRegistry.getInstance();
        // Each reference is swapped only when the referenced row exists and has a server id other
        // than -1: a parent with local id 5 whose row has server id 120 becomes 120, while a
        // parent still at -1 keeps 5.
        if (model.mParentGroupId != null) {
            GroupDBModel parent = registry.getGroupDbAdapter().getItemByLocalId(model.mParentGroupId);
            if (parent != null && parent.getIdOnServer() != -1) {
                model.mParentGroupId = parent.getIdOnServer();
            }
        }
        if (model.mSshConfigId != null) {
            // The config row is read as a plain SyncableModel because only its server id is
            // needed.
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
        return model;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        values.put("title", mTitle);
        // A null Long is written as NULL, clearing the column.
        values.put("parent_group_id", mParentGroupId);
        values.put("ssh_config_id", mSshConfigId);
        values.put("telnet_config_id", mTelnetConfigId);
        return values;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public Long getParentGroupId() {
        return mParentGroupId;
    }

    public void setParentGroupId(Long parentGroupId) {
        mParentGroupId = parentGroupId;
    }

    public Long getSshConfigId() {
        return mSshConfigId;
    }

    public void setSshConfigId(Long sshConfigId) {
        mSshConfigId = sshConfigId;
    }

    public Long getTelnetConfigId() {
        return mTelnetConfigId;
    }

    public void setTelnetConfigId(Long telnetConfigId) {
        mTelnetConfigId = telnetConfigId;
    }

    public SshProperties getSshConfig() {
        return mSshConfig;
    }

    public void setSshConfig(SshProperties sshConfig) {
        mSshConfig = sshConfig;
    }

    public TelnetProperties getTelnetConfig() {
        return mTelnetConfig;
    }

    public void setTelnetConfig(TelnetProperties telnetConfig) {
        mTelnetConfig = telnetConfig;
    }

    /**
     * Number of not deleted hosts in this group and in all its subgroups.
     */
    public int getCountAllNestedHosts() {
        AdapterRegistry registry = AdapterRegistry.getInstance();
        // Starts with the count the hosts adapter gives for this group's local id.
        int count = registry.getHostsDbAdapter().getItemsCountWhichNotDeleted(mId);
        List<GroupDBModel> subGroups = registry.getGroupDbAdapter().getItemsListByGroupId(mId);
        for (GroupDBModel subGroup : subGroups) {
            // A subgroup with status 2 is skipped together with everything under it: 2 hosts here,
            // 3 in a live subgroup and 4 in a status-2 subgroup give 5.
            if (subGroup.getStatus() != 2) {
                // Recurses once per nesting level, each level issuing its own queries.
                count += subGroup.getCountAllNestedHosts();
            }
        }
        return count;
    }
}

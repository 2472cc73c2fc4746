/*
 * Holds one row made of the owning SSH config id plus a text field of chained host ids, read from
 * a cursor and written back through ContentValues. The sync fields come from SyncableModel, either
 * through the longer constructor or from the cursor.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * The hosts an SSH config connects through, as a space separated list of local host ids.
 */
public class ChainHostsDBModel extends SyncableModel {

    /**
     * Local id of the SSH config this chain belongs to.
     */
    private long mSshConfigId;
    /**
     * Stored and returned as given; nothing here splits or checks the id list.
     */
    private String mChainingHosts;

    public ChainHostsDBModel(long sshConfigId, String chainingHosts) {
        mSshConfigId = sshConfigId;
        mChainingHosts = chainingHosts;
    }

    /**
     * Also sets the inherited SyncableModel fields: id on server, update time and status.
     */
    public ChainHostsDBModel(long sshConfigId, String chainingHosts, long idOnServer, String updatedAt, int status) {
        super(idOnServer, updatedAt, status);
        mSshConfigId = sshConfigId;
        mChainingHosts = chainingHosts;
    }

    public ChainHostsDBModel(Cursor cursor) {
        super(cursor);
        // getColumnIndex gives -1 for an absent column, so this constructor expects both columns
        // in the cursor.
        mSshConfigId = cursor.getLong(cursor.getColumnIndex("ssh_config_id"));
        mChainingHosts = cursor.getString(cursor.getColumnIndex("chaining_hosts"));
    }

    @Override
    public ContentValues toContentValues() {
        // Starts from the inherited values so the sync columns are written along with the two own
        // columns.
        ContentValues values = super.toContentValues();
        values.put("ssh_config_id", mSshConfigId);
        values.put("chaining_hosts", mChainingHosts);
        return values;
    }

    public long getSshConfigId() {
        return mSshConfigId;
    }

    public void setSshConfigId(long sshConfigId) {
        mSshConfigId = sshConfigId;
    }

    public String getChainigHosts() {
        return mChainingHosts;
    }

    public void setChainigHosts(String chainingHosts) {
        mChainingHosts = chainingHosts;
    }
}

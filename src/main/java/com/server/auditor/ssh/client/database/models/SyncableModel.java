/*
 * Shared base for the synced models: it fills in the local id, server id, update time and status
 * from a Cursor or Parcel, and writes the last three to ContentValues. Subclass constructors that
 * call super(cursor) or super(in) do so first, then read their own columns or Parcel values. Their
 * writeToParcel methods write mId, mIdOnServer, mUpdateAtTime and mStatus first, to match the
 * Parcel constructor here.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;

import com.server.auditor.ssh.client.callbacks.ContentValuesSource;
import com.server.auditor.ssh.client.callbacks.Synchronizable;

/**
 * Base of the database models that are synchronized with the server:
 * local id, server id (-1 while the server does not know the item),
 * sync status (0 synced, 1 changed, 2 deleted) and update time.
 */
public abstract class SyncableModel implements ContentValuesSource, Synchronizable {

    protected long mId = 0;
    protected long mIdOnServer = -1;
    protected String mUpdateAtTime;
    protected int mStatus = 0;

    public SyncableModel() {
    }

    public SyncableModel(long idOnServer, String updatedAt, int status) {
        mIdOnServer = idOnServer;
        mUpdateAtTime = updatedAt;
        mStatus = status;
    }

    public SyncableModel(Cursor cursor) {
        // Each column is optional: getColumnIndex gives -1 for a column the cursor lacks, and the
        // field then keeps its default, so partial projections still load.
        int idIndex = cursor.getColumnIndex("_id");
        if (idIndex != -1) {
            mId = cursor.getLong(idIndex);
        }
        int idOnServerIndex = cursor.getColumnIndex("id_on_server");
        // A NULL server id also keeps -1, the value the subclasses test for when deciding whether
        // the server knows an item.
        if (idOnServerIndex != -1 && !cursor.isNull(idOnServerIndex)) {
            mIdOnServer = cursor.getLong(idOnServerIndex);
        }
        int updatedAtIndex = cursor.getColumnIndex("updated_at");
        if (updatedAtIndex != -1) {
            mUpdateAtTime = cursor.getString(updatedAtIndex);
        }
        int statusIndex = cursor.getColumnIndex("status");
        if (statusIndex != -1) {
            mStatus = cursor.getInt(statusIndex);
        }
    }

    protected SyncableModel(Parcel in) {
        mId = in.readLong();
        mIdOnServer = in.readLong();
        mUpdateAtTime = in.readString();
        mStatus = in.readInt();
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        // The local id is left out, so these values can be used for an insert or an update without
        // setting _id.
        values.put("id_on_server", mIdOnServer);
        values.put("updated_at", mUpdateAtTime);
        values.put("status", mStatus);
        return values;
    }

    @Override
    public long getIdInDatabase() {
        return mId;
    }

    @Override
    public void setIdInDatabase(long id) {
        mId = id;
    }

    @Override
    public long getIdOnServer() {
        return mIdOnServer;
    }

    public void setIdOnServer(long idOnServer) {
        mIdOnServer = idOnServer;
    }

    public int getStatus() {
        return mStatus;
    }

    @Override
    public void setStatus(int status) {
        mStatus = status;
    }

    public String getUpdatedAtTime() {
        return mUpdateAtTime;
    }

    public void setUpdatedAtTime(String updatedAt) {
        mUpdateAtTime = updatedAt;
    }
}

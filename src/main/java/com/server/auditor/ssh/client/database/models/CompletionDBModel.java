/*
 * Holds one stored terminal command with its use count and last-update time, read from a cursor
 * and written back through ContentValues. Two models are equal when their command text is equal,
 * so hash-based collections treat rows of one command as duplicates whatever their counters.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

/**
 * A command typed in a terminal, offered again as a completion; kept on the device only.
 */
public class CompletionDBModel extends SyncableModel {

    private String mCommand;
    private int mUseCounter;
    /**
     * Written to updated_at as a long.
     */
    private long mUpdated;

    public CompletionDBModel(String command, long updated) {
        mCommand = command;
        mUpdated = updated;
    }

    /**
     * Does not call super(cursor): only _id is taken, so the inherited sync fields are not read
     * from the cursor.
     */
    public CompletionDBModel(Cursor cursor) {
        mId = cursor.getLong(cursor.getColumnIndex("_id"));
        mCommand = cursor.getString(cursor.getColumnIndex("command"));
        mUseCounter = cursor.getInt(cursor.getColumnIndex("use_counter"));
        mUpdated = cursor.getLong(cursor.getColumnIndex("updated_at"));
    }

    @Override
    public ContentValues toContentValues() {
        // A fresh ContentValues, not the inherited one, so only command, use_counter and
        // updated_at are written; the id and sync fields are left out.
        ContentValues values = new ContentValues();
        values.put("command", mCommand);
        values.put("use_counter", mUseCounter);
        values.put("updated_at", mUpdated);
        return values;
    }

    public long getId() {
        return mId;
    }

    public String getCommand() {
        return mCommand;
    }

    public int getUseCounter() {
        return mUseCounter;
    }

    public void setUseCounter(Integer useCounter) {
        // A null count is stored as 0.
        mUseCounter = useCounter != null ? useCounter : 0;
    }

    public long getUpdated() {
        return mUpdated;
    }

    public void setUpdated(long updated) {
        mUpdated = updated;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CompletionDBModel)) {
            return false;
        }
        // Only the command decides equality: "ls" with count 3 equals "ls" with count 9, and two
        // null commands are equal.
        return TextUtils.equals(mCommand, ((CompletionDBModel) o).mCommand);
    }

    @Override
    public int hashCode() {
        // Consistent with equals: the same command gives the same hash, and a null command gives
        // 0.
        return mCommand != null ? mCommand.hashCode() : 0;
    }
}

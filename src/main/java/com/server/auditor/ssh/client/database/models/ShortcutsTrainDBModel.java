/*
 * Turns a group of keys into one row that holds the keys as a single newline-joined string plus a
 * position, and back again. Only _id, keys and position are read and written, so the sync fields
 * keep their defaults.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyGroup;

/**
 * One group of four keys of the additional keyboard and its place in the train; kept on the device only.
 */
public class ShortcutsTrainDBModel extends SyncableModel {

    private static final String KEYS_SEPARATOR = "\n";

    private String[] mKeys;
    private double mOrder;

    public ShortcutsTrainDBModel(String[] keys, double order) {
        mKeys = keys;
        mOrder = order;
    }

    public ShortcutsTrainDBModel(KeyGroup group) {
        mId = group.getId();
        mKeys = group.getKeys();
        mOrder = group.getPosition();
    }

    public ShortcutsTrainDBModel(Cursor cursor) {
        mId = cursor.getLong(cursor.getColumnIndex("_id"));
        String keys = cursor.getString(cursor.getColumnIndex("keys"));
        // Split with limit -1 keeps trailing empty keys: {"a", null, "c", ""} is stored as
        // "a\n\nc\n" and comes back as the four keys "a", "", "c", ""; a null column gives an
        // empty array.
        mKeys = keys == null ? new String[0] : keys.split(KEYS_SEPARATOR, -1);
        mOrder = cursor.getDouble(cursor.getColumnIndex("position"));
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        String[] keys = new String[mKeys.length];
        for (int i = 0; i < mKeys.length; i++) {
            keys[i] = mKeys[i] == null ? "" : mKeys[i];
        }
        values.put("keys", TextUtils.join(KEYS_SEPARATOR, keys));
        values.put("position", mOrder);
        return values;
    }

    public String[] getKeys() {
        return mKeys;
    }

    public double getOrder() {
        return mOrder;
    }
}

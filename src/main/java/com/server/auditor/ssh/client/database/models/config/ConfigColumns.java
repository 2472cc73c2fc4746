/*
 * Null-aware column readers shared by the config models: a column that is missing from the cursor,
 * or that holds NULL, maps to null instead of a default value.
 */
package com.server.auditor.ssh.client.database.models.config;

import android.database.Cursor;

/**
 * Reads nullable config columns; a column the cursor lacks reads as null.
 */
final class ConfigColumns {

    private ConfigColumns() {
    }

    static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index == -1 ? null : cursor.getString(index);
    }

    static Integer getInteger(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // isNull is checked first because reading a NULL as an int yields 0, which would hide an
        // unset value.
        return index == -1 || cursor.isNull(index) ? null : cursor.getInt(index);
    }

    static Long getLong(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index == -1 || cursor.isNull(index) ? null : cursor.getLong(index);
    }

    static Boolean getBoolean(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // Only a stored 1 is true; 0 or any other number reads as false.
        return index == -1 || cursor.isNull(index) ? null : cursor.getInt(index) == 1;
    }
}

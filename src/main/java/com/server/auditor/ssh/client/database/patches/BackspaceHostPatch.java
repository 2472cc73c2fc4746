/*
 * Adds an integer backspace_type column to the hosts table, so existing host rows take the value
 * of Constants.Defaults.zero without any data rewrite.
 */
package com.server.auditor.ssh.client.database.patches;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.server.auditor.ssh.client.utils.Constants;

import java.util.Locale;

public class BackspaceHostPatch
        extends AbsPatch {

    @Override
    public void apply(SQLiteDatabase db, Context context) {
        // The default is formatted with %d, so it must be an integer, and SQLite rejects the
        // statement if the column already exists.
        db.execSQL(String.format(Locale.getDefault(),
                                 "ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT %d",
                                 "hosts",
                                 "backspace_type",
                                 Constants.Defaults.zero));
    }
}

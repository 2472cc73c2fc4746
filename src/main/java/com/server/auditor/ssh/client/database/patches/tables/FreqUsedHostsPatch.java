/*
 * Adds a use_counter integer column to hosts, so each existing host starts at DEFAULT_USE_COUNTER
 * uses.
 */
package com.server.auditor.ssh.client.database.patches.tables;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.server.auditor.ssh.client.database.patches.AbsPatch;

import java.util.Locale;

public class FreqUsedHostsPatch extends AbsPatch {

    /**
     * Written into the SQL as the column default; changing it affects only databases that run this
     * patch afterwards, not rows already patched.
     */
    public static final int DEFAULT_USE_COUNTER = 0;

    @Override
    public void apply(SQLiteDatabase db, Context c) {
        db.execSQL(String.format(
                Locale.getDefault(),
                "ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT %d",
                "hosts",
                "use_counter",
                DEFAULT_USE_COUNTER));
    }
}

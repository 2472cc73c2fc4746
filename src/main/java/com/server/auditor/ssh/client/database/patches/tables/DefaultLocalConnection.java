/*
 * Seeds local_config with one row whose shell path is resolved by BinaryInstaller for bash_bin,
 * but only when the hosts table has no rows, so a fresh database gets a local shell entry.
 */
package com.server.auditor.ssh.client.database.patches.tables;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.server.auditor.ssh.client.database.models.config.LocalConfigDBModel;
import com.server.auditor.ssh.client.database.patches.AbsPatch;
import com.server.auditor.ssh.client.utils.binaries.BinaryInstaller;

public class DefaultLocalConnection
        extends AbsPatch {

    @Override
    public void apply(SQLiteDatabase db, Context ctx) {
        // Only the row count is used; all columns are fetched, and the cursor is closed right
        // after counting and before any insert.
        final Cursor cursor = db
                .query("hosts",
                       null,
                       null,
                       null,
                       null,
                       null,
                       null);

        final int connectionsCount = cursor.getCount();
        cursor.close();

        // If even one host exists, nothing is inserted and local_config is left untouched.
        if (connectionsCount == 0) {
            final LocalConfigDBModel model = new LocalConfigDBModel(null, null, null, null, null, null);
            model.setLocalShellPath(BinaryInstaller.resolvePath(ctx, "bash_bin"));
            db.insert("local_config", null, model.toContentValues());
        }
    }
}

/*
 * Rebuilds the port_knockings table from scratch, first dropping any existing table with all its
 * rows, then creating it with a nullable host_id link and sync fields.
 */
package com.server.auditor.ssh.client.database.patches.tables;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.server.auditor.ssh.client.database.patches.AbsPatch;

import java.util.Locale;

public class PortKnockingHostField extends AbsPatch {
    @Override
    public void apply(SQLiteDatabase db, Context c) {

        String portKnockingsTable = "port_knockings";

        db.execSQL(String.format(
                Locale.getDefault(),
                "DROP TABLE IF EXISTS %s",
                portKnockingsTable
        ));

        // Rows inserted without these values get id_on_server -1, status 1 and host_id NULL; the
        // numbers pass through %s, producing for example DEFAULT -1.
        db.execSQL(String.format("CREATE TABLE %s ( %s INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT NOT NULL, %s TEXT NOT NULL,  %s INTEGER DEFAULT NULL,  %s INTEGER NOT NULL DEFAULT %s, %s INTEGER NOT NULL DEFAULT %s, %s DATETIME);",
                portKnockingsTable,
                "_id",
                "title",
                "expression",
                "host_id",
                "id_on_server",
                -1,
                "status",
                1,
                "updated_at"));
    }
}

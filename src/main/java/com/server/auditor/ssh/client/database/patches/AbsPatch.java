package com.server.auditor.ssh.client.database.patches;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * One step of the schema upgrade, applied once inside the upgrade's transaction.
 */
public abstract class AbsPatch {

    /**
     * Makes its changes through db, the database that is being upgraded.
     */
    public abstract void apply(SQLiteDatabase db, Context context);
}

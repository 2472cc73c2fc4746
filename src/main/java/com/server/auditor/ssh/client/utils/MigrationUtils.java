/*
 * Holds one-off database upgrade steps, each a static method run against the SQLiteDatabase or
 * cursor its caller supplies. Methods that take a cursor walk it from its first row and leave
 * closing it to the caller; migrateRecentConnectionTime opens and closes its own cursors. Changes
 * are written with update or insert, and updates are keyed by an _id placed in the where string.
 * Several steps also set status to 1 on the rows they touch. migrateGroups alone works through the
 * adapter registry and shared preferences instead of a passed-in database.
 */
package com.server.auditor.ssh.client.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.valmenex.terminal.attr.ColorSchemes;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.config.SshRemoteConfigDBModel;
import com.server.auditor.ssh.client.icons.HostIconResolver;
import timber.log.Timber;

import org.json.JSONException;
import org.json.JSONObject;

public class MigrationUtils {

    public static void migrateGroups(Context context) {
        Timber.d("Groups migration");
        // A settings flag skips the step entirely, before the once-only marker is read or set.
        if (AppSettings.getInstance().isGroupsMigrationSkipped()) {
            return;
        }
        Timber.d("Groups migration");
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The boolean marker makes this run once per preferences store. Group rows whose status is
        // not 2 get status 1, and then the marker is saved with commit, which writes
        // synchronously.
        if (!sharedPreferences.getBoolean("com.server.auditor.ssh.client.utils.MigrationUtils.already_migrated", false)) {
            AdapterRegistry.getInstance().getGroupDbAdapter().setStatus(
                    String.format("%s != %s", "status", 2),
                    1);

            sharedPreferences.edit().putBoolean("com.server.auditor.ssh.client.utils.MigrationUtils.already_migrated", true).commit();
        }
    }

    public static void migrateHostOsModels(Cursor cursor, SQLiteDatabase db) {
        Timber.d("Host's OS model migration");
        // An empty cursor means there are no host rows, so nothing is written.
        if (!cursor.moveToFirst()) {
            return;
        }
        do {
            HostDBModel host = new HostDBModel(cursor);
            // Hosts without an OS name get the none model type. Every row is written back whole
            // with status 1, keyed by its _id.
            if (host.getOsName() != null) {
                host.setOsModelType(host.getOsName().getOsModelType());
            } else {
                host.setOsModelType(HostIconResolver.OsModelType.none);
            }
            host.setStatus(1);
            db.update("hosts",
                    host.toContentValues(),
                    String.format("%s = %s", "_id", host.getIdInDatabase()), null);
        } while (cursor.moveToNext());
    }

    public static void migrateRecentConnectionTime(SQLiteDatabase db) {
        Timber.d("migrateHostsForInitRecentConnectionTimeColumn");

        // Only the newest 100 history rows are read, highest _id first. countToUpdate starts at
        // the total number of hosts.
        Cursor cursor = db.query("history", null, null, null, null, null,
                String.format("%s DESC", "_id"), "100");
        Cursor hostsCountCursor = db.rawQuery("select count(*) from hosts", null);
        hostsCountCursor.moveToFirst();
        int countToUpdate = hostsCountCursor.getInt(0);
        hostsCountCursor.close();

        if (cursor.moveToFirst()) {
            do {
                try {
                    String createdAt = cursor
                            .getString(cursor.getColumnIndex("created_at"));
                    String command = cursor
                            .getString(cursor.getColumnIndex("command"));
                    JSONObject connectionInformation = new JSONObject(command);
                    long hostId = connectionInformation.getLong("host_id");

                    // A host_id of 0 is skipped. The where clause matches a host only while its
                    // recent_connection_date is null or 0, so the newest history row for a host
                    // sets the date and later rows for it change nothing. For example, with three
                    // hosts and history for host 5, host 5, host 7, the count goes 3, 2, 2, 1.
                    if (hostId != 0) {
                        ContentValues values = new ContentValues();
                        values.put("recent_connection_date", createdAt);

                        String whereClause = String.format("%s = %s and ifnull(%s,0) = 0 ",
                                "_id",
                                hostId,
                                "recent_connection_date");

                        // Subtracting the rows actually changed lets the loop stop early once
                        // every host has a date.
                        countToUpdate -= db.update("hosts", values, whereClause, null);
                    }
                } catch (JSONException e) {
                    ThrowableExtension.printStackTrace(e);
                }
            } while (cursor.moveToNext() && countToUpdate > 0);
        }
        cursor.close();
    }

    public static void migrateIdentitiesRemoveZeroSshKeyId(Cursor cursor, SQLiteDatabase db) {
        Timber.d("migrateIdentitiesForRemoveZeroSshKeyId");

        if (cursor.moveToFirst()) {
            do {
                IdentityDBModel identity = new IdentityDBModel();
                int idIndex = cursor.getColumnIndex("_id");
                int sshKeyIdIndex = cursor.getColumnIndex("ssh_key_id");
                identity.setIdInDatabase(cursor.getLong(idIndex));
                // A NULL ssh_key_id leaves the model's key id unset, so the check below fires only
                // for a stored 0.
                if (!cursor.isNull(sshKeyIdIndex)) {
                    identity.setSshKeyId(cursor.getLong(sshKeyIdIndex));
                }

                // A key id of 0 is replaced by an empty string, and the identity gets status 1.
                if (identity.getSshKeyId() != null && identity.getSshKeyId() == 0) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("status", 1);
                    contentValues.put("ssh_key_id", "");
                    String whereClause = String.format("%s = %s",
                            "_id",
                            identity.getIdInDatabase());
                    db.update("identity", contentValues, whereClause, null);
                }
            } while (cursor.moveToNext());
        }
    }

    /**
     * Copies every cursor row into a new ssh_config row. It then points hosts and group_t rows
     * that referenced the row's old _id at the id that insert returns.
     */
    public static void migrateSshConfigDefaults(Cursor cursor, SQLiteDatabase db) {
        Timber.d("migrateSshConfigForImproveDefaultValues");

        if (cursor.moveToFirst()) {
            do {
                SshRemoteConfigDBModel sshRemoteConfig = new SshRemoteConfigDBModel();

                sshRemoteConfig.setIdInDatabase(cursor.getLong(cursor.getColumnIndex("_id")));
                sshRemoteConfig.setIdOnServer(cursor.getLong(cursor.getColumnIndex(
                        "id_on_server")));
                sshRemoteConfig.setUpdatedAtTime(cursor.getString(cursor.getColumnIndex(
                        "updated_at")));
                int sshIdentityIdIndex = cursor.getColumnIndex("ssh_identity_id");
                int identityIdIndex = cursor.getColumnIndex("identity_id");
                int startupSnippetIndex = cursor.getColumnIndex("start_up_snippet_id");

                // ssh_identity_id wins over identity_id when both are set; if both are NULL the
                // identity stays unset.
                if (!cursor.isNull(sshIdentityIdIndex)) {
                    sshRemoteConfig.setIdentityId(cursor.getLong(sshIdentityIdIndex));
                } else if (!cursor.isNull(identityIdIndex)) {
                    sshRemoteConfig.setIdentityId(cursor.getLong(identityIdIndex));
                }

                if (!cursor.isNull(startupSnippetIndex)) {
                    sshRemoteConfig.setStartupSnippetId(cursor.getLong(startupSnippetIndex));
                }

                // A NULL or 0 font size or port is not copied, which leaves the model's own values
                // in place.
                int fontSizeIndex = cursor.getColumnIndex("font_size");
                if (!cursor.isNull(fontSizeIndex)) {
                    int fontSize = cursor.getInt(fontSizeIndex);
                    if (fontSize != 0) {
                        sshRemoteConfig.setFontSize(fontSize);
                    }
                }

                int portIndex = cursor.getColumnIndex("port");
                if (!cursor.isNull(portIndex)) {
                    int port = cursor.getInt(portIndex);
                    if (port != 0) {
                        sshRemoteConfig.setPort(port);
                    }
                }

                sshRemoteConfig.setColorScheme(cursor.getString(cursor.getColumnIndex("color_schema")));
                sshRemoteConfig.setCharset(cursor.getString(cursor.getColumnIndex("charset")));
                // insert returns the new row id, or -1 on failure, and that value is what the
                // hosts and groups below receive.
                long configId = db.insert("ssh_config", null, sshRemoteConfig.toContentValues());

                {
                    // Hosts still pointing at the old config id are repointed one at a time, each
                    // by its own _id.
                    Cursor c = db.query("hosts",
                            null,
                            String.format("%s = %s",
                                    "ssh_config_id",
                                    sshRemoteConfig.getIdInDatabase()),
                            null,
                            null,
                            null,
                            null,
                            null);
                    if (c.moveToFirst()) {
                        do {
                            int id = c.getInt(c.getColumnIndex("_id"));
                            ContentValues values = new ContentValues();
                            values.put("ssh_config_id", configId);
                            db.update("hosts",
                                    values,
                                    String.format("%s = %s",
                                            "_id",
                                            id),
                                    null);
                        } while (c.moveToNext());
                    }
                    c.close();
                }

                {
                    // Does the same repointing for rows of group_t.
                    Cursor c = db.query("group_t",
                            null,
                            String.format("%s = %s",
                                    "ssh_config_id",
                                    sshRemoteConfig.getIdInDatabase()),
                            null,
                            null,
                            null,
                            null,
                            null);
                    if (c.moveToFirst()) {
                        do {
                            int id = c.getInt(c.getColumnIndex("_id"));
                            ContentValues values = new ContentValues();
                            values.put("ssh_config_id", configId);
                            db.update("group_t",
                                    values,
                                    String.format("%s = %s",
                                            "_id",
                                            id),
                                    null);
                        } while (c.moveToNext());
                    }
                    c.close();
                }
            } while (cursor.moveToNext());
        }
    }

    public static void migrateColorSchemeToLowerCase2(Cursor cursor, SQLiteDatabase db) {
        Timber.d("migrateColorSchemeToLowerCase()");
        if (cursor.moveToFirst()) {
            do {
                // Each ssh_config row's color_schema is replaced by the value
                // ColorSchemes.toCanonicalName gives for it.
                long id = cursor.getLong(cursor.getColumnIndex("_id"));
                String color_scheme = cursor.getString(cursor
                        .getColumnIndex("color_schema"));

                ContentValues contentValues = new ContentValues();
                contentValues.put("color_schema",
                        ColorSchemes.toCanonicalName(color_scheme));

                db.update("ssh_config",
                        contentValues,
                        String.format("%s = %s", "_id", id),
                        null);
            } while (cursor.moveToNext());
        }
    }

    public static void migrateHostsAddLocalConfigKey(Cursor cursor, SQLiteDatabase db) {
        Timber.d("migrateHostForAddLocalConfigForeingKeyColumn");

        // Each cursor row is read through HostDBModel and inserted as a new hosts row; nothing is
        // updated or removed here.
        if (cursor.moveToFirst()) {
            do {
                db.insert("hosts", null, new HostDBModel(cursor).toContentValues());
            } while (cursor.moveToNext());
        }
    }
}

/*
 * Maps each provider call onto the SQLite database of SADatabaseHelper, using the first path
 * segment as the table or view name and an optional second segment as an _id filter. Writes pass
 * through encrypt before they reach SQLite, and reads come back wrapped in DecryptingCursor, so
 * both sides share the cipher made in onCreate, which must run before any other call. A successful
 * write notifies observers of the request URI, and query registers that URI on its cursor, so open
 * cursors hear of changes notified on it.
 */
package com.server.auditor.ssh.client.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.server.auditor.ssh.client.crypto.AppCipher;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Gives the database adapters the app's tables and views:
 * content://AUTHORITY/name for all rows, content://AUTHORITY/name/id for the row with that _id.
 * Passwords, private keys and passphrases are stored encrypted with the app's key and read back in clear.
 */
public class SAContentProvider extends ContentProvider {

    public static final String AUTHORITY = "com.server.auditor.ssh.client.provider";

    /**
     * Matched by column name in every table and view, so any column with one of these names is
     * encrypted on write and decrypted on read, wherever it lives.
     */
    private static final Set<String> ENCRYPTED_COLUMNS = new HashSet<>(Arrays.asList(
            "password", "passPhrase", "privateKey", "proxy_password"));

    /**
     * Both fields are set in onCreate, and every other method assumes it has run.
     */
    private SADatabaseHelper databaseHelper;
    private AppCipher cipher;

    public static Uri getContentUri(String tableOrView) {
        return Uri.parse("content://" + AUTHORITY + "/" + tableOrView);
    }

    @Override
    public boolean onCreate() {
        databaseHelper = new SADatabaseHelper(getContext());
        cipher = new AppCipher(getContext());
        return true;
    }

    /**
     * Uses the first path segment as the table or view name as it stands, so .../hosts/5 gives
     * "hosts". A URI with no path throws IllegalArgumentException.
     */
    private static String getName(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.isEmpty()) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        return segments.get(0);
    }

    /**
     * Adds the row id from a second path segment to the caller's selection. With no such segment,
     * the selection passes through unchanged, null included.
     */
    private static String withId(Uri uri, String selection) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 2) {
            return selection;
        }
        // For .../hosts/5 and the selection "status!=2" this gives "_id=5 AND (status!=2)". The
        // parentheses keep an OR in the caller's selection from escaping the id filter.
        String idSelection = "_id=" + ContentUris.parseId(uri);
        return TextUtils.isEmpty(selection) ? idSelection : idSelection + " AND (" + selection + ")";
    }

    /**
     * Copies the values so the caller's object keeps its clear text, then replaces each listed
     * column that holds a non-empty string with its cipher text. Null and empty values are stored
     * as given, and null input stays null.
     */
    private ContentValues encrypt(ContentValues values) {
        if (values == null) {
            return null;
        }
        ContentValues result = new ContentValues(values);
        for (String column : ENCRYPTED_COLUMNS) {
            if (values.containsKey(column)) {
                String value = values.getAsString(column);
                if (!TextUtils.isEmpty(value)) {
                    result.put(column, cipher.encrypt(value));
                }
            }
        }
        return result;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection,
                        @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor cursor = db.query(getName(uri), projection, withId(uri, selection), selectionArgs,
                null, null, sortOrder);
        // Lets the cursor be told of later notifyChange calls on this URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        // Decrypts listed columns by name, which also covers the aliases password, privateKey and
        // passPhrase in the host_app view.
        return new DecryptingCursor(cursor);
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        // Gives the item type when an id segment follows the name and the directory type
        // otherwise: .../hosts/5 gives
        // vnd.android.cursor.item/vnd.com.server.auditor.ssh.client.provider.hosts.
        String name = getName(uri);
        return uri.getPathSegments().size() > 1
                ? "vnd.android.cursor.item/vnd." + AUTHORITY + "." + name
                : "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + name;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        long id = db.insert(getName(uri), null, encrypt(values));
        // SQLiteDatabase.insert returns -1 when the row is not stored. Then no observer is told,
        // and null goes back to the caller.
        if (id == -1) {
            return null;
        }
        notifyChange(uri);
        // Rebuilds the URI from the name alone, so an id segment in the request does not end up in
        // the result.
        return ContentUris.withAppendedId(getContentUri(getName(uri)), id);
    }

    @Override
    public int bulkInsert(@NonNull Uri uri, @NonNull ContentValues[] values) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        String table = getName(uri);
        int count = 0;
        // Runs all rows in one transaction, and observers get at most one notification. A row that
        // does not go in does not undo the rest; null entries and rejected inserts are skipped and
        // not counted.
        db.beginTransaction();
        try {
            for (ContentValues value : values) {
                if (value != null && db.insert(table, null, encrypt(value)) != -1) {
                    count++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        // A null selection deletes all rows; "1" makes SQLite report how many
        String where = withId(uri, selection);
        int count = db.delete(getName(uri), where == null ? "1" : where, selectionArgs);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection,
                      @Nullable String[] selectionArgs) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        // Values are encrypted the same way as on insert, and only the columns present in values
        // change.
        int count = db.update(getName(uri), encrypt(values), withId(uri, selection), selectionArgs);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    /**
     * Gives the encrypted columns back in clear.
     */
    private class DecryptingCursor extends CursorWrapper {

        DecryptingCursor(Cursor cursor) {
            super(cursor);
        }

        /**
         * Only getString decrypts. The column's name decides, not its table, and a null stays
         * null.
         */
        @Override
        public String getString(int columnIndex) {
            String value = super.getString(columnIndex);
            if (value != null && ENCRYPTED_COLUMNS.contains(getColumnName(columnIndex))) {
                return cipher.decrypt(value);
            }
            return value;
        }
    }
}

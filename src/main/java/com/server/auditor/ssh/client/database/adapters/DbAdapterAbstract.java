/*
 * Provides the shared access layer for the table adapters. Subclasses supply the table name and
 * two cursor-to-model factories, and every call goes through the ContentResolver to
 * SAContentProvider, so encrypted columns arrive in clear and leave encrypted. Selections are
 * built by pasting numbers into SQL text, such as "_id=5" or "status!=2". Lists come in a plain
 * form and an external-reference form, which differ only in the factory that turns each row into a
 * model. remove drops rows outright, while setStatus with 2 only marks them for the next sync.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.server.auditor.ssh.client.callbacks.ContentValuesSource;
import com.server.auditor.ssh.client.callbacks.Synchronizable;
import com.server.auditor.ssh.client.database.SAContentProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes one table (and the views over it) through the app's content provider.
 * Rows carry a sync status: 0 synced, 1 changed locally, 2 deleted locally.
 */
public abstract class DbAdapterAbstract<T extends ContentValuesSource & Synchronizable> implements AdapterInterface<T> {

    protected static final String ID = "_id";
    protected static final String ID_ON_SERVER = "id_on_server";
    protected static final String STATUS = "status";

    protected final ContentResolver mContentResolver;

    public DbAdapterAbstract(ContentResolver contentResolver) {
        mContentResolver = contentResolver;
    }

    public abstract T createItemFromCursor(Cursor cursor);

    public abstract T createItemFromCursorWithExternalReferences(Cursor cursor);

    protected abstract String getTable();

    protected Uri getContentUri() {
        return SAContentProvider.getContentUri(getTable());
    }

    protected Uri getViewContentUri(String view) {
        return SAContentProvider.getContentUri(view);
    }

    /**
     * Returns the new row's local id and stores it in item. When the provider gives no URI, -1 is
     * returned and item is left unchanged.
     */
    public Long add(T item) {
        Uri uri = mContentResolver.insert(getContentUri(), item.toContentValues());
        if (uri == null) {
            return -1L;
        }
        long id = ContentUris.parseId(uri);
        item.setIdInDatabase(id);
        return id;
    }

    /**
     * The provider inserts all rows in one transaction. Returns how many went in; null entries and
     * rejected rows are not counted.
     */
    public int bulkInsert(ContentValues[] values) {
        return mContentResolver.bulkInsert(getContentUri(), values);
    }

    public int editByLocalId(long localId, ContentValues values) {
        return mContentResolver.update(getContentUri(), values, ID + "=" + localId, null);
    }

    public int editByLocalId(long localId, T item) {
        return editByLocalId(localId, item.toContentValues());
    }

    /**
     * Writes an item known by its server id: updates the row holding that id, or adds the item.
     */
    public int editByRemoteId(long remoteId, T item) {
        int count = mContentResolver.update(getContentUri(), item.toContentValues(),
                ID_ON_SERVER + "=" + remoteId, null);
        // No row holds that server id yet, so the item becomes a new row. The item's own values
        // decide which id_on_server that row gets.
        if (count == 0) {
            add(item);
            count = 1;
        }
        return count;
    }

    public T getItemByLocalId(long localId) {
        return getItem(ID + "=" + localId);
    }

    public T getItemByRemoteId(long remoteId) {
        return getItem(ID_ON_SERVER + "=" + remoteId);
    }

    /**
     * Returns the first matching row only, or null when none match or the query gives no cursor.
     * The cursor is closed either way.
     */
    public T getItem(String selection) {
        T item = null;
        Cursor cursor = mContentResolver.query(getContentUri(), null, selection, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                item = createItemFromCursor(cursor);
            }
            cursor.close();
        }
        return item;
    }

    public List<T> getItemList(String selection) {
        return getItemList(selection, null);
    }

    /**
     * Rows for which createItemFromCursor returns null are left out, so the list can be shorter
     * than the cursor.
     */
    public List<T> getItemList(String selection, String[] selectionArgs) {
        List<T> items = new ArrayList<>();
        Cursor cursor = mContentResolver.query(getContentUri(), null, selection, selectionArgs, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    T item = createItemFromCursor(cursor);
                    if (item != null) {
                        items.add(item);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return items;
    }

    public List<T> getItemListWhichNotDeleted() {
        // Returns every row whose status is not 2.
        return getItemList(STATUS + "!=2");
    }

    @Override
    public List<T> getItemListWithExternalReferences(String selection) {
        List<T> items = new ArrayList<>();
        Cursor cursor = mContentResolver.query(getContentUri(), null, selection, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    T item = createItemFromCursorWithExternalReferences(cursor);
                    if (item != null) {
                        items.add(item);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return items;
    }

    /**
     * Reads one row by local id through the external factory, or returns null if no row has that
     * id.
     */
    protected T getItemWithExternalReferences(long localId) {
        List<T> items = getItemListWithExternalReferences(ID + "=" + localId);
        return items.isEmpty() ? null : items.get(0);
    }

    public int getItemCount(String selection) {
        int count = 0;
        // Asks for _id only, since just the row count is used.
        Cursor cursor = mContentResolver.query(getContentUri(), new String[]{ID}, selection, null, null);
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    /**
     * Server ids of the items deleted locally that the server still has.
     */
    public List<Long> getDeletedRemoteId() {
        List<Long> ids = new ArrayList<>();
        // Rows whose id_on_server is -1 never reached the server, so they are left out.
        Cursor cursor = mContentResolver.query(getContentUri(), new String[]{ID_ON_SERVER},
                STATUS + "=2 AND " + ID_ON_SERVER + "!=-1", null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    ids.add(cursor.getLong(0));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return ids;
    }

    /**
     * Deletes rows outright, unlike setStatus with 2. A null selection removes every row of the
     * table, because the provider turns it into "1".
     */
    public int remove(String selection) {
        return mContentResolver.delete(getContentUri(), selection, null);
    }

    public int removeItemByLocalId(long localId) {
        return remove(ID + "=" + localId);
    }

    public int removeItemByRemoteId(long remoteId) {
        return remove(ID_ON_SERVER + "=" + remoteId);
    }

    /**
     * Changes only the status column of the matching rows and returns how many changed.
     */
    public int setStatus(String selection, int status) {
        ContentValues values = new ContentValues();
        values.put(STATUS, status);
        return mContentResolver.update(getContentUri(), values, selection, null);
    }

    /**
     * Marks every item that is not deleted as changed, so that the next sync sends it again.
     */
    public int markTableAsUpdateFailed() {
        return setStatus(STATUS + "!=2", 1);
    }
}

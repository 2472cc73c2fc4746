/*
 * Reads rows of the last_connection table through the content resolver, newest created_at first,
 * and turns each row into a LastConnectionDbModel. getFullItemsList returns every row, while
 * getItemList applies the caller's selection and drops null models. getItemsForBaseAdapter then
 * wraps an already loaded list as UsedHost objects for display. Both query methods close the
 * cursor once all rows are copied, and they return an empty list when the query gives no cursor or
 * no rows.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentResolver;
import android.database.Cursor;

import com.server.auditor.ssh.client.database.models.LastConnectionDbModel;
import com.server.auditor.ssh.client.models.UsedHost;

import java.util.ArrayList;
import java.util.List;

public class LastConnectionDBAdapter extends DbAdapterAbstract<LastConnectionDbModel> {


    public LastConnectionDBAdapter(ContentResolver contentResolver) {
        super(contentResolver);
    }

    @Override
    public LastConnectionDbModel createItemFromCursor(Cursor cursor) {
        return new LastConnectionDbModel(cursor);
    }

    @Override
    public LastConnectionDbModel createItemFromCursorWithExternalReferences(Cursor cursor) {
        // No extra lookups happen on the external-references path here, so a row is built exactly
        // as in createItemFromCursor.
        return createItemFromCursor(cursor);
    }

    public List<LastConnectionDbModel> getFullItemsList() {
        // The null projection and selection ask for every column of every row, and the sort
        // "created_at desc" puts the most recent connection first.
        Cursor cursor = mContentResolver.query(getContentUri(),
                null,
                null,
                null,
                String.format("%s desc",
                        "created_at"));
        List<LastConnectionDbModel> items = new ArrayList<>();
        if (cursor != null) {
            LastConnectionDbModel item;
            // moveToFirst is false for an empty result, so the loop is skipped and the empty list
            // is returned.
            if (cursor.moveToFirst()) {
                do {
                    item = createItemFromCursor(cursor);
                    items.add(item);
                } while (cursor.moveToNext());
            }
            // Each model is built while the cursor is open, so closing here only after the loop
            // keeps every row readable.
            cursor.close();
        }
        return items;
    }

    @Override
    public List<LastConnectionDbModel> getItemList(String selection, String[] selectionArgs) {
        List<LastConnectionDbModel> items = new ArrayList<>();
        Cursor cursor = mContentResolver.query(getContentUri(),
                null,
                selection,
                selectionArgs,
                String.format("%s desc",
                        "created_at"));
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    LastConnectionDbModel item = createItemFromCursor(cursor);
                    // A null model is skipped rather than stored, so the list never holds nulls.
                    if (item != null)
                        items.add(item);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return items;
    }

    /**
     * Produces one UsedHost per model, keeping the input order. An empty input list gives an empty
     * result.
     */
    public List<UsedHost> getItemsForBaseAdapter(List<LastConnectionDbModel> items) {
        List<UsedHost> forAdapter = new ArrayList<>();
        for (LastConnectionDbModel dbItem : items) {
            UsedHost host = new UsedHost(dbItem);
            forAdapter.add(host);
        }
        return forAdapter;
    }

    private boolean portsAreEqual(Integer port1, Integer port2) {
        return port1 != null ? port1.equals(port2) : port2 == null;
    }

    @Override
    protected String getTable() {
        return "last_connection";
    }
}

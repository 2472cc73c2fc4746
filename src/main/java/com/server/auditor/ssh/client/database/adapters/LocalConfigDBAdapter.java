/*
 * Maps rows of the local_config table to LocalConfigDBModel objects for the inherited
 * DbAdapterAbstract queries and adds no queries of its own.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentResolver;
import android.database.Cursor;

import com.server.auditor.ssh.client.database.models.config.LocalConfigDBModel;

public class LocalConfigDBAdapter extends DbAdapterAbstract<LocalConfigDBModel> {

    public static final String TABLE = "local_config";

    public LocalConfigDBAdapter(ContentResolver contentResolver) {
        super(contentResolver);
    }

    @Override
    public LocalConfigDBModel createItemFromCursor(Cursor cursor) {
        return new LocalConfigDBModel(cursor);
    }

    @Override
    public LocalConfigDBModel createItemFromCursorWithExternalReferences(Cursor cursor) {
        // No references are resolved; the external-references form equals the plain cursor model.
        return createItemFromCursor(cursor);
    }

    @Override
    protected String getTable() {
        return TABLE;
    }
}

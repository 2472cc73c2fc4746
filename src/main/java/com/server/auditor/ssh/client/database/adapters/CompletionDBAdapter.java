/*
 * Reads and writes the completion_dictionary table, whose rows point at no other rows.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentResolver;
import android.database.Cursor;

import com.server.auditor.ssh.client.database.models.CompletionDBModel;

public class CompletionDBAdapter extends DbAdapterAbstract<CompletionDBModel> {

    public static final String TABLE = "completion_dictionary";

    public CompletionDBAdapter(ContentResolver contentResolver) {
        super(contentResolver);
    }

    @Override
    public CompletionDBModel createItemFromCursor(Cursor cursor) {
        return new CompletionDBModel(cursor);
    }

    /**
     * There are no foreign keys to translate, so both factories build the same model.
     */
    @Override
    public CompletionDBModel createItemFromCursorWithExternalReferences(Cursor cursor) {
        return createItemFromCursor(cursor);
    }

    @Override
    protected String getTable() {
        return TABLE;
    }
}

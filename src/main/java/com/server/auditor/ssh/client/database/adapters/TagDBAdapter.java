/*
 * Maps rows of the tags table to TagDBModel objects and looks a tag up by its title.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.server.auditor.ssh.client.database.models.TagDBModel;

public class TagDBAdapter extends DbAdapterAbstract<TagDBModel> {

    public static final String TABLE = "tags";

    public TagDBAdapter(ContentResolver contentResolver) {
        super(contentResolver);
    }

    @Override
    public TagDBModel createItemFromCursor(Cursor cursor) {
        return new TagDBModel(cursor);
    }

    @Override
    public TagDBModel createItemFromCursorWithExternalReferences(Cursor cursor) {
        return createItemFromCursor(cursor);
    }

    public TagDBModel getDBItemByLabel(String label) {
        // The label is SQL-escaped and matched against the title column; unlike the key lookup
        // there is no status filter, so rows of every status can match.
        return getItem(String.format("%s=%s", "title", DatabaseUtils.sqlEscapeString(label)));
    }

    @Override
    protected String getTable() {
        return TABLE;
    }
}

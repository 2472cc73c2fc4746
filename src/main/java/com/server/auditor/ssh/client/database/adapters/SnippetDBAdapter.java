/*
 * Maps snippet rows to SnippetDBModel objects and wraps the not-deleted ones as SnippetItem values
 * for the snippet list; the external-references form is the same as the plain model.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentResolver;
import android.database.Cursor;

import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.models.SnippetItem;

import java.util.ArrayList;
import java.util.List;

public class SnippetDBAdapter extends DbAdapterAbstract<SnippetDBModel> {

    public static final String TABLE = "snippet";

    public SnippetDBAdapter(ContentResolver contentResolver) {
        super(contentResolver);
    }

    @Override
    public SnippetDBModel createItemFromCursor(Cursor cursor) {
        return new SnippetDBModel(cursor);
    }

    @Override
    public SnippetDBModel createItemFromCursorWithExternalReferences(Cursor cursor) {
        return createItemFromCursor(cursor);
    }

    /**
     * Builds a fresh list on every call; an empty table gives an empty list, never null.
     */
    public List<SnippetItem> getAllSnippetItems() {
        List<SnippetItem> snippets = new ArrayList<>();
        for (SnippetDBModel model : getItemListWhichNotDeleted()) {
            snippets.add(new SnippetItem(model));
        }
        return snippets;
    }

    @Override
    protected String getTable() {
        return TABLE;
    }
}

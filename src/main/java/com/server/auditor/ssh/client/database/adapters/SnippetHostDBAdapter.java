/*
 * Reads snippet_host rows, each linking a snippet to a host, and builds the SnippetHostWithForeign
 * sync payload from a row reloaded in external-references form.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentResolver;
import android.database.Cursor;

import com.server.auditor.ssh.client.database.models.SnippetHostDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.snippethost.SnippetHostWithForeign;

public class SnippetHostDBAdapter extends DbAdapterAbstract<SnippetHostDBModel> {

    public static final String TABLE = "snippet_host";

    public SnippetHostDBAdapter(ContentResolver contentResolver) {
        super(contentResolver);
    }

    @Override
    public SnippetHostDBModel createItemFromCursor(Cursor cursor) {
        return new SnippetHostDBModel(cursor);
    }

    @Override
    public SnippetHostDBModel createItemFromCursorWithExternalReferences(Cursor cursor) {
        return SnippetHostDBModel.getSnippetHostDBModelWithExternalReferences(cursor);
    }

    public SnippetHostWithForeign getApiModel(SnippetHostDBModel item) {
        // Only the item's local id is used; the row is read again through the external-references
        // factory, and that row's snippet and host ids go into the payload.
        SnippetHostDBModel external = getItemWithExternalReferences(item.getIdInDatabase());
        if (external == null) {
            // Null when no row with that local id exists.
            return null;
        }
        return new SnippetHostWithForeign(external.getSnippetId(), external.getHostId());
    }

    @Override
    protected String getTable() {
        return TABLE;
    }
}

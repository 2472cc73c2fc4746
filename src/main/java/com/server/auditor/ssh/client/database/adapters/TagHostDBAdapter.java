/*
 * Reads tag_host rows, each linking a tag to a host, and builds the TagHostWithForeign sync
 * payload from a row reloaded in external-references form.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentResolver;
import android.database.Cursor;

import com.server.auditor.ssh.client.database.models.TagHostDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.taghost.TagHostWithForeign;

public class TagHostDBAdapter extends DbAdapterAbstract<TagHostDBModel> {

    public static final String TABLE = "tag_host";

    public TagHostDBAdapter(ContentResolver contentResolver) {
        super(contentResolver);
    }

    @Override
    public TagHostDBModel createItemFromCursor(Cursor cursor) {
        return new TagHostDBModel(cursor);
    }

    @Override
    public TagHostDBModel createItemFromCursorWithExternalReferences(Cursor cursor) {
        return TagHostDBModel.getTagHostDBModelWithExternalReferences(cursor);
    }

    public TagHostWithForeign getApiModel(TagHostDBModel item) {
        // Only the passed item's local id matters; the tag and host ids are taken from the
        // reloaded row.
        TagHostDBModel external = getItemWithExternalReferences(item.getIdInDatabase());
        if (external == null) {
            // Null when that local id no longer matches a row.
            return null;
        }
        return new TagHostWithForeign(external.getTagId(), external.getHostId());
    }

    @Override
    protected String getTable() {
        return TABLE;
    }
}

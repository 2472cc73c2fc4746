/*
 * Links one tag to one host as a syncable row that holds the two ids. The model is built from
 * values or read from a cursor, and toContentValues writes the two ids after the base columns.
 * getTagHostDBModelWithExternalReferences reads the same row but replaces each local id with the
 * server id of that tag or host, where one exists.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.server.auditor.ssh.client.app.AdapterRegistry;

public class TagHostDBModel extends SyncableModel {

    private long mTagId;
    private long mHostId;

    public TagHostDBModel(long tagId, long hostId) {
        mTagId = tagId;
        mHostId = hostId;
    }

    public TagHostDBModel(long tagId, long hostId, long idOnServer, String updatedAt, int status) {
        super(idOnServer, updatedAt, status);
        mTagId = tagId;
        mHostId = hostId;
    }

    public TagHostDBModel(Cursor cursor) {
        super(cursor);
        mTagId = cursor.getLong(cursor.getColumnIndex("tag_id"));
        mHostId = cursor.getLong(cursor.getColumnIndex("host_id"));
    }

    /**
     * Model whose tag and host references point at their server ids, where the server knows them.
     */
    public static TagHostDBModel getTagHostDBModelWithExternalReferences(Cursor cursor) {
        TagHostDBModel model = new TagHostDBModel(cursor);
        AdapterRegistry registry = AdapterRegistry.getInstance();
        // A tag with no local row, or with server id -1, keeps its local id. For example, local
        // tag 5 with server id 812 becomes 812, while a host not yet on the server keeps its local
        // id, so one model can hold both kinds of id.
        TagDBModel tag = registry.getTagDbAdapter().getItemByLocalId(model.mTagId);
        if (tag != null && tag.getIdOnServer() != -1) {
            model.mTagId = tag.getIdOnServer();
        }
        HostDBModel host = registry.getHostsDbAdapter().getItemByLocalId(model.mHostId);
        if (host != null && host.getIdOnServer() != -1) {
            model.mHostId = host.getIdOnServer();
        }
        return model;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        values.put("tag_id", mTagId);
        values.put("host_id", mHostId);
        return values;
    }

    public Long getTagId() {
        return mTagId;
    }

    public Long getHostId() {
        return mHostId;
    }
}

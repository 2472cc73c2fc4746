/*
 * Links one snippet to one host as a synchronized row of two ids. The Cursor constructor fills in
 * local ids and toContentValues writes them back. getSnippetHostDBModelWithExternalReferences
 * rewrites each id to the server id of the referenced snippet or host, where the server knows that
 * item. Two links are equal when both ids match, regardless of their own row or server ids.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.server.auditor.ssh.client.app.AdapterRegistry;

public class SnippetHostDBModel extends SyncableModel {

    private long mSnippetId;
    private long mHostId;

    public SnippetHostDBModel(long snippetId, long hostId) {
        mSnippetId = snippetId;
        mHostId = hostId;
    }

    public SnippetHostDBModel(long snippetId, long hostId, long idOnServer, String updatedAt, int status) {
        super(idOnServer, updatedAt, status);
        mSnippetId = snippetId;
        mHostId = hostId;
    }

    public SnippetHostDBModel(Cursor cursor) {
        super(cursor);
        mSnippetId = cursor.getLong(cursor.getColumnIndex("snippet_id"));
        mHostId = cursor.getLong(cursor.getColumnIndex("host_id"));
    }

    /**
     * Model whose snippet and host references point at their server ids, where the server knows them.
     */
    public static SnippetHostDBModel getSnippetHostDBModelWithExternalReferences(Cursor cursor) {
        // Both references are primitives, so both lookups always run, and each is replaced on its
        // own. For example, snippet 2 known as 30 and an unsynced host 6 give snippet id 30 and
        // host id 6.
        SnippetHostDBModel model = new SnippetHostDBModel(cursor);
        AdapterRegistry registry = AdapterRegistry.getInstance();
        SnippetDBModel snippet = registry.getSnippetDbAdapter().getItemByLocalId(model.mSnippetId);
        if (snippet != null && snippet.getIdOnServer() != -1) {
            model.mSnippetId = snippet.getIdOnServer();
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
        values.put("snippet_id", mSnippetId);
        values.put("host_id", mHostId);
        return values;
    }

    /**
     * Boxes the primitive, so the result is never null.
     */
    public Long getSnippetId() {
        return mSnippetId;
    }

    public void setSnippetId(long snippetId) {
        mSnippetId = snippetId;
    }

    public Long getHostId() {
        return mHostId;
    }

    public void setHostId(long hostId) {
        mHostId = hostId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SnippetHostDBModel)) {
            return false;
        }
        SnippetHostDBModel other = (SnippetHostDBModel) o;
        return mSnippetId == other.mSnippetId && mHostId == other.mHostId;
    }

    @Override
    public int hashCode() {
        // Long.hashCode folds the high and low 32 bits; for snippet 3 and host 5 this gives 31 * 3
        // + 5 = 98.
        return 31 * Long.valueOf(mSnippetId).hashCode() + Long.valueOf(mHostId).hashCode();
    }
}

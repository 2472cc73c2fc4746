/*
 * Maps proxy table rows to ProxyDBModel objects for the inherited queries, with the
 * external-references form built by ProxyDBModel's own static factory instead of the plain cursor
 * constructor.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentResolver;
import android.database.Cursor;

import com.server.auditor.ssh.client.database.models.ProxyDBModel;

public class ProxyDBAdapter extends DbAdapterAbstract<ProxyDBModel> {

    public static final String TABLE = "proxy";

    public ProxyDBAdapter(ContentResolver contentResolver) {
        super(contentResolver);
    }

    @Override
    public ProxyDBModel createItemFromCursor(Cursor cursor) {
        return new ProxyDBModel(cursor);
    }

    @Override
    public ProxyDBModel createItemFromCursorWithExternalReferences(Cursor cursor) {
        return ProxyDBModel.getProxyDBModelWithExternalReferences(cursor);
    }

    @Override
    protected String getTable() {
        return TABLE;
    }
}

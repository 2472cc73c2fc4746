/*
 * Keeps all LastConnectionDBAdapter behaviour but overrides getTable so the adapter works on the
 * last_connection_cache table.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentResolver;

public class LastConnectionCacheDBAdapter extends LastConnectionDBAdapter {

    public LastConnectionCacheDBAdapter(ContentResolver contentResolver) {
        super(contentResolver);
    }

    @Override
    protected String getTable() {
        return "last_connection_cache";
    }
}

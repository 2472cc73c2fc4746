/*
 * Reads known_hosts rows into KnownHostsDBModel objects and wraps the not-deleted ones as
 * KnownHost items for display.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentResolver;
import android.database.Cursor;

import com.server.auditor.ssh.client.database.models.KnownHostsDBModel;
import com.server.auditor.ssh.client.models.KnownHost;

import java.util.ArrayList;
import java.util.List;

public class KnownHostsDBAdapter extends DbAdapterAbstract<KnownHostsDBModel> {

    public static final String TABLE = "known_hosts";

    public KnownHostsDBAdapter(ContentResolver contentResolver) {
        super(contentResolver);
    }

    @Override
    public KnownHostsDBModel createItemFromCursor(Cursor cursor) {
        return new KnownHostsDBModel(cursor);
    }

    @Override
    public KnownHostsDBModel createItemFromCursorWithExternalReferences(Cursor cursor) {
        // No extra mapping: the external-references form is built exactly like the plain one.
        return createItemFromCursor(cursor);
    }

    /**
     * Every row, deleted ones included.
     */
    public List<KnownHostsDBModel> getAllItems() {
        // A null selection places no filter on the query.
        return getItemList(null);
    }

    /**
     * The known hosts, not deleted, for the known hosts list.
     */
    public List<KnownHost> getKnownHostsItems() {
        List<KnownHost> knownHosts = new ArrayList<>();
        // Each not-deleted model is wrapped one to one, in the order the base query returns them.
        for (KnownHostsDBModel model : getItemListWhichNotDeleted()) {
            knownHosts.add(new KnownHost(model));
        }
        return knownHosts;
    }

    @Override
    protected String getTable() {
        return TABLE;
    }
}

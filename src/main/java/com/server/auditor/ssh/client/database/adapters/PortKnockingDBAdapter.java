/*
 * Maps port_knockings rows to PortKnockingDBModel objects. The external-references variant
 * replaces the stored local host id with that host's server id, looked up through the hosts
 * adapter.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentResolver;
import android.database.Cursor;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.PortKnockingDBModel;

public class PortKnockingDBAdapter extends DbAdapterAbstract<PortKnockingDBModel> {
    public static final String TABLE = "port_knockings";

    public PortKnockingDBAdapter(ContentResolver contentResolver) {
        super(contentResolver);
    }

    @Override
    public PortKnockingDBModel createItemFromCursor(Cursor cursor) {
        return new PortKnockingDBModel(cursor);
    }

    @Override
    public PortKnockingDBModel createItemFromCursorWithExternalReferences(Cursor cursor) {
        PortKnockingDBModel portKnockingDBModel = new PortKnockingDBModel(cursor);
        // A row with no host id skips the lookup and is returned as read.
        if (portKnockingDBModel.getHostId() != null) {
            HostDBModel hostDBModel = AdapterRegistry.getInstance().getHostsDbAdapter().getItemByLocalId(portKnockingDBModel.getHostId());
            // The host id is left local when the host is missing or its server id is -1. For
            // example, a host with local id 5 and server id 42 makes getHostId return 42.
            if (hostDBModel != null && hostDBModel.getIdOnServer() != -1) {
                portKnockingDBModel.setHostId(hostDBModel.getIdOnServer());
            }

        }
        return portKnockingDBModel;
    }


    @Override
    protected String getTable() {
        return TABLE;
    }
}

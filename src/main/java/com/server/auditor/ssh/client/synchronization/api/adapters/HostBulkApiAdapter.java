/*
 * Builds the host update list for a bulk sync. It loads hosts with status 1 and no local config
 * id, with their external references, and turns each into a HostBulk through one of two creators
 * held by the base class, chosen by whether the host already has a server id.
 */
package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.AdapterInterface;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.host.HostBulk;

import java.util.ArrayList;
import java.util.List;

public class HostBulkApiAdapter extends BulkApiAdapter<HostBulk, HostDBModel> {

    public HostBulkApiAdapter(AdapterInterface<HostDBModel> adapter,
                              BulkItemCreator<HostBulk, HostDBModel> localCreator,
                              BulkItemCreator<HostBulk, HostDBModel> remoteCreator) {
        super(adapter, localCreator, remoteCreator);
    }

    @Override
    public List<HostBulk> getUpdateModels() {
        // Expands to the selection "status = 1 AND local_config_id is NULL".
        String selection = String.format("%s = %s AND %s is NULL",
                "status",
                1,
                "local_config_id");
        List<HostDBModel> items = mAdapter.getItemListWithExternalReferences(selection);

        List<HostBulk> list = new ArrayList<>(items.size());
        for (HostDBModel item : items) {
            // A server id of -1 goes to the local creator and any other to the remote one; for
            // example ids -1 and 57 yield a local and a remote bulk item.
            if (item.getIdOnServer() == -1) {
                list.add(mLocalCreator.createItem(item));
            } else {
                list.add(mRemoteCreator.createItem(item));
            }
        }
        return list;
    }
}

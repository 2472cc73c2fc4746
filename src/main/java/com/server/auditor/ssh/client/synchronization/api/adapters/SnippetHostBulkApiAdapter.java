/*
 * Builds the snippet-to-host links to send in a bulk sync, replacing the base collection so that
 * links whose host is not sent are dropped. It reads the changed rows twice with the same status =
 * 1 selection. The first read gives the plain rows, whose host id is local and so can be looked up
 * in the hosts table. The second gives the rows with references resolved, which the inherited
 * createBulkItem turns into bulk items. Rows are matched between the two reads by their database
 * id.
 */
package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.SnippetHostDBAdapter;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.SnippetHostDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.snippethost.SnippetHostBulk;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Bulk adapter of the snippet-to-host links. Links of hosts that are not synchronized
 * (local connections, or hosts that no longer exist) are left out, as the hosts are.
 */
public class SnippetHostBulkApiAdapter extends BulkApiAdapter<SnippetHostBulk, SnippetHostDBModel> {

    private SnippetHostDBAdapter mSnippetHostDBAdapter;
    private HostsDBAdapter mHostsDBAdapter;

    public SnippetHostBulkApiAdapter(SnippetHostDBAdapter snippetHostDBAdapter,
                                     HostsDBAdapter hostsDBAdapter,
                                     BulkItemCreator<SnippetHostBulk, SnippetHostDBModel> localCreator,
                                     BulkItemCreator<SnippetHostBulk, SnippetHostDBModel> remoteCreator) {
        super(snippetHostDBAdapter, localCreator, remoteCreator);
        mSnippetHostDBAdapter = snippetHostDBAdapter;
        mHostsDBAdapter = hostsDBAdapter;
    }

    @Override
    public List<SnippetHostBulk> getUpdateModels() {
        String selection = String.format("%s = %s", "status", 1);

        // Host ids are local here; the external-reference list below has them resolved.
        Set<Long> skippedIds = new HashSet<>();
        for (SnippetHostDBModel item : mSnippetHostDBAdapter.getItemList(selection)) {
            HostDBModel host = mHostsDBAdapter.getItemByLocalId(item.getHostId());
            // Example: changed links 5 (host 10, no local config id) and 6 (host 11, local config
            // id set) give skippedIds {6}, so only link 5 is sent.
            if (host == null || host.getLocalConfigId() != null) {
                skippedIds.add(item.getIdInDatabase());
            }
        }

        List<SnippetHostDBModel> items = mAdapter.getItemListWithExternalReferences(selection);
        List<SnippetHostBulk> list = new ArrayList<>(items.size());
        for (SnippetHostDBModel item : items) {
            // The inherited createBulkItem uses the local creator when the link has no server id
            // (-1) and the remote creator otherwise.
            if (!skippedIds.contains(item.getIdInDatabase())) {
                list.add(createBulkItem(item));
            }
        }
        return list;
    }
}

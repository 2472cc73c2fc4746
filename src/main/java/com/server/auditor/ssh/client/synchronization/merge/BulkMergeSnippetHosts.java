/*
 * Applies server-side snippet-to-host links to the local database during sync. Deletions remove
 * rows by their server id. Merges resolve the link's remote snippet and host ids to local rows,
 * then write a link row that points at those local database ids. A link is skipped when either end
 * has no local row, and first-time merges take the same path as later ones.
 */
package com.server.auditor.ssh.client.synchronization.merge;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.SnippetHostDBAdapter;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.database.models.SnippetHostDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.DeleteSet;
import com.server.auditor.ssh.client.synchronization.api.models.snippethost.SnippetHostFullData;

public class BulkMergeSnippetHosts extends BulkDataMergeService<SnippetHostFullData> {
    private SnippetHostDBAdapter mSnippetHostDBAdapter =
            AdapterRegistry.getInstance().getSnippetHostDbAdapter();

    @Override
    public void deleteItems(DeleteSet deleteSet) {
        // Each id in the delete set's snippetHosts collection is a server id, so rows are matched
        // by remote id rather than by local id.
        for (Long itemId : deleteSet.snippetHosts){
            mSnippetHostDBAdapter.removeItemByRemoteId(itemId);
        }
    }

    @Override
    public void mergeDefaultTime(SnippetHostFullData item) {
        if (item == null){
            return;
        }

        //Get remote snippet and host ids
        int remoteHostId = item.getHostId();
        int remoteSnippetId = item.getSnippetId();

        //Search local snippet and host ids
        HostDBModel localHostId = AdapterRegistry.getInstance().getHostsDbAdapter()
                .getItemByRemoteId(remoteHostId);
        SnippetDBModel localSnippetId = AdapterRegistry.getInstance().getSnippetDbAdapter()
                .getItemByRemoteId(remoteSnippetId);

        // Without both local rows the link would have nothing to point at, so the item is skipped
        // rather than stored with a dangling id.
        if (localHostId == null || localSnippetId == null){
            return;
        }

        // The row stores the local database ids of snippet and host, plus the server id, the
        // server update time and status 0.
        SnippetHostDBModel dbModel = new SnippetHostDBModel(localSnippetId.getIdInDatabase(),
                localHostId.getIdInDatabase(), item.getId(), item.getUpdatedAt(),
                0);

        SnippetHostDBAdapter snippetHostDBAdapter = AdapterRegistry.getInstance()
                .getSnippetHostDbAdapter();
        // An item with no local id edits the row matched by its server id. An item that carries a
        // local id has that id copied into the model, and the row with that id is edited.
        if (item.getLocalId() == null) {
            snippetHostDBAdapter.editByRemoteId(item.getId(), dbModel);
        } else {
            dbModel.setIdInDatabase(item.getLocalId());
            snippetHostDBAdapter.editByLocalId(item.getLocalId().intValue(), dbModel);
        }
    }

    @Override
    public void mergeFirstTime(SnippetHostFullData item) {
        mergeDefaultTime(item);
    }
}

/*
 * Applies server-side tag-to-host links to the local database during sync. Deletions remove rows
 * by server id. Merges resolve the remote tag and host ids to local rows and write a link row that
 * uses their local database ids, skipping the link when either has no local row. First-time merges
 * share the regular path.
 */
package com.server.auditor.ssh.client.synchronization.merge;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.TagHostDBAdapter;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.database.models.TagHostDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.DeleteSet;
import com.server.auditor.ssh.client.synchronization.api.models.taghost.TagHostFullData;

public class BulkMergeTagHosts extends BulkDataMergeService<TagHostFullData> {
    private TagHostDBAdapter mTagHostDBAdapter =
            AdapterRegistry.getInstance().getTagHostDbAdapter();

    @Override
    public void deleteItems(DeleteSet deleteSet) {
        // Ids in the delete set's tagHosts collection are server ids, so rows are removed by
        // remote id.
        for (Long itemId : deleteSet.tagHosts){
            mTagHostDBAdapter.removeItemByRemoteId(itemId);
        }
    }

    @Override
    public void mergeDefaultTime(TagHostFullData item) {
        if (item == null){
            return;
        }

        //Get remote tag and host ids
        int remoteHostId = item.getHostId();
        int remoteTagId = item.getTagId();

        //Search local tag and host ids
        HostDBModel localHostId = AdapterRegistry.getInstance().getHostsDbAdapter()
                .getItemByRemoteId(remoteHostId);
        TagDBModel localTagId = AdapterRegistry.getInstance().getTagDbAdapter()
                .getItemByRemoteId(remoteTagId);

        // A link whose tag or host has no local row is skipped, so no row is written that points
        // at a missing id.
        if (localHostId == null || localTagId == null){
            return;
        }

        TagHostDBModel dbModel = new TagHostDBModel(localTagId.getIdInDatabase(),
                localHostId.getIdInDatabase(), item.getId(), item.getUpdatedAt(),
                0);

        TagHostDBAdapter tagHostDBAdapter = AdapterRegistry.getInstance().getTagHostDbAdapter();
        // The row is chosen by server id when the item has no local id. Otherwise it is chosen by
        // the local id, which is also set on the model.
        if (item.getLocalId() == null) {
            tagHostDBAdapter.editByRemoteId(item.getId(), dbModel);
        } else {
            dbModel.setIdInDatabase(item.getLocalId());
            tagHostDBAdapter.editByLocalId(item.getLocalId().intValue(), dbModel);
        }
    }

    @Override
    public void mergeFirstTime(TagHostFullData item) {
        mergeDefaultTime(item);
    }
}

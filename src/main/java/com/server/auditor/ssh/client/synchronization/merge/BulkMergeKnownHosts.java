/*
 * Converts server known-host records (hostname, public key, marker and comment) into local rows.
 * After each whole batch, it exports the known-hosts table to a file through KnownHostsFileSync.
 * Rows are written by local id when a record carries one and by server id otherwise; deletion
 * removes rows by server id.
 */
package com.server.auditor.ssh.client.synchronization.merge;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.KnownHostsDBAdapter;
import com.server.auditor.ssh.client.database.models.KnownHostsDBModel;
import com.server.auditor.ssh.client.synchronization.SyncIntentService;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.DeleteSet;
import com.server.auditor.ssh.client.synchronization.api.models.knownhost.KnownHostFullData;
import com.server.auditor.ssh.client.utils.KnownHostsFileSync;

import java.util.List;

public class BulkMergeKnownHosts extends BulkDataMergeService<KnownHostFullData>{

    private KnownHostsDBAdapter mKnownHostsDBAdapter;

    public BulkMergeKnownHosts(){
        mKnownHostsDBAdapter = AdapterRegistry.getInstance().getKnownHostsDbAdapter();
    }

    @Override
    public void merge(List<KnownHostFullData> dataSet, DeleteSet deleteSet, SyncIntentService.MergeType mergeType) {
        // The export runs only after the parent has stored every item and applied the deletions,
        // so it sees the rows as this batch left them.
        super.merge(dataSet, deleteSet, mergeType);
        KnownHostsFileSync.exportToFile();
    }

    @Override
    public void mergeFirstTime(KnownHostFullData knownHostFullData) {
        mergeDefaultTime(knownHostFullData);
    }

    @Override
    public void mergeDefaultTime(KnownHostFullData knownHostFullData) {
        if(knownHostFullData == null) return;
        KnownHostsDBModel knownHostsDBModel = new KnownHostsDBModel(knownHostFullData.getHostname(),
                knownHostFullData.getPublicKey(), knownHostFullData.getMarker(), knownHostFullData.getComment(),
                knownHostFullData.getId(), 0,
                knownHostFullData.getUpdatedAt());

        // Without a local id, the server id picks the row; with one, it is set on the model and
        // narrowed to int for the adapter call.
        if(knownHostFullData.getLocalId() == null) {
            mKnownHostsDBAdapter.editByRemoteId(knownHostFullData.getId(), knownHostsDBModel);
        } else {
            knownHostsDBModel.setIdInDatabase(knownHostFullData.getLocalId());
            mKnownHostsDBAdapter.editByLocalId(knownHostFullData.getLocalId().intValue(), knownHostsDBModel);
        }
    }

    @Override
    public void deleteItems(DeleteSet deleteSet) {
        for(Long knownId : deleteSet.knownHosts){
            mKnownHostsDBAdapter.removeItemByRemoteId(knownId);
        }
    }
}

/*
 * Writes server chain-host records into the local chain table. Each record's remote SSH config id
 * and remote host ids are translated to local database ids, and the row is written keyed by the
 * local config id. A record is dropped when its config, or any host it lists, has no local row.
 * Deletion walks the delete set's tag-host list.
 */
package com.server.auditor.ssh.client.synchronization.merge;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.TagHostDBAdapter;
import com.server.auditor.ssh.client.database.models.ChainHostsDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.config.SshRemoteConfigDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.DeleteSet;
import com.server.auditor.ssh.client.synchronization.api.models.chainhost.ChainHostFullData;
import com.server.auditor.ssh.client.utils.IdListUtils;

import java.util.ArrayList;
import java.util.List;

public class BulkMergeChainHosts extends BulkDataMergeService<ChainHostFullData>{

    private TagHostDBAdapter mTagHostDBAdapter;

    public BulkMergeChainHosts(){
        mTagHostDBAdapter = AdapterRegistry.getInstance().getTagHostDbAdapter();
    }

    @Override
    public void mergeFirstTime(ChainHostFullData chainHostFullData) {
        mergeDefaultTime(chainHostFullData);
    }

    @Override
    public void mergeDefaultTime(ChainHostFullData chainHostFullData) {
        if (chainHostFullData == null) return;

        Long chainSshConfigId = chainHostFullData.getSshConfigId();
        List<Long> chainHostIds = chainHostFullData.getHostIds();
        ArrayList<Long> hostLocalIds = new ArrayList<>();

        SshRemoteConfigDBModel sshRemoteConfigDbModel = AdapterRegistry.getInstance().getSshConfigDbAdapter().getItemByRemoteId(chainSshConfigId);
        // Without a local SSH config there is no key to write the chain under, so the record is
        // dropped with nothing written.
        if (sshRemoteConfigDbModel == null) return;

        HostsDBAdapter hostsDBAdapter = AdapterRegistry.getInstance().getHostsDbAdapter();
        // The chain is skipped entirely if any of its hosts is not stored locally.
        for (Long hostId : chainHostIds) {
            HostDBModel hostDBModel = hostsDBAdapter.getItemByRemoteId(hostId);
            if (hostDBModel != null) {
                // Local ids keep the server's host order; for example, remote hosts [10, 11]
                // stored locally as rows 3 and 5 give [3, 5] before IdListUtils joins them into
                // one string.
                hostLocalIds.add(hostDBModel.getIdInDatabase());
            } else {
                return;
            }
        }

        ChainHostsDBModel chainHostsDBModel = new ChainHostsDBModel(sshRemoteConfigDbModel.getIdInDatabase(),
                IdListUtils.longListToString(hostLocalIds),
                chainHostFullData.getSshConfigId().longValue(),
                chainHostFullData.getUpdatedAt(),
                0);

        // The row is addressed by the local config id, not by any chain id from the record.
        AdapterRegistry.getInstance().getChainHostsDbAdapter().editByConfigId(sshRemoteConfigDbModel.getIdInDatabase(), chainHostsDBModel.toContentValues());
    }

    @Override
    public void deleteItems(DeleteSet deleteSet) {
        for(Long tagHostId : deleteSet.tagHosts){
            mTagHostDBAdapter.removeItemByRemoteId(tagHostId);
        }
    }
}

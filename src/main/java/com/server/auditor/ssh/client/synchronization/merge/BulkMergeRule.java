/*
 * Converts server rule records (type, bound address, local port, host and remote port) into local
 * rule rows. A rule must name a host that already exists locally: its server host id is mapped to
 * the local host id. Rules with no host reference, or with an unknown host, are skipped. Rows are
 * written by local id when present and by server id otherwise; deletion removes rules by server
 * id.
 */
package com.server.auditor.ssh.client.synchronization.merge;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.PFRulesDBAdapter;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.DeleteSet;
import com.server.auditor.ssh.client.synchronization.api.models.pfrule.RuleFullData;

public class BulkMergeRule extends BulkDataMergeService<RuleFullData>{

    private HostsDBAdapter mHostsDBAdapter;
    private PFRulesDBAdapter mPfRulesDBAdapter;

    public BulkMergeRule(){
        mHostsDBAdapter = AdapterRegistry.getInstance().getHostsDbAdapter();
        mPfRulesDBAdapter = AdapterRegistry.getInstance().getPfRulesDbAdapter();
    }

    @Override
    public void mergeFirstTime(RuleFullData ruleFullData) {
        mergeDefaultTime(ruleFullData);
    }

    @Override
    public void mergeDefaultTime(RuleFullData ruleFullData) {
        // Both a null record and a missing host reference stop here before any lookup, so getId is
        // never called on null.
        if(ruleFullData == null || ruleFullData.getHostId() == null) return;
        int hostRemoteId = ruleFullData.getHostId().getId();

        HostDBModel hostDBModel = mHostsDBAdapter.getItemByRemoteId(hostRemoteId);
        if(hostDBModel != null) {
            final RuleDBModel item = new RuleDBModel(hostDBModel.getIdInDatabase()
                ,ruleFullData.getType(), ruleFullData.getBoundAddress(), ruleFullData.getLocalPort(),
                ruleFullData.getHost(), ruleFullData.getRemotePort(), -1L, ruleFullData.getId(),
                    0);
            item.setUpdatedAtTime(ruleFullData.getUpdatedAt());

            // The local id is narrowed to int for the adapter call, and the model's database id is
            // set first so the two match.
            if(ruleFullData.getLocalId() == null) {
                mPfRulesDBAdapter.editByRemoteId(ruleFullData.getId(), item);
            } else {
                item.setIdInDatabase(ruleFullData.getLocalId());
                mPfRulesDBAdapter.editByLocalId(ruleFullData.getLocalId().intValue(), item);
            }
        }
    }

    @Override
    public void deleteItems(DeleteSet deleteSet) {
        for(Long ruleId : deleteSet.pfRules){
            mPfRulesDBAdapter.removeItemByRemoteId(ruleId);
        }
    }
}

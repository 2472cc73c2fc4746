/*
 * Converts server port-knocking records into local rows. The label and knocking data go into the
 * model together with the server id, status 0 and update time. The optional host reference is
 * mapped from its server id to a local host id. The row is written by local id when the record has
 * one and by server id otherwise.
 */
package com.server.auditor.ssh.client.synchronization.merge;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.PortKnockingDBAdapter;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.PortKnockingDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.DeleteSet;
import com.server.auditor.ssh.client.synchronization.api.models.portknocking.PortKnockingFullData;
import com.server.auditor.ssh.client.synchronization.api.submodels.WithRecourseId;

public class BulkMergePortKnockings extends BulkDataMergeService<PortKnockingFullData>{

    private PortKnockingDBAdapter mPortKnockingDBAdapter;
    private HostsDBAdapter mHostsDBAdapter;

    public BulkMergePortKnockings(){
        mPortKnockingDBAdapter = AdapterRegistry.getInstance().getPortKnockingDbAdapter();
        mHostsDBAdapter = AdapterRegistry.getInstance().getHostsDbAdapter();
    }

    @Override
    public void mergeFirstTime(PortKnockingFullData portKnockingFullData) {
        mergeDefaultTime(portKnockingFullData);
    }

    @Override
    public void mergeDefaultTime(PortKnockingFullData portKnockingFullData) {
        if(portKnockingFullData == null) return;
        WithRecourseId host = portKnockingFullData.getHost();

        PortKnockingDBModel portKnockingDBModel = new PortKnockingDBModel(portKnockingFullData.getLabel(), portKnockingFullData.getKnocking());

        portKnockingDBModel.setIdOnServer(portKnockingFullData.getId());
        portKnockingDBModel.setStatus(0);
        portKnockingDBModel.setUpdatedAtTime(portKnockingFullData.getUpdatedAt());

        // The host link is set only when the host already exists locally. The record is still
        // written when it does not, with the link left as constructed.
        if(host != null) {
            HostDBModel hostDBModel = mHostsDBAdapter.getItemByRemoteId(host.getId());
            if(hostDBModel != null)
                portKnockingDBModel.setHostId(hostDBModel.getIdInDatabase());
        }

        // The local id, when present, is set on the model and narrowed to int for the adapter
        // call.
        if(portKnockingFullData.getLocalId() == null) {
            mPortKnockingDBAdapter.editByRemoteId(portKnockingFullData.getId(), portKnockingDBModel);
        } else {
            portKnockingDBModel.setIdInDatabase(portKnockingFullData.getLocalId());
            mPortKnockingDBAdapter.editByLocalId(portKnockingFullData.getLocalId().intValue(), portKnockingDBModel);
        }
    }

    @Override
    public void deleteItems(DeleteSet deleteSet) {
        // Each id read from the delete set is passed to the port-knocking adapter as a server id.
        for(Long portKnockingId : deleteSet.snippets){
            mPortKnockingDBAdapter.removeItemByRemoteId(portKnockingId);
        }
    }
}

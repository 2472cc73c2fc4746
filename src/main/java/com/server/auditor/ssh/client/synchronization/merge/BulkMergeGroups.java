/*
 * Converts server group records into local group rows. Each of the three optional references (SSH
 * config, Telnet config and parent group) is resolved from its server id to a local database id.
 * The row is then written by local id when the record carries one, or otherwise by its server id.
 * Deletion removes groups by server id.
 */
package com.server.auditor.ssh.client.synchronization.merge;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.GroupDBAdapter;
import com.server.auditor.ssh.client.database.adapters.SshConfigDBAdapter;
import com.server.auditor.ssh.client.database.adapters.TelnetConfigDBAdapter;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.config.SshRemoteConfigDBModel;
import com.server.auditor.ssh.client.database.models.config.TelnetRemoteConfigDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.DeleteSet;
import com.server.auditor.ssh.client.synchronization.api.models.group.GroupFullData;
import com.server.auditor.ssh.client.synchronization.api.submodels.WithRecourseId;

public class BulkMergeGroups extends BulkDataMergeService<GroupFullData>{

    private SshConfigDBAdapter mSshConfigDBAdapter;
    private TelnetConfigDBAdapter mTelnetConfigDBAdapter;
    private GroupDBAdapter mGroupDBAdapter;

    public BulkMergeGroups(){
        mSshConfigDBAdapter = AdapterRegistry.getInstance().getSshConfigDbAdapter();
        mTelnetConfigDBAdapter = AdapterRegistry.getInstance().getTelnetConfigDbAdapter();
        mGroupDBAdapter = AdapterRegistry.getInstance().getGroupDbAdapter();
    }

    @Override
    public void mergeFirstTime(GroupFullData groupFullData) {
        mergeDefaultTime(groupFullData);
    }

    @Override
    public void mergeDefaultTime(GroupFullData groupFullData) {
        if(groupFullData == null) return;
        WithRecourseId parentGroup = groupFullData.getParentGroupId();
        WithRecourseId sshConfig = groupFullData.getSshConfigId();
        WithRecourseId telnetConfig = groupFullData.getTelnetConfigId();

        GroupDBModel model = new GroupDBModel(groupFullData.getLabel());

        // A reference whose target has no local row is set to null explicitly; a reference absent
        // from the record leaves the model's value as the constructor built it.
        if(sshConfig != null) {
            SshRemoteConfigDBModel sshRemoteConfigDBModel = mSshConfigDBAdapter.getItemByRemoteId(sshConfig.getId());
            if(sshRemoteConfigDBModel != null)
                model.setSshConfigId(sshRemoteConfigDBModel.getIdInDatabase());
            else
                model.setSshConfigId(null);
        }

        if(telnetConfig != null) {
            TelnetRemoteConfigDBModel telnetRemoteConfigDBModel = mTelnetConfigDBAdapter.getItemByRemoteId(telnetConfig.getId());
            if(telnetRemoteConfigDBModel != null)
                model.setTelnetConfigId(telnetRemoteConfigDBModel.getIdInDatabase());
            else
                model.setTelnetConfigId(null);
        }

        // The parent is looked up in the local table as it stands now, so it resolves only if that
        // parent group was stored before this record was merged.
        if(parentGroup != null) {
            GroupDBModel groupDBModel = mGroupDBAdapter.getItemByRemoteId(parentGroup.getId());
            if(groupDBModel != null)
                model.setParentGroupId(groupDBModel.getIdInDatabase());
            else
                model.setParentGroupId(null);
        }

        model.setIdOnServer(groupFullData.getId());
        model.setUpdatedAtTime(groupFullData.getUpdatedAt());
        model.setStatus(0);

        // Without a local id the row is addressed by server id. With one, the model takes that id
        // and the adapter addresses the row by it, narrowed from Long to int.
        if(groupFullData.getLocalId() == null) {
            mGroupDBAdapter.editByRemoteId(groupFullData.getId(), model);
        } else {
            model.setIdInDatabase(groupFullData.getLocalId());
            mGroupDBAdapter.editByLocalId(groupFullData.getLocalId().intValue(), model);
        }
    }

    @Override
    public void deleteItems(DeleteSet deleteSet) {
        // Each id in the delete set's group list is treated as a server id.
        for(Long groupId : deleteSet.groups){
            mGroupDBAdapter.removeItemByRemoteId(groupId);
        }
    }
}

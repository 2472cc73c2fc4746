/*
 * Converts server identity records into local identity rows. initDBModel builds the model from
 * username, password, label, visibility, server id and updated-at, then maps the optional SSH key
 * reference to a local key id. mergeDefaultTime writes that model by local id when the record has
 * one and by server id otherwise.
 */
package com.server.auditor.ssh.client.synchronization.merge;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.IdentityDBAdapter;
import com.server.auditor.ssh.client.database.adapters.SshKeyDBAdapter;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.DeleteSet;
import com.server.auditor.ssh.client.synchronization.api.models.identity.IdentityFullData;
import com.server.auditor.ssh.client.synchronization.api.submodels.WithRecourseId;

public class BulkMergeIdentities extends BulkDataMergeService<IdentityFullData>{

    private SshKeyDBAdapter mSshKeyDBAdapter;
    private IdentityDBAdapter mIdentityDBAdapter;

    public BulkMergeIdentities(){
        mSshKeyDBAdapter = AdapterRegistry.getInstance().getSshKeyDbAdapter();
        mIdentityDBAdapter = AdapterRegistry.getInstance().getIdentityDbAdapter();
    }

    private IdentityDBModel initDBModel(IdentityFullData identityFullData) {
        WithRecourseId sshKeyId = identityFullData.getSshKeyId();

        IdentityDBModel identityDBModel = new IdentityDBModel(identityFullData.getUsername(), identityFullData.getPassword(), identityFullData.getLabel(),
                identityFullData.getId(), 0, identityFullData.getUpdatedAt(), identityFullData.isVisible());

        // The key link is set only when the key already has a local row; otherwise it stays as the
        // constructor left it.
        if(sshKeyId != null) {
            SshKeyDBModel sshKeyDBModel = mSshKeyDBAdapter.getItemByRemoteId(sshKeyId.getId());
            if (sshKeyDBModel != null)
                identityDBModel.setSshKeyId(sshKeyDBModel.getIdInDatabase());
        }

        return identityDBModel;
    }

    @Override
    public void mergeFirstTime(IdentityFullData identity) {
        mergeDefaultTime(identity);
    }

    @Override
    public void mergeDefaultTime(IdentityFullData identity) {
        if(identity == null) return;
        IdentityDBModel identityDBModel = initDBModel(identity);

        // With no local id the row is addressed by server id. Otherwise the model takes the local
        // id, and the adapter addresses the row by it, narrowed to int.
        if(identity.getLocalId() == null) {
            mIdentityDBAdapter.editByRemoteId(identity.getId(), identityDBModel);
        } else {
            identityDBModel.setIdInDatabase(identity.getLocalId());
            mIdentityDBAdapter.editByLocalId(identity.getLocalId().intValue(), identityDBModel);
        }
    }

    @Override
    public void deleteItems(DeleteSet deleteSet) {
        // Each identity id in the delete set is used as a server id.
        for(Long identityId : deleteSet.identities){
            mIdentityDBAdapter.removeItemByRemoteId(identityId);
        }
    }
}

/*
 * Converts server proxy records (type, hostname, port and identity reference) into local rows. It
 * resolves the identity through the local identity table only when identity sync is on. Rows are
 * written by local id when a record has one and by server id otherwise.
 */
package com.server.auditor.ssh.client.synchronization.merge;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.IdentityDBAdapter;
import com.server.auditor.ssh.client.database.adapters.ProxyDBAdapter;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.ProxyDBModel;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.DeleteSet;
import com.server.auditor.ssh.client.synchronization.api.models.proxy.ProxyFullData;
import com.server.auditor.ssh.client.synchronization.api.submodels.WithRecourseId;

public class BulkMergeProxies extends BulkDataMergeService<ProxyFullData>{

    private ProxyDBAdapter mProxyDBAdapter;
    private IdentityDBAdapter mIdentityDBAdapter;

    public BulkMergeProxies(){
        mProxyDBAdapter = AdapterRegistry.getInstance().getProxyDbAdapter();
        mIdentityDBAdapter = AdapterRegistry.getInstance().getIdentityDbAdapter();
    }

    @Override
    public void mergeFirstTime(ProxyFullData proxy) {
        mergeDefaultTime(proxy);
    }

    @Override
    public void mergeDefaultTime(ProxyFullData proxy) {
        if(proxy == null) return;
        WithRecourseId identity = proxy.getIdentityId();
        // The model first receives the identity's server id; the branch below may replace it with
        // a local id or with null.
        Long identityId = (identity != null) ? Long.valueOf(identity.getId()) : null;
        ProxyDBModel proxyDBModel = new ProxyDBModel(proxy.getType(), proxy.getHostname(),
                proxy.getPort(), identityId, proxy.getId(), 0, proxy.getUpdatedAt());

        // With sync on and identity server id 42 stored locally as row 7, the proxy gets 7; if 42
        // has no local row, 42 stays. With sync off, the link is null whatever the record says.
        if(SyncServiceHelper.isIdentitySynced()) {
            if(identity != null) {
                IdentityDBModel identityDBModel = mIdentityDBAdapter.getItemByRemoteId(identity.getId());
                if(identityDBModel != null)
                    proxyDBModel.setIdentityId(identityDBModel.getIdInDatabase());
            }
        } else {
            proxyDBModel.setIdentityId(null);
        }

        // The local id is set on the model and narrowed to int for the adapter call.
        if(proxy.getLocalId() == null) {
            mProxyDBAdapter.editByRemoteId(proxy.getId(), proxyDBModel);
        } else {
            proxyDBModel.setIdInDatabase(proxy.getLocalId());
            mProxyDBAdapter.editByLocalId(proxy.getLocalId().intValue(), proxyDBModel);
        }
    }

    @Override
    public void deleteItems(DeleteSet deleteSet) {
        for(Long proxyId : deleteSet.proxies){
            mProxyDBAdapter.removeItemByRemoteId(proxyId);
        }
    }
}

/*
 * Links proxy records in the local database to the sync API by converting each ProxyDBModel into a
 * ProxyBulk. Either the default converter or one passed in is registered alongside the
 * ProxyDBAdapter.
 */
package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.ProxyDBAdapter;
import com.server.auditor.ssh.client.database.models.ProxyDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.proxy.ProxyBulk;

public class ProxyApiAdapter extends ApiAdapterAbstract<ProxyDBModel, ProxyBulk> {

    private ProxyDBAdapter mProxyDBAdapter;

    public ProxyApiAdapter(ProxyDBAdapter proxyDBAdapter) {
        mProxyDBAdapter = proxyDBAdapter;
        setDBAdapter(mProxyDBAdapter);
        setToApiConverter(new ProxyToApiConverter());
    }

    public ProxyApiAdapter(ProxyDBAdapter proxyDBAdapter, ProxyToApiConverter converter) {
        mProxyDBAdapter = proxyDBAdapter;
        setDBAdapter(mProxyDBAdapter);
        setToApiConverter(converter);
    }

    public static class ProxyToApiConverter implements ApiAdapterAbstract.ConverterToApi<ProxyDBModel, ProxyBulk> {

        @Override
        public ProxyBulk toApiModel(ProxyDBModel model) {
            // Carries the type, host, port, identity id and update time across. The identity id is
            // the stored value and is not resolved to a record.
            return new ProxyBulk(model.getType(), model.getHost(), model.getPort(), model.getIdentityId(), model.getUpdatedAtTime());
        }
    }
}

/*
 * Saves and deletes proxy records for connections. saveProxy returns null for a null proxy and a
 * proxy's positive id as is. Otherwise it posts a new record built from type name, host and port,
 * first posting the proxy's identity if that has no id. deleteProxy removes the stored proxy's
 * identity before the proxy itself.
 */
package com.server.auditor.ssh.client.utils.connection;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.ProxyDBModel;
import com.server.auditor.ssh.client.models.proxy.Proxy;

public class ProxyStorage {


    public static Long saveProxy(Proxy proxy) {
        Long newProxyId = null;

        if (proxy != null) {
            // An existing proxy is reused without writing its current fields, so changes to its
            // host or port are not stored by this call.
            if (proxy.getId() > 0) {
                newProxyId = proxy.getId();

            } else {
                ProxyDBModel proxyDBModel = new ProxyDBModel(
                        proxy.getType().name(),
                        proxy.getHost(),
                        proxy.getPort()
                );

                if (proxy.getIdentity() != null) {
                    Long newIdentityId = null;
                    if (proxy.getIdentity().getId() > 0) {
                        newIdentityId = proxy.getIdentity().getId();
                    } else {
                        newIdentityId = IdentitySaver.postIdentity(proxy.getIdentity());
                    }
                    proxyDBModel.setIdentityId(newIdentityId);

                }

                newProxyId = AdapterRegistry.getInstance().getProxyApiAdapter().postItem(proxyDBModel);

            }

        }

        return newProxyId;
    }

    public static void deleteProxy(long id) {

        ProxyDBModel proxyDBModel = AdapterRegistry.getInstance().getProxyDbAdapter().getItemByLocalId(id);
        if (proxyDBModel.getIdentityId() != null && proxyDBModel.getIdentityId() > 0) {
            IdentitySaver.deleteIdentity(proxyDBModel.getIdentityId());
        }
        AdapterRegistry.getInstance().getProxyApiAdapter().deleteItem(proxyDBModel);

    }

}

/*
 * Writes a connection's SSH settings to storage and keeps its linked identity, proxy and startup
 * snippet in step. createSshConfig posts the proxy and identity first and sets their ids on the
 * properties before converting them into a config model. updateSshConfig loads the stored config,
 * copies scalar settings onto it, reconciles each linked record and sends the result through
 * putItem. deleteSshConfig removes the proxy, a hidden identity and any chain-hosts row before the
 * config.
 */
package com.server.auditor.ssh.client.utils.connection;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.ChainHostsDBAdapter;
import com.server.auditor.ssh.client.database.models.ChainHostsDBModel;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.ProxyDBModel;
import com.server.auditor.ssh.client.database.models.config.SshRemoteConfigDBModel;
import com.server.auditor.ssh.client.models.properties.SshProperties;

public class SshConfigStorage {

    /**
     * Returns the config's local id; configId must name a stored SSH config.
     */
    public static long updateSshConfig(long configId, SshProperties connection) {
        SshRemoteConfigDBModel editingModel = AdapterRegistry.getInstance().getSshConfigDbAdapter().getItemByLocalId(configId);
        editingModel = applySshProperties(editingModel, connection);
        editingModel.setIdOnServer(editingModel.getIdOnServer());

        // When the same identity is on both sides, it is updated in place through saveSshIdentity
        // and the returned id is kept.
        if (connection.getIdentity() != null && editingModel.getIdentityId() != null && connection.getIdentity().getId() == editingModel.getIdentityId()) {
            editingModel.setIdentityId(IdentitySaver.saveSshIdentity(editingModel.getIdentityId(), connection));

        } else if (connection.getIdentity() == null) {
            // With no identity in the properties, a stored one still goes through saveSshIdentity,
            // and its returned id replaces the old one.
            if (editingModel.getIdentityId() != null) {
                editingModel.setIdentityId(IdentitySaver.saveSshIdentity(editingModel.getIdentityId(), connection));

            }
        } else {
            // When the identity differs or none was stored, the old one is deleted only if it is
            // not visible. The properties' identity is then posted and its new id stored.
            Long identityToRemoveId = editingModel.getIdentityId();
            if (identityToRemoveId != null) {
                IdentityDBModel identityDBModel = AdapterRegistry.getInstance().getIdentityDbAdapter().getItemByLocalId(identityToRemoveId);
                if (!identityDBModel.isVisible()) {
                    IdentitySaver.deleteIdentity(identityToRemoveId);
                }
            }
            editingModel.setIdentityId(IdentitySaver.postIdentity(connection.getIdentity()));
        }

        if (connection.getProxy() != null) {
            if (editingModel.getProxyId() != null) {
                Long newProxyId;

                // A changed proxy replaces the old one. deleteProxy also deletes the old proxy's
                // identity, so the incoming identity id is cleared to make saveProxy post a new
                // identity rather than point at the removed one.
                if (editingModel.getProxyId() != connection.getProxy().getId()) {
                    ProxyStorage.deleteProxy(editingModel.getProxyId());
                    if (connection.getProxy().getIdentity() != null) {
                        connection.getProxy().getIdentity().setId(null);
                    }
                    newProxyId = ProxyStorage.saveProxy(connection.getProxy());
                } else {
                    newProxyId = connection.getProxy().getId();
                }
                editingModel.setProxyId(newProxyId);
            } else {
                editingModel.setProxyId(ProxyStorage.saveProxy(connection.getProxy()));
            }

        } else {
            // With no proxy in the properties, any stored proxy is removed and the link cleared.
            if (editingModel.getProxyId() != null) {
                ProxyStorage.deleteProxy(editingModel.getProxyId());
            }
            editingModel.setProxyId(null);
        }

        // Whichever branch runs, the stored snippet id ends up as the properties' snippet id: 5
        // stored and 7 given yields 7, and none given yields null. When both ids match, nothing is
        // written.
        if (connection.getStartupSnippet() != null && editingModel.getStartupSnippetId() != null && connection.getStartupSnippet().getId() != editingModel.getStartupSnippetId()) {
            editingModel.setStartupSnippetId(connection.getStartupSnippet().getId());
        } else if (connection.getStartupSnippet() == null) {
            editingModel.setStartupSnippetId(null);
        } else if (editingModel.getStartupSnippetId() == null) {
            editingModel.setStartupSnippetId(connection.getStartupSnippet().getId());
        }

        AdapterRegistry.getInstance().getSshConfigApiAdapter().putItem(editingModel);

        return editingModel.getIdInDatabase();
    }

    /**
     * Copies 14 scalar settings onto the given model and returns that same instance; identity,
     * proxy and snippet links are left to the caller.
     */
    private static SshRemoteConfigDBModel applySshProperties(SshRemoteConfigDBModel sshRemoteConfig, SshProperties connection) {
        sshRemoteConfig.setCharset(connection.getCharset());
        sshRemoteConfig.setColorScheme(connection.getColorScheme());
        sshRemoteConfig.setFontSize(connection.getFontSize());
        sshRemoteConfig.setIsCursorBlink(connection.isCursorBlink());
        sshRemoteConfig.setIsPortForwarding(connection.isIsPortForwarding());
        sshRemoteConfig.setPort(connection.getPort());
        sshRemoteConfig.setKeepAlivePackages(connection.getKeepAlivePackages());
        sshRemoteConfig.setStrictCheckHostKey(connection.isStrictCheckHostKey());
        sshRemoteConfig.setTimeout(connection.getTimeout());
        sshRemoteConfig.setUseSshKey(connection.isUseSshKey());
        sshRemoteConfig.setUseMosh(connection.isUseMosh());
        sshRemoteConfig.setUseAgentForwarding(connection.isUseAgentForwarding());
        sshRemoteConfig.setEnvironmentVariables(connection.getEnvironmentVariables());
        sshRemoteConfig.setMoshServerCommand(connection.getMoshServerCommand());
        return sshRemoteConfig;
    }

    public static Long createSshConfig(SshProperties connection) {
        if (connection == null) {
            return null;
        }
        // The proxy is saved before the identity, and each new id is set on its object so that
        // toDBModel sees it. A null proxy makes saveProxy return null, leaving the config without
        // one.
        Long proxyId = ProxyStorage.saveProxy(connection.getProxy());
        if (connection.getProxy() != null && proxyId != null) {
            connection.getProxy().setId(proxyId);
        }
        Long identityId = IdentitySaver.postIdentity(connection.getIdentity());
        if (connection.getIdentity() != null && identityId != null) {
            connection.getIdentity().setId(identityId);
        }
        SshRemoteConfigDBModel sshRemoteConfigDBModel = connection.toDBModel();

        return AdapterRegistry.getInstance().getSshConfigApiAdapter().postItem(sshRemoteConfigDBModel);
    }

    public static void deleteSshConfig(long id) {
        SshRemoteConfigDBModel sshRemoteConfigDBModel = AdapterRegistry.getInstance().getSshConfigDbAdapter().getItemByLocalId(id);
        // The proxy goes straight to the proxy API adapter here rather than through deleteProxy,
        // which also removes the proxy's identity.
        if (sshRemoteConfigDBModel.getProxyId() != null) {
            ProxyDBModel proxyDBModel = AdapterRegistry.getInstance().getProxyDbAdapter().getItemByLocalId(sshRemoteConfigDBModel.getProxyId());
            AdapterRegistry.getInstance().getProxyApiAdapter().deleteItem(proxyDBModel);
        }
        // Only an identity that is not visible is deleted with the config.
        if (sshRemoteConfigDBModel.getIdentityId() != null) {
            IdentityDBModel identityDBModel = AdapterRegistry.getInstance().getIdentityDbAdapter().getItemByLocalId(sshRemoteConfigDBModel.getIdentityId());
            if (!identityDBModel.isVisible()) {
                AdapterRegistry.getInstance().getIdentityApiAdapter().deleteItem(identityDBModel);
            }
        }
        // Any chain-hosts row that points at this config is removed locally before the config
        // itself is deleted.
        ChainHostsDBAdapter chainHostsDBAdapter = AdapterRegistry.getInstance().getChainHostsDbAdapter();
        ChainHostsDBModel chainHostsDBModel = chainHostsDBAdapter.getChainHostByConfigId(sshRemoteConfigDBModel.getIdInDatabase());
        if (chainHostsDBModel != null) {
            chainHostsDBAdapter.removeItemByLocalId(chainHostsDBModel.getIdInDatabase());
        }
        AdapterRegistry.getInstance().getSshConfigApiAdapter().deleteItem(sshRemoteConfigDBModel);
    }
}

/*
 * Builds the SSH settings a host will use by merging the SSH configs attached to its group and
 * that group's ancestors, then folds the result into the host. resolveSshProperties walks from a
 * group up through each parent. It fills each field only while that field is still unset, so the
 * closest group that sets a value wins and farther ancestors only fill gaps. applySshConfig calls
 * it with the host's group and hands the merged properties to the host. applySshIdentity tops up
 * an already chosen, non-visible identity from an ancestor's identity.
 */
package com.server.auditor.ssh.client.utils.groupconfig;

import android.text.TextUtils;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.GroupDBAdapter;
import com.server.auditor.ssh.client.database.adapters.IdentityDBAdapter;
import com.server.auditor.ssh.client.database.adapters.ProxyDBAdapter;
import com.server.auditor.ssh.client.database.adapters.SnippetDBAdapter;
import com.server.auditor.ssh.client.database.adapters.SshConfigDBAdapter;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.ProxyDBModel;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.database.models.config.SshRemoteConfigDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.proxy.Proxy;

public class SshGroupConfigPatcher {
    /**
     * Mutates and returns the same host. resolveSshProperties never returns null, so
     * sshGroupConfig is null only when the host has no group.
     */
    public static Host applySshConfig(Host host) {
        SshProperties sshGroupConfig = null;
        if (host.getGroup() != null) {
            sshGroupConfig = resolveSshProperties(host.getGroup().getIdInDatabase());
        }
        // Local hosts take the group values into their local properties. Any other host, or a
        // local host with no group, goes through the SSH branch below.
        if (host.getType() == ConnectionType.local &&
                sshGroupConfig != null) {
            host.getLocalProperties().patchConfig(sshGroupConfig);
        } else {
            if (host.getSshProperties() != null) {
                if (sshGroupConfig != null) {
                    host.getSshProperties().patchConfig(sshGroupConfig);
                }
            } else {
                // A host with no SSH properties always ends up with some here: the merged group
                // config if it has a group, otherwise an empty SshProperties.
                if (sshGroupConfig != null) {
                    host.setConfig(ConnectionType.ssh, sshGroupConfig);
                } else {
                    host.setConfig(ConnectionType.ssh, new SshProperties());
                }
            }
        }
        return host;
    }

    public static SshProperties resolveSshProperties(Long groupId) {
        GroupDBAdapter groupDbAdapter = AdapterRegistry.getInstance().getGroupDbAdapter();
        IdentityDBAdapter identityDbAdapter = AdapterRegistry.getInstance().getIdentityDbAdapter();
        SshConfigDBAdapter sshConfigDbAdapter = AdapterRegistry.getInstance().getSshConfigDbAdapter();
        SnippetDBAdapter snippetDbAdapter = AdapterRegistry.getInstance().getSnippetDbAdapter();
        ProxyDBAdapter proxyDbAdapter = AdapterRegistry.getInstance().getProxyDbAdapter();

        SshProperties configModel = new SshProperties();
        // Walks from the given group toward the root. The loop ends when a group has no parent or
        // its lookup returns null.
        while (groupId != null) {
            GroupDBModel groupDBModel = groupDbAdapter.getItemByLocalId(groupId);

            if (groupDBModel != null && groupDBModel.getSshConfigId() != null) {
                SshRemoteConfigDBModel sshConfig = sshConfigDbAdapter.getItemByLocalId(groupDBModel.getSshConfigId());

                // A port of 0 counts as unset, so a child group with port 0 under a parent with
                // port 2222 yields 2222.
                if (configModel.getPort() == null && sshConfig.getPort() != null && sshConfig.getPort() != 0) {
                    configModel.setPort(sshConfig.getPort());
                }

                // Copied even when the group's value is null, which leaves the field open for a
                // farther ancestor.
                if (configModel.getColorScheme() == null) {
                    configModel.setColorScheme(sshConfig.getColorScheme());
                }

                if (configModel.getFontSize() == null && sshConfig.getFontSize() != null) {
                    configModel.setFontSize(sshConfig.getFontSize());
                }

                // TextUtils.isEmpty also treats an empty charset as unset, so an empty value from
                // a nearer group can be replaced by a farther one.
                if (TextUtils.isEmpty(configModel.getCharset())) {
                    configModel.setCharset(sshConfig.getCharset());
                }

                // The nearest identity wins outright. If it is not visible, the branch below lets
                // each ancestor's hidden identity fill its blank username, password or key.
                if (configModel.getIdentity() == null) {
                    if (sshConfig.getIdentityId() != null) {
                        IdentityDBModel identityDBModel = identityDbAdapter.getItemByLocalId(sshConfig.getIdentityId());
                        configModel.setIdentity(identityDBModel.convertToIdentity());
                    }
                } else if (!configModel.getIdentity().isVisible()) {
                    applySshIdentity(configModel.getIdentity(), sshConfig);
                }

                if (configModel.getStartupSnippet() == null && sshConfig.getStartupSnippetId() != null) {
                    SnippetDBModel snippetDBModel = snippetDbAdapter.getItemByLocalId(sshConfig.getStartupSnippetId());
                    // If no snippet row exists for the id, the field stays null, so the next
                    // ancestor still gets a chance.
                    configModel.setStartupSnippet(snippetDBModel != null ? new SnippetItem(snippetDBModel) : null);
                }

                if (configModel.getProxy() == null && sshConfig.getProxyId() != null) {
                    ProxyDBModel proxyDBModel = proxyDbAdapter.getItemByLocalId(sshConfig.getProxyId());
                    configModel.setProxy(proxyDBModel != null ? new Proxy(proxyDBModel) : null);
                }

                // Only a non-empty variables string is taken, so an empty one on a nearer group
                // does not block an ancestor's value.
                if (configModel.getEnvironmentVariables() == null
                        && !TextUtils.isEmpty(sshConfig.getEnvironmentVariables())) {
                    configModel.setEnvironmentVariables(sshConfig.getEnvironmentVariables());
                }
            }

            if (groupDBModel != null) {
                groupId = groupDBModel.getParentGroupId();
            } else {
                groupId = null;
            }
        }

        return configModel;
    }


    /**
     * Fills blanks in the merged identity from the identity that this group's SSH config
     * references. It does so only when that identity is also not visible; a visible one is ignored
     * entirely.
     */
    private static void applySshIdentity(Identity identity, SshRemoteConfigDBModel sshConfig) {
        if(sshConfig != null && sshConfig.getIdentityId() != null) {
            IdentityDBModel identityDBModel = AdapterRegistry.getInstance().getIdentityDbAdapter().
                    getItemByLocalId(sshConfig.getIdentityId());

            if(identityDBModel.isVisible()) {
                return;
            }

            if(TextUtils.isEmpty(identity.getUsername()) && !TextUtils.isEmpty(identityDBModel.getUsername())) {
                identity.setUsername(identityDBModel.getUsername());
            }

            if(TextUtils.isEmpty(identity.getPassword()) && !TextUtils.isEmpty(identityDBModel.getPassword())) {
                identity.setPassword(identityDBModel.getPassword());
            }

            // The key is looked up by id through the SSH key adapter, and only when the identity
            // has none yet.
            if(identity.getSshKey() == null  && identityDBModel.getSshKeyId() != null) {
                identity.setSshKey(AdapterRegistry.getInstance().getSshKeyDbAdapter().
                        getItemByLocalId(identityDBModel.getSshKeyId()));
            }
        }
    }
}

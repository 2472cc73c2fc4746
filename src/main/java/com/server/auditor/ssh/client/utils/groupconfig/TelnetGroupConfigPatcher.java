/*
 * Builds the Telnet settings a host will use from the Telnet configs on its group chain, in the
 * same way the SSH patcher in this package handles SSH. resolveTelnetProperties walks from a group
 * up through each parent. It fills port, color scheme, font size, charset and identity only while
 * each is unset, so the closest group wins. applyTelnetConfig folds the result into the host's
 * local or Telnet properties, or installs it as the host's Telnet config.
 */
package com.server.auditor.ssh.client.utils.groupconfig;

import android.text.TextUtils;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.GroupDBAdapter;
import com.server.auditor.ssh.client.database.adapters.IdentityDBAdapter;
import com.server.auditor.ssh.client.database.adapters.TelnetConfigDBAdapter;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.config.TelnetRemoteConfigDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;

public class TelnetGroupConfigPatcher {

    /**
     * Returns the same host after mutating it. telnetGroupConfig is null only when the host has no
     * group, because resolveTelnetProperties always returns an object.
     */
    public static Host applyTelnetConfig(Host host) {
        TelnetProperties telnetGroupConfig = null;
        if (host.getGroup() != null) {
            telnetGroupConfig = resolveTelnetProperties(host.getGroup().getIdInDatabase());
        }
        if (host.getType() == ConnectionType.local &&
                telnetGroupConfig != null) {
            host.getLocalProperties().patchConfig(telnetGroupConfig);
        } else {
            if (host.getTelnetProperties() != null) {
                if (telnetGroupConfig != null) {
                    host.getTelnetProperties().patchConfig(telnetGroupConfig);
                }
            } else {
                // A host lacking Telnet properties always gets some here: either the merged group
                // config or an empty TelnetProperties.
                if (telnetGroupConfig != null) {
                    host.setConfig(ConnectionType.telnet, telnetGroupConfig);
                } else {
                    host.setConfig(ConnectionType.telnet, new TelnetProperties());
                }
            }
        }
        return host;
    }

    public static TelnetProperties resolveTelnetProperties(Long groupId) {
        GroupDBAdapter groupDbAdapter = AdapterRegistry.getInstance().getGroupDbAdapter();
        IdentityDBAdapter identityDbAdapter = AdapterRegistry.getInstance().getIdentityDbAdapter();
        TelnetConfigDBAdapter telnetConfigDbAdapter = AdapterRegistry.getInstance().getTelnetConfigDbAdapter();

        TelnetProperties configModel = new TelnetProperties();
        // Ends when a group has no parent or its lookup returns null.
        while (groupId != null) {
            GroupDBModel groupDBModel = groupDbAdapter.getItemByLocalId(groupId);

            if (groupDBModel != null && groupDBModel.getTelnetConfigId() != null) {
                TelnetRemoteConfigDBModel telnetConfig = telnetConfigDbAdapter.getItemByLocalId(groupDBModel.getTelnetConfigId());

                // Port 0 is treated as unset and skipped, so a parent's non-zero port can still
                // apply.
                if (configModel.getPort() == null && telnetConfig.getPort() != null && telnetConfig.getPort() != 0) {
                    configModel.setPort(telnetConfig.getPort());
                }

                // Set even when the value is null, which keeps the field open for the next
                // ancestor.
                if (configModel.getColorScheme() == null) {
                    configModel.setColorScheme(telnetConfig.getColorScheme());
                }

                if (configModel.getFontSize() == null && telnetConfig.getFontSize() != null) {
                    configModel.setFontSize(telnetConfig.getFontSize());
                }

                // An empty charset counts as unset, so a farther group may replace it.
                if (TextUtils.isEmpty(configModel.getCharset())) {
                    configModel.setCharset(telnetConfig.getCharset());
                }

                if (configModel.getIdentity() == null) {
                    if (telnetConfig.getIdentityId() != null) {
                        IdentityDBModel identityDBModel = identityDbAdapter.getItemByLocalId(telnetConfig.getIdentityId());
                        configModel.setIdentity(identityDBModel.convertToIdentity());
                    }
                } else if (!configModel.getIdentity().isVisible()) {
                    applyTelnetIdentity(configModel.getIdentity(), telnetConfig);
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
     * Unlike the SSH helper, this copies only the username and password, never an SSH key. A
     * visible identity on the ancestor's config is skipped.
     */
    private static void applyTelnetIdentity(Identity identity, TelnetRemoteConfigDBModel telnetConfig) {
        if (telnetConfig != null && telnetConfig.getIdentityId() != null) {
            IdentityDBModel identityDBModel = AdapterRegistry.getInstance().getIdentityDbAdapter().
                    getItemByLocalId(telnetConfig.getIdentityId());

            if (identityDBModel.isVisible()) {
                return;
            }

            if (TextUtils.isEmpty(identity.getUsername()) && !TextUtils.isEmpty(identityDBModel.getUsername())) {
                identity.setUsername(identityDBModel.getUsername());
            }

            if (TextUtils.isEmpty(identity.getPassword()) && !TextUtils.isEmpty(identityDBModel.getPassword())) {
                identity.setPassword(identityDBModel.getPassword());
            }
        }
    }
}

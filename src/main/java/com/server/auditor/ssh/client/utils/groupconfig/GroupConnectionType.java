/*
 * Works out which kinds of group config (SSH, Telnet, both or none) apply to a group. It walks
 * from that group up through each parent with the group database adapter and notes which config
 * ids are set anywhere on the chain.
 */
package com.server.auditor.ssh.client.utils.groupconfig;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.GroupDBAdapter;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.models.connections.ConnectionType;

public class GroupConnectionType {

    public static ConnectionType resolveConnectionType(Long groupId) {
        GroupDBAdapter groupDbAdapter = AdapterRegistry.getInstance().getGroupDbAdapter();
        boolean ssh = false;
        boolean telnet = false;
        while (groupId != null) {
            GroupDBModel groupDBModel = groupDbAdapter.getItemByLocalId(groupId);
            if (groupDBModel != null) {
                if (groupDBModel.getSshConfigId() != null) {
                    ssh = true;
                }
                if (groupDBModel.getTelnetConfigId() != null) {
                    telnet = true;
                }
                // Once both kinds are seen, no ancestor can change the answer, so the walk stops
                // early. For example, a Telnet-only group under an SSH-only parent yields
                // both_ssh_telnet.
                if (ssh && telnet) {
                    return ConnectionType.both_ssh_telnet;
                }
            }

            if (groupDBModel != null) {
                groupId = groupDBModel.getParentGroupId();
            } else {
                groupId = null;
            }
        }

        return (ssh) ? ConnectionType.ssh :
                (telnet) ? ConnectionType.telnet : ConnectionType.none;
    }
}

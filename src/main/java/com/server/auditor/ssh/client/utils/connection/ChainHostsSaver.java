/*
 * Stores the chain of hosts for one SSH config by turning the host list into an id string and
 * writing it to the chain row found by that config's id. It edits the row if one exists and adds a
 * new one otherwise; null input does nothing.
 */
package com.server.auditor.ssh.client.utils.connection;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.ChainHostsDBAdapter;
import com.server.auditor.ssh.client.database.models.ChainHostsDBModel;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.utils.IdListUtils;

public class ChainHostsSaver {

    public static void saveChainHosts(ChainingHost chainingHost) {
        if (chainingHost != null) {

            ChainHostsDBAdapter chainHostsDBAdapter = AdapterRegistry.getInstance().getChainHostsDbAdapter();
            // The row found here by SSH config id decides between the edit and the insert below.
            ChainHostsDBModel chainsConfigDB = chainHostsDBAdapter.getChainHostByConfigId(chainingHost.getSshConfigId());

            final String hosts = IdListUtils.hostsToIdString(chainingHost.getHostList());

            if (chainsConfigDB != null) {
                chainsConfigDB.setChainigHosts(hosts);
                // Status is set to 1 on every edit, as HostSaver.removeFromChains also does.
                chainsConfigDB.setStatus(1);
                chainHostsDBAdapter.editByLocalId(chainsConfigDB.getIdInDatabase(),
                        chainsConfigDB.toContentValues());
            } else {
                chainsConfigDB = new ChainHostsDBModel(
                        chainingHost.getSshConfigId(),
                        hosts
                );
                chainHostsDBAdapter.add(chainsConfigDB);
            }
        }
    }
}

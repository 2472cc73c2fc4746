/*
 * Reads and writes the chain_hosts table, where each row ties an ssh config to a text list of its
 * jump hosts' ids. Plain reads return ids as stored. The external-reference path, used by
 * getApiModel, swaps the config id and each host id for its server id through the adapters from
 * AdapterRegistry, keeping a local id wherever the server has none. The remaining methods find,
 * read and write a chain by its ssh config's local id.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.ChainHostsDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.config.SshRemoteConfigDBModel;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.synchronization.api.models.chainhost.ChainHostWithForeign;
import com.server.auditor.ssh.client.utils.IdListUtils;

import java.util.ArrayList;
import java.util.List;

public class ChainHostsDBAdapter extends DbAdapterAbstract<ChainHostsDBModel> {

    public static final String TABLE = "chain_hosts";

    public ChainHostsDBAdapter(ContentResolver contentResolver) {
        super(contentResolver);
    }

    @Override
    public ChainHostsDBModel createItemFromCursor(Cursor cursor) {
        return new ChainHostsDBModel(cursor);
    }

    /**
     * Model whose ssh config and hosts point at their server ids, where the server knows them.
     */
    @Override
    public ChainHostsDBModel createItemFromCursorWithExternalReferences(Cursor cursor) {
        ChainHostsDBModel model = new ChainHostsDBModel(cursor);
        AdapterRegistry registry = AdapterRegistry.getInstance();
        SshRemoteConfigDBModel config = registry.getSshConfigDbAdapter().getItemByLocalId(model.getSshConfigId());
        // A config that is missing locally or not yet synced (-1) keeps its local id.
        if (config != null && config.getIdOnServer() != -1) {
            model.setSshConfigId(config.getIdOnServer());
        }
        // Host ids keep their order. Each one is looked up on its own, so a chain of n hosts costs
        // n queries.
        ArrayList<Long> hostIds = IdListUtils.parseLongList(model.getChainigHosts());
        ArrayList<Long> externalIds = new ArrayList<>(hostIds.size());
        for (Long hostId : hostIds) {
            HostDBModel host = registry.getHostsDbAdapter().getItemByLocalId(hostId);
            // Local ids 3,8, where only host 3 has server id 120, become 120,8.
            externalIds.add(host != null && host.getIdOnServer() != -1 ? host.getIdOnServer() : hostId);
        }
        model.setChainigHosts(IdListUtils.longListToString(externalIds));
        return model;
    }

    public ChainHostWithForeign getApiModel(ChainHostsDBModel item) {
        // Rereads the row by its local id instead of using item's fields, so changes to item that
        // were never saved are not sent. Returns null when the row no longer exists.
        ChainHostsDBModel external = getItemWithExternalReferences(item.getIdInDatabase());
        if (external == null) {
            return null;
        }
        List<Long> hostIds = IdListUtils.parseLongList(external.getChainigHosts());
        return new ChainHostWithForeign(external.getSshConfigId(), hostIds);
    }

    public ChainHostsDBModel getChainHostByConfigId(long sshConfigId) {
        // For id 7 the selection is "ssh_config_id=7 AND status!=2". Rows deleted locally are
        // skipped, and of several matches only the first comes back.
        return getItem(String.format("%s=%s AND %s!=2", "ssh_config_id", sshConfigId, STATUS));
    }

    /**
     * The jump hosts of the ssh config with the given local id, or null.
     */
    public ChainingHost getChainHostAppModelByConfigId(Long sshConfigId) {
        if (sshConfigId == null) {
            return null;
        }
        ChainHostsDBModel model = getChainHostByConfigId(sshConfigId);
        if (model == null) {
            return null;
        }
        // parseHosts may give null. An empty list is used then, so callers get a chain with no
        // hosts rather than null.
        List<Host> hosts = IdListUtils.parseHosts(model.getChainigHosts());
        return new ChainingHost(sshConfigId, hosts != null ? hosts : new ArrayList<Host>());
    }

    /**
     * Writes the chain of the ssh config with the given local id, adding it when the config has none.
     */
    public int editByConfigId(long sshConfigId, ContentValues values) {
        // Matches rows of any status, deleted ones included. When none match, the values are
        // inserted as a new row, which this config id finds later only if the values include
        // ssh_config_id.
        int count = mContentResolver.update(getContentUri(), values,
                String.format("%s=%s", "ssh_config_id", sshConfigId), null);
        if (count == 0) {
            mContentResolver.insert(getContentUri(), values);
            count = 1;
        }
        return count;
    }

    @Override
    protected String getTable() {
        return TABLE;
    }
}

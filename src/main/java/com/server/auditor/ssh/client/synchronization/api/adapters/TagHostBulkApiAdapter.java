/*
 * Builds the tag-to-host links to send in a bulk sync, replacing the base collection so that links
 * whose host is not sent are dropped. Two reads use the same status = 1 selection. The plain rows
 * are read first, because their local host ids can be looked up in the hosts table to decide which
 * links to skip. The rows with references resolved are read second and are turned into bulk items,
 * leaving out the skipped database ids.
 */
package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.TagHostDBAdapter;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.TagHostDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.taghost.TagHostBulk;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Bulk adapter of the tag-to-host links. Links of hosts that are not synchronized
 * (local connections, or hosts that no longer exist) are left out, as the hosts are.
 */
public class TagHostBulkApiAdapter extends BulkApiAdapter<TagHostBulk, TagHostDBModel> {

    private TagHostDBAdapter mTagHostDBAdapter;
    private HostsDBAdapter mHostsDBAdapter;

    public TagHostBulkApiAdapter(TagHostDBAdapter tagHostDBAdapter,
                                 HostsDBAdapter hostsDBAdapter,
                                 BulkItemCreator<TagHostBulk, TagHostDBModel> localCreator,
                                 BulkItemCreator<TagHostBulk, TagHostDBModel> remoteCreator) {
        super(tagHostDBAdapter, localCreator, remoteCreator);
        mTagHostDBAdapter = tagHostDBAdapter;
        mHostsDBAdapter = hostsDBAdapter;
    }

    @Override
    public List<TagHostBulk> getUpdateModels() {
        String selection = String.format("%s = %s", "status", 1);

        // Host ids are local here; the external-reference list below has them resolved.
        Set<Long> skippedIds = new HashSet<>();
        for (TagHostDBModel item : mTagHostDBAdapter.getItemList(selection)) {
            HostDBModel host = mHostsDBAdapter.getItemByLocalId(item.getHostId());
            // Example: a link whose host lookup returns null and a link whose host has a local
            // config id are both skipped, while a link to an ordinary synchronized host is kept.
            if (host == null || host.getLocalConfigId() != null) {
                skippedIds.add(item.getIdInDatabase());
            }
        }

        List<TagHostDBModel> items = mAdapter.getItemListWithExternalReferences(selection);
        List<TagHostBulk> list = new ArrayList<>(items.size());
        for (TagHostDBModel item : items) {
            // A link that is only in the second read is not in skippedIds, so it is sent.
            if (!skippedIds.contains(item.getIdInDatabase())) {
                list.add(createBulkItem(item));
            }
        }
        return list;
    }
}

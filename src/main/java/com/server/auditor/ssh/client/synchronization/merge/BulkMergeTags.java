/*
 * Applies server-side tags to the local database during sync. Regular merges write a tag model
 * with status 0 to the row picked by local id or by server id, and deletions match by server id.
 * The first-time merge looks up a stored tag by label, then either adds the server tag or attaches
 * the server id to the stored one.
 */
package com.server.auditor.ssh.client.synchronization.merge;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.TagDBAdapter;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.DeleteSet;
import com.server.auditor.ssh.client.synchronization.api.models.tag.TagFullData;

public class BulkMergeTags extends BulkDataMergeService<TagFullData> {

    private TagDBAdapter mTagDBAdapter =
            AdapterRegistry.getInstance().getTagDbAdapter();

    @Override
    public void deleteItems(DeleteSet deleteSet) {
        for (Long itemId : deleteSet.tags){
            mTagDBAdapter.removeItemByRemoteId(itemId);
        }
    }

    @Override
    public void mergeDefaultTime(TagFullData item) {
        if (item == null){
            return;
        }

        TagDBModel tagDBModel = new TagDBModel(
                item.getLabel(),
                item.getUpdatedAt(),
                item.getId(),
                0
        );

        TagDBAdapter tagDBAdapter = AdapterRegistry.getInstance().getTagDbAdapter();
        if (item.getLocalId() == null) {
            tagDBAdapter.editByRemoteId(item.getId(), tagDBModel);
        } else {
            tagDBModel.setIdInDatabase(item.getLocalId());
            tagDBAdapter.editByLocalId(item.getLocalId().intValue(), tagDBModel);
        }
    }

    @Override
    public void mergeFirstTime(TagFullData item) {
        if (item == null){
            return;
        }

        // Stored tags are looked up by label; when none is found, the server tag is added as a new
        // row.
        TagDBModel tagDBModelFrBD = mTagDBAdapter.getDBItemByLabel(item.getLabel());
        TagDBModel tagDBModelFromApi = new TagDBModel(
                item.getLabel(),
                item.getUpdatedAt(),
                item.getId(),
                0
        );

        if (tagDBModelFrBD == null) {
            mTagDBAdapter.add(tagDBModelFromApi);
        } else {
            // A stored tag whose title equals the incoming label takes the server id, status 0 and
            // the server's update time. It is edited in place by its local id, so no second row
            // with that label is added.
            if (tagDBModelFrBD.getTitle().equals(tagDBModelFromApi.getTitle())){
                tagDBModelFrBD.setIdOnServer(item.getId());
                tagDBModelFrBD.setStatus(0);
                tagDBModelFrBD.setUpdatedAtTime(item.getUpdatedAt());
                mTagDBAdapter.editByLocalId(
                        Long.valueOf(tagDBModelFrBD.getIdInDatabase()).intValue(),
                        tagDBModelFrBD
                );
            }
        }
    }
}

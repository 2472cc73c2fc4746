/*
 * Reads and writes the group_t table and builds the server API model, taking its references from
 * GroupDBModel's external-reference form.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentResolver;
import android.database.Cursor;

import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.group.GroupWithForeign;

import java.util.List;

public class GroupDBAdapter extends DbAdapterAbstract<GroupDBModel> {

    public static final String TABLE = "group_t";

    public GroupDBAdapter(ContentResolver contentResolver) {
        super(contentResolver);
    }

    @Override
    public GroupDBModel createItemFromCursor(Cursor cursor) {
        return new GroupDBModel(cursor);
    }

    @Override
    public GroupDBModel createItemFromCursorWithExternalReferences(Cursor cursor) {
        return GroupDBModel.getGroupDBModelWithExternalReferences(cursor);
    }

    public GroupWithForeign getApiModel(GroupDBModel item) {
        // Rereads the row by its local id, so what is sent matches the database rather than item.
        // Returns null when the row is gone.
        GroupDBModel external = getItemWithExternalReferences(item.getIdInDatabase());
        if (external == null) {
            return null;
        }
        return new GroupWithForeign(external.getTitle(), external.getSshConfigId(),
                external.getTelnetConfigId(), external.getParentGroupId());
    }

    /**
     * Subgroups of the group with the given local id.
     */
    public List<GroupDBModel> getItemsListByGroupId(long groupLocalId) {
        // For id 4 the selection is "parent_group_id=4". Rows of every status come back, including
        // those deleted locally.
        return getItemList(String.format("%s=%s", "parent_group_id", groupLocalId));
    }

    @Override
    protected String getTable() {
        return TABLE;
    }
}

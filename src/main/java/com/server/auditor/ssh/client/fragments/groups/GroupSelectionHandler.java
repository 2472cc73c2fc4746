/*
 * Turns id callbacks into group models and hands them to the subclass. Each group is fetched
 * through the registry's group adapter by its local id. A single id goes to onGroupLoaded, and a
 * batch goes to onGroupsSelected together with a parent group id.
 */
package com.server.auditor.ssh.client.fragments.groups;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.callbacks.IdDeletionListener;
import com.server.auditor.ssh.client.database.models.GroupDBModel;

import java.util.ArrayList;
import java.util.List;

public abstract class GroupSelectionHandler implements IdDeletionListener {

    @Override
    public void onIdDeleted(long id) {
        GroupDBModel group = AdapterRegistry.getInstance().getGroupDbAdapter().getItemByLocalId(id);
        onGroupLoaded(group);
    }

    @Override
    public void onIdsDeleted(long[] ids) {
        List<GroupDBModel> groups = new ArrayList<>();

        // Taken only from the parent of the first valid group; the parents of later groups are
        // ignored.
        Long selectedGroupId = null;
        for (long id : ids) {
            // Ids of zero or below are skipped, and if none remain, onGroupsSelected is not called
            // at all.
            if (id <= 0) {
                continue;
            }
            GroupDBModel group = AdapterRegistry.getInstance().getGroupDbAdapter().getItemByLocalId(id);
            groups.add(group);
            if (selectedGroupId == null) {
                selectedGroupId = group.getParentGroupId();
            }
        }
        if (groups.size() > 0) {
            onGroupsSelected(groups, selectedGroupId);
        }
    }

    public abstract void onGroupLoaded(GroupDBModel group);
    public abstract void onGroupsSelected(List<GroupDBModel> groups, Long selectedGroupId);
}

/*
 * Lets the user pick a destination group from a groups-only list that inherits its browsing
 * behaviour from BaseGroupsFragment. The host list is always empty, and the group whose id is
 * passed as current_group_id is filtered out of every listing. Tapping a group opens it. The add
 * menu item reports the group held in parentGroupId to the registered listener, or null for the
 * top level.
 */
package com.server.auditor.ssh.client.fragments.groups;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.models.Host;

import java.util.ArrayList;
import java.util.List;

public class GroupSelectFragment extends BaseGroupsFragment {

    /**
     * A null group stands for the top level.
     */
    public interface OnGroupSelectedListener {
        void onGroupPicked(GroupDBModel group);
    }

    private OnGroupSelectedListener listener;

    /**
     * The key is written only for a non-null id, so getParentGroupId can tell absence apart and
     * return null.
     */
    public static GroupSelectFragment newInstance(Long parentGroupId) {
        Bundle bundle = new Bundle();
        if (parentGroupId != null) {
            bundle.putLong("parent_group_id", parentGroupId);
        }
        GroupSelectFragment fragment = new GroupSelectFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Reuses the bundle from the single-id factory and adds current_group_id to it when non-null.
     */
    public static GroupSelectFragment newInstance(Long currentGroupId, Long parentGroupId) {
        GroupSelectFragment groupSelectFragment = newInstance(parentGroupId);
        Bundle bundle = groupSelectFragment.getArguments();
        if (currentGroupId != null) {
            bundle.putLong("current_group_id", currentGroupId);
        }
        groupSelectFragment.setArguments(bundle);
        return groupSelectFragment;
    }

    public Long getParentGroupId() {
        if (getArguments().containsKey("parent_group_id")) {
            return getArguments().getLong("parent_group_id");
        }
        return null;
    }

    @Override
    protected List<GroupDBModel> filterGroups(List<GroupDBModel> subgroups, Long parentId) {
        List<GroupDBModel> filteredGroups = new ArrayList<>();
        for (GroupDBModel group : super.filterGroups(subgroups, parentId)) {
            if (getCurrentGroupId() != null && getCurrentGroupId().equals(group.getIdInDatabase())) {
                continue;
            }
            filteredGroups.add(group);
        }
        return filteredGroups;
    }

    public void setOnGroupSelectedListener(OnGroupSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onItemLongClick(int position, ItemCheckListener enableHandler) {
        return false;
    }

    /**
     * Reads the id from the arguments rather than from navigation state, so it stays fixed for the
     * fragment's lifetime.
     */
    @Override
    public Long getCurrentGroupId() {
        if (getArguments().containsKey("current_group_id")) {
            return getArguments().getLong("current_group_id");
        }
        return null;
    }

    @Override
    public boolean onItemSecondaryClick(int position, ItemCheckListener checkListener) {
        return false;
    }

    @Override
    public int getTitleResId() {
        return R.string.select_group;
    }

    @Override
    protected int getLayoutId() {
        return super.getLayoutId();
    }

    @Override
    protected List<Host> getHostList() {
        // An empty host list leaves only groups on screen.
        return new ArrayList<Host>();
    }

    @Override
    protected void clearExtraItems() {
    }

    @Override
    public void onClick(int position, ItemCheckListener checkListener) {
        HostListAdapter.ListItem item = listItems.get(position);
        // only group entries can be opened here
        if (item.getItemType() == 1) {
            openGroup(item.group.getIdInDatabase());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.groups_manager_menu, menu);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Overwrites the inherited parentGroupId after the base view is built, seeding it from the
        // arguments or null.
        parentGroupId = getParentGroupId();
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.add) {
            if (listener != null) {
                if (parentGroupId == null || parentGroupId == 0) {
                    listener.onGroupPicked(null);
                } else {
                    listener.onGroupPicked(groupDbAdapter.getItemByLocalId(parentGroupId));
                }
            }
            return true;
        }
        return false;
    }
}

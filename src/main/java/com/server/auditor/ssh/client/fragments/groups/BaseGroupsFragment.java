/*
 * Lists one level of the group tree at a time: parentGroupId names the group shown, and
 * refreshView rebuilds the shared listItems from its non-deleted subgroups first and its hosts
 * second. The list is narrowed by the search query and then stripped of excluded hosts. The
 * adapter is built in onCreateView over that same listItems instance, so refreshView only has to
 * refill the list and notify. openGroup and handleBackPressed move down and up the tree.
 * selectedGroupId carries the opened group across a view rebuild, and onResume refreshes the list
 * each time the screen returns. Selection runs through ActionModeHelper and the
 * ActionMode.Callback methods, with hooks that subclasses override.
 */
package com.server.auditor.ssh.client.fragments.groups;

import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.MenuRes;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.github.clans.fab.FloatingActionMenu;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.callbacks.TitledFragment;
import com.server.auditor.ssh.client.database.adapters.GroupDBAdapter;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.fragments.GridColumnsController;
import com.server.auditor.ssh.client.fragments.containers.FabFragment;
import com.server.auditor.ssh.client.fragments.history.ActionModeHelper;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.utils.StatusBarHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Browses groups and hosts level by level: opening a group lists its subgroups and hosts.
 * Subclasses decide what a click does (pick a host, open a group, select several for a run).
 */
public abstract class BaseGroupsFragment extends FabFragment
        implements ItemActionCallback, ActionMode.Callback, TitledFragment {

    /**
     * Modes forwarded to the adapter through setListMode.
     */
    public enum HostPickerMode {
        SFTP,
        PortForwarding,
        PortKnocking
    }

    /**
     * The same instance is handed to HostListAdapter, so it must be cleared and refilled in place
     * and never reassigned.
     */
    protected final List<HostListAdapter.ListItem> listItems = new ArrayList<>();
    protected HostListAdapter adapter;
    protected RecyclerView recyclerView;
    protected final ActionModeHelper actionModeHelper = new ActionModeHelper();
    protected final GridColumnsController gridController = new GridColumnsController();
    protected final GroupDBAdapter groupDbAdapter = AdapterRegistry.getInstance().getGroupDbAdapter();

    // Group whose subgroups and hosts are listed; null for the top level.
    protected Long parentGroupId;
    // Group the user went into, restored when the list is shown again.
    protected Long selectedGroupId;

    protected MenuItemImpl searchMenuItem;
    protected final SearchController searchController = new SearchController();

    private HostPickerMode listMode;
    private final List<Host> excludedHosts = new ArrayList<>();

    /**
     * Search state of the list: while expanded, the query narrows the listed items.
     */
    protected class SearchController {
        /**
         * The query only holds a value while search is expanded, because collapsing resets it to
         * an empty string.
         */
        private boolean expanded;
        private String query = "";

        public void setExpanded(boolean expanded) {
            this.expanded = expanded;
            // Collapsing search clears the query, and setQuery then refreshes the list back to the
            // unfiltered view.
            if (!expanded) {
                setQuery("");
            }
        }

        public boolean isExpanded() {
            return expanded;
        }

        void setQuery(String query) {
            // A null query becomes "" and surrounding spaces are dropped; every change rebuilds
            // the list at once.
            this.query = query == null ? "" : query.trim();
            refreshView();
        }

        String getQuery() {
            return query;
        }
    }

    /**
     * Bottom panel of the hosting screen that carries the actions for the selection.
     */
    public static class ActionPanel {
        /**
         * The bottom panel found in the hosting activity by getActionPanel.
         */
        private final View panelView;

        ActionPanel(View panelView) {
            this.panelView = panelView;
        }

        public void setVisible(boolean visible) {
            panelView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Stored as well as forwarded, because onCreateView passes it to each newly built adapter;
     * this makes it valid to call before the view exists.
     */
    public void setListMode(HostPickerMode listMode) {
        this.listMode = listMode;
        if (adapter != null) {
            adapter.setListMode(listMode);
        }
    }

    // Hosts left out of the list, e.g. those already in a chain.
    public void setHosts(List<Host> hosts) {
        // The given list is copied into the field, so later changes to the caller's list have no
        // effect. Null simply clears the exclusions.
        excludedHosts.clear();
        if (hosts != null) {
            excludedHosts.addAll(hosts);
        }
        if (adapter != null) {
            refreshView();
        }
    }

    /**
     * Both fields are set, so a later onCreateView reopens this same group instead of the level
     * shown before; null opens the top level.
     */
    public void openGroup(Long groupId) {
        parentGroupId = groupId;
        selectedGroupId = groupId;
        if (adapter != null) {
            refreshView();
        }
    }

    public Long getCurrentGroupId() {
        return parentGroupId;
    }

    @Override
    public int getTitleResId() {
        return R.string.choose_host;
    }

    @LayoutRes
    protected int getLayoutId() {
        return R.layout.swipable_recycler_fragment;
    }

    @MenuRes
    public int getMenuResId() {
        return R.menu.grid_menu;
    }

    /**
     * Keeps only groups whose parent id equals parentId, comparing through equals. A null parentId
     * keeps only the groups that have no parent, which are the top level.
     */
    protected List<GroupDBModel> filterGroups(List<GroupDBModel> subgroups, Long parentId) {
        List<GroupDBModel> result = new ArrayList<>();
        for (GroupDBModel group : subgroups) {
            Long groupParentId = group.getParentGroupId();
            if (parentId == null ? groupParentId == null : parentId.equals(groupParentId)) {
                result.add(group);
            }
        }
        return result;
    }

    // Hosts of the listed group.
    protected List<Host> getHostList() {
        List<Host> hosts = new ArrayList<>();
        // Host ids are compared the same way as in filterGroups: a host with no group belongs to
        // the top level.
        for (Host host : AdapterRegistry.getInstance().getHostsDbAdapter().getItemsForBaseAdapter()) {
            GroupDBModel group = host.getGroup();
            Long groupId = group != null ? group.getIdInDatabase() : null;
            if (parentGroupId == null ? groupId == null : parentGroupId.equals(groupId)) {
                hosts.add(host);
            }
        }
        GroupSortHelper.sortHosts(hosts);
        return hosts;
    }

    // Takes out the hosts that are left out of this list (see setHosts).
    protected void clearExtraItems() {
        // An Iterator is used so items can be removed while walking the list; removing through the
        // list itself inside a for-each would throw ConcurrentModificationException.
        Iterator<HostListAdapter.ListItem> iterator = listItems.iterator();
        while (iterator.hasNext()) {
            HostListAdapter.ListItem item = iterator.next();
            // Group items have a null host and are never removed; for hosts, contains relies on
            // Host.equals.
            if (item.host != null && excludedHosts.contains(item.host)) {
                iterator.remove();
            }
        }
    }

    /**
     * Filters before removing exclusions, so the empty check below sees the final list. For
     * example, with query "Web", a group "Webservers" and a host whose header is "my web box" both
     * stay, while "db" is dropped.
     */
    public void refreshView() {
        listItems.clear();
        // Lowercased once here with the default locale; matches lowercases each title the same
        // way, so the comparison is case-insensitive.
        String query = searchController.getQuery().toLowerCase(Locale.getDefault());

        List<GroupDBModel> groups = filterGroups(groupDbAdapter.getItemListWhichNotDeleted(), parentGroupId);
        GroupSortHelper.sortGroups(groups);
        for (GroupDBModel group : groups) {
            if (matches(group.getTitle(), query)) {
                listItems.add(new HostListAdapter.ListItem(group));
            }
        }
        for (Host host : getHostList()) {
            if (matches(host.getHeaderText(), query)) {
                listItems.add(new HostListAdapter.ListItem(host));
            }
        }
        clearExtraItems();

        if (adapter != null) {
            // Highlighting is switched off with null when there is no query, rather than by
            // highlighting an empty string.
            adapter.setHighlightTerms(TextUtils.isEmpty(query) ? null : new String[]{query});
            adapter.notifyDataSetChanged();
        }
        // The hook runs whenever the final list is empty, whether that comes from an empty group,
        // a search with no hits or every host being excluded.
        if (listItems.isEmpty()) {
            onEmptyStateShown();
        }
    }

    /**
     * An empty query matches everything, including items whose text is null; with a query set, a
     * null text never matches.
     */
    private static boolean matches(String text, String query) {
        return TextUtils.isEmpty(query)
                || (text != null && text.toLowerCase(Locale.getDefault()).contains(query));
    }

    public void onEmptyStateShown() {
    }

    // Called when the selection has ended.
    public void onSelectionReset() {
    }

    /**
     * Clears the adapter's marks first, then ends the action mode if one is running.
     */
    public void resetSelection() {
        if (adapter != null) {
            adapter.clearSelection();
            adapter.notifyDataSetChanged();
        }
        actionModeHelper.finish();
    }

    public ActionModeHelper getSelectionHelper() {
        return actionModeHelper;
    }

    /**
     * Null when the fragment is detached or the activity layout has no such panel, so callers must
     * check.
     */
    @Nullable
    public ActionPanel getActionPanel() {
        FragmentActivity activity = getActivity();
        View panel = activity != null ? activity.findViewById(R.id.terminals_container_bottom_panel) : null;
        return panel != null ? new ActionPanel(panel) : null;
    }

    @Nullable
    public FloatingActionMenu getFloatingActionMenu() {
        FragmentActivity activity = getActivity();
        return activity != null ? (FloatingActionMenu) activity.findViewById(R.id.floating_action_menu) : null;
    }

    // Goes up to the parent group; false when already at the top level.
    protected boolean handleBackPressed() {
        // At the top level nothing is consumed, leaving the back press to the caller.
        if (parentGroupId == null) {
            return false;
        }
        GroupDBModel group = groupDbAdapter.getItemByLocalId(parentGroupId);
        // Opens the parent of the current group. If the current group can no longer be found, it
        // drops to the top level; for example, in group 7 under group 3 it opens 3.
        openGroup(group != null ? group.getParentGroupId() : null);
        return true;
    }

    @Override
    public boolean onItemLongClick(int position, ItemCheckListener checkListener) {
        return false;
    }

    @Override
    public boolean onItemSelect(int position, ItemCheckListener checkListener) {
        // A plain select is treated like a long press, so subclasses that override onItemLongClick
        // get both.
        return onItemLongClick(position, checkListener);
    }

    public boolean onItemSecondaryClick(int position, ItemCheckListener checkListener) {
        return false;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        StatusBarHelper.setStatusBarStyle(getActivity(), StatusBarHelper.StatusBarStyle.Selection);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Forgets the helper's mode first, so isActive reports false to anything the later steps
        // trigger, including onSelectionReset.
        actionModeHelper.stop();
        StatusBarHelper.resetStatusBar(getActivity());
        if (adapter != null) {
            adapter.clearSelection();
            adapter.notifyDataSetChanged();
        }
        onSelectionReset();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // A menu id of 0 means the subclass has no menu of its own; the search wiring below still
        // runs but finds no item.
        if (getMenuResId() != 0) {
            inflater.inflate(getMenuResId(), menu);
        }
        MenuItem searchItem = menu.findItem(R.id.search);
        searchMenuItem = searchItem instanceof MenuItemImpl ? (MenuItemImpl) searchItem : null;
        // Search is only wired when the item is the support MenuItemImpl and its action view is a
        // SearchView; otherwise searchMenuItem may be set but the query never changes.
        if (searchMenuItem != null && searchMenuItem.getActionView() instanceof SearchView) {
            searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    searchController.setExpanded(true);
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    searchController.setExpanded(false);
                    return true;
                }
            });
            ((SearchView) searchMenuItem.getActionView()).setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    searchController.setQuery(query);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Both submitting and typing set the query, so the list is filtered on every
                    // keystroke.
                    searchController.setQuery(newText);
                    return true;
                }
            });
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // search and the screen's own actions (e.g. picking the opened group) live in the options menu
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        // Restores the group opened before the view was destroyed, because openGroup stores it in
        // selectedGroupId.
        parentGroupId = selectedGroupId;
        adapter = new HostListAdapter(listItems, this);
        adapter.setListMode(listMode);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        // Starts with a single column; the column count is left to gridController, attached just
        // below.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 1));
        recyclerView.setAdapter(adapter);
        gridController.attach(getActivity(), recyclerView);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds on every resume, so items added, edited or deleted on other screens show up
        // when returning.
        refreshView();
    }

    @Override
    public void onDestroyView() {
        // Detached before the view goes away, pairing with the attach in onCreateView.
        gridController.release();
        super.onDestroyView();
    }
}

/*
 * Builds on HostListFragment: a tap on a host goes through ConnectionLauncher, and the list is
 * placed under a GroupPathView, kept in sync on every openGroup call, that leads back to outer
 * groups. The floating menu opens creation screens for the currently opened group. A long press
 * starts an action mode whose menu is recomputed from the selected positions on each toggle. Each
 * action captures the selected items, ends the mode, then opens an edit or duplicate screen or
 * splits the items into hosts and groups for deletion. Every screen is opened by replacing
 * content_frame and adding the transaction to the back stack.
 */
package com.server.auditor.ssh.client.fragments.hosts;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.fragments.group.GroupCreateFragment;
import com.server.auditor.ssh.client.fragments.group.GroupEditFragment;
import com.server.auditor.ssh.client.fragments.groups.GroupPathView;
import com.server.auditor.ssh.client.fragments.groups.HostActionHandler;
import com.server.auditor.ssh.client.fragments.groups.HostListAdapter;
import com.server.auditor.ssh.client.fragments.groups.ItemCheckListener;
import com.server.auditor.ssh.client.fragments.host.HostCreateFragment;
import com.server.auditor.ssh.client.fragments.host.HostDuplicateFragment;
import com.server.auditor.ssh.client.fragments.host.HostEditFragment;
import com.server.auditor.ssh.client.fragments.hostpicker.HostListFragment;
import com.server.auditor.ssh.client.fragments.local.LocalCreateFragment;
import com.server.auditor.ssh.client.fragments.local.LocalEditFragment;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.ConnectionHostType;
import com.server.auditor.ssh.client.models.tags.ViewTag;
import com.server.auditor.ssh.client.ssh.ConnectionLauncher;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.utils.connection.GroupSaver;
import com.server.auditor.ssh.client.utils.sort.SortPopup;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts section of the main screen: the groups and hosts of the opened group. Tapping a host
 * connects to it, tapping a group opens it and the path above the list leads back out; the floating
 * menu creates a host, group or local terminal there, and a long press selects items to edit,
 * duplicate or delete.
 */
public class HostsFragment extends HostListFragment {

    private SortPopup sortPopup;
    private GroupPathView groupPathView;

    public HostsFragment() {
        // Set in the constructor, so taps on hosts connect from the first time the list appears.
        setListener(host -> ConnectionLauncher.connectAndShow(getActivity(), host));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The string is passed as the popup's key; refreshView is its callback, so picking an
        // order rebuilds the list.
        sortPopup = new SortPopup(getActivity(), "hosts_sort_type", this::refreshView);
    }

    @Override
    public int getTitleResId() {
        return R.string.nav_hosts;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inherited list view is wrapped rather than changed. The path bar on top takes only
        // its own height, and the list gets height 0 with weight 1 so it fills what remains.
        View list = super.onCreateView(inflater, container, savedInstanceState);
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout pathContainer = new LinearLayout(getActivity());
        pathContainer.setOrientation(LinearLayout.VERTICAL);
        root.addView(pathContainer, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        groupPathView = new GroupPathView(getActivity(), pathContainer,
                v -> openGroup(((ViewTag) v.getTag()).groupId));
        // parentGroupId was just restored from selectedGroupId by the superclass, so the path
        // matches the group being shown.
        groupPathView.setCurrentGroup(parentGroupId);
        return root;
    }

    @Override
    public void openGroup(Long groupId) {
        super.openGroup(groupId);
        // openGroup can run before the view exists, when groupPathView is still null; onCreateView
        // then sets the path itself.
        if (groupPathView != null) {
            groupPathView.setCurrentGroup(groupId);
        }
    }

    @Override
    public int getMenuResId() {
        return R.menu.hosts_menu;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The superclass inflates hosts_menu and wires search first; the sort items are added
        // afterwards.
        super.onCreateOptionsMenu(menu, inflater);
        sortPopup.inflateMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.sort_type) {
            sortPopup.showPopup(getActivity());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void initFabs() {
        super.initFabs();
        FloatingActionMenu menu = getFloatingActionMenu();
        if (menu == null) {
            return;
        }
        // Existing buttons are removed first, so calling initFabs again does not pile up
        // duplicates.
        menu.removeAllMenuButtons();
        // getCurrentGroupId is read when the button is tapped, not when it is built, so a new
        // host, group or local terminal lands in the group opened at that moment.
        addFabItem(menu, R.string.new_host_menu_item, () -> HostCreateFragment.newInstance(getCurrentGroupId()));
        addFabItem(menu, R.string.create_new_group, () -> GroupCreateFragment.newInstance(getCurrentGroupId()));
        addFabItem(menu, R.string.create_new_local, () -> LocalCreateFragment.newInstance(getCurrentGroupId()));
        menu.showMenuButton(false);
    }

    private interface ScreenFactory {
        Fragment create();
    }

    private void addFabItem(FloatingActionMenu menu, int labelRes, ScreenFactory factory) {
        FloatingActionButton button = new FloatingActionButton(getActivity());
        button.setButtonSize(FloatingActionButton.SIZE_MINI);
        button.setLabelText(getString(labelRes));
        button.setOnClickListener(v -> {
            // Closed without animation before the screen is replaced.
            menu.close(false);
            openScreen(factory.create());
        });
        menu.addMenuButton(button);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The FAB belongs to the activity and outlives this fragment's visibility, so it is closed
        // and hidden here; any running selection is also ended.
        FloatingActionMenu menu = getFloatingActionMenu();
        if (menu != null) {
            menu.close(false);
            menu.hideMenuButton(false);
        }
        getSelectionHelper().finish();
    }

    private void openScreen(Fragment fragment) {
        // The back stack entry lets Back return to this list, which onResume then refreshes.
        getFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Back goes out of the selection, then up one group; false at the top level.
     */
    public boolean onBackPressed() {
        if (getSelectionHelper().isActive()) {
            getSelectionHelper().finish();
            return true;
        }
        return handleBackPressed();
    }

    @Override
    public void onClick(int position, ItemCheckListener checkListener) {
        // While selecting, a tap toggles the item instead of connecting to a host or opening a
        // group.
        if (getSelectionHelper().isActive()) {
            toggleSelection(position);
            return;
        }
        super.onClick(position, checkListener);
    }

    @Override
    public boolean onItemLongClick(int position, ItemCheckListener checkListener) {
        if (!getSelectionHelper().isActive()) {
            // start does nothing when the helper is disabled; the item is still toggled, and
            // toggleSelection copes with the missing mode.
            getSelectionHelper().start((AppCompatActivity) getActivity(), this);
        }
        toggleSelection(position);
        return true;
    }

    private void toggleSelection(int position) {
        adapter.toggleSelection(position);
        adapter.notifyItemChanged(position);
        // Deselecting the last item ends the action mode. Otherwise invalidate makes
        // onPrepareActionMode recount the title and which actions are visible.
        if (adapter.getSelectedCount() == 0) {
            getSelectionHelper().finish();
        } else if (getSelectionHelper().getActionMode() != null) {
            getSelectionHelper().getActionMode().invalidate();
        }
    }

    private List<HostListAdapter.ListItem> getSelectedItems() {
        List<HostListAdapter.ListItem> selected = new ArrayList<>();
        for (Integer position : adapter.getSelectedPositions()) {
            // Positions that fall past the current list are skipped, because the list can shrink
            // after a refresh while the positions remain.
            if (position < listItems.size()) {
                selected.add(listItems.get(position));
            }
        }
        return selected;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return getSelectionHelper().createActionMode(getActivity(), mode, menu, R.menu.hosts_contextual_menu);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        List<HostListAdapter.ListItem> selected = getSelectedItems();
        boolean single = selected.size() == 1;
        // Duplicate is offered only for a single remote host. For example, one group and one host
        // selected gives a title of "2" with both edit and duplicate hidden.
        boolean singleRemoteHost = single && selected.get(0).host != null
                && selected.get(0).host.getHostType() != ConnectionHostType.local;
        menu.findItem(R.id.edit).setVisible(single);
        menu.findItem(R.id.duplicate).setVisible(singleRemoteHost);
        mode.setTitle(String.valueOf(selected.size()));
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        List<HostListAdapter.ListItem> selected = getSelectedItems();
        // Nothing is done, and false is returned, when every stored position was out of range.
        if (selected.isEmpty()) {
            return false;
        }
        HostListAdapter.ListItem first = selected.get(0);
        int id = item.getItemId();
        if (id == R.id.edit) {
            // The selection is captured above before finishing, because finishing runs
            // onDestroyActionMode, which clears the adapter's selection.
            mode.finish();
            // An item without a host is a group; local terminals and remote hosts each have their
            // own editor.
            if (first.host == null) {
                openScreen(GroupEditFragment.newInstance(first.group.getIdInDatabase()));
            } else if (first.host.getHostType() == ConnectionHostType.local) {
                openScreen(LocalEditFragment.newInstance(first.host));
            } else {
                openScreen(HostEditFragment.loadConnection(first.host));
            }
            return true;
        } else if (id == R.id.duplicate) {
            mode.finish();
            openScreen(HostDuplicateFragment.loadConnection(first.host));
            return true;
        } else if (id == R.id.delete) {
            mode.finish();
            delete(selected);
            return true;
        }
        return false;
    }

    /**
     * Splits the items into host ids and group models. Hosts go in one batch to HostActionHandler,
     * and groups go to GroupSaver together with the opened group's id. Both refresh the list from
     * their callbacks.
     */
    private void delete(List<HostListAdapter.ListItem> items) {
        FragmentActivity activity = getActivity();
        SyncServiceHelper syncServiceHelper = AdapterRegistry.getInstance().getSyncServiceHelper();
        List<GroupDBModel> groups = new ArrayList<>();
        List<Long> hostIds = new ArrayList<>();
        for (HostListAdapter.ListItem item : items) {
            if (item.host != null) {
                hostIds.add(item.host.getId());
            } else if (item.group != null) {
                groups.add(item.group);
            }
        }
        if (!hostIds.isEmpty()) {
            // onIdsDeleted takes a primitive long[], so the boxed ids are unboxed one by one.
            long[] ids = new long[hostIds.size()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = hostIds.get(i);
            }
            new HostActionHandler(activity, hostId -> refreshView(),
                    AdapterRegistry.getInstance().getSyncHelper(syncServiceHelper), null,
                    AdapterRegistry.getInstance().getHostsDbAdapter(), this) {
                // Left empty because this handler is only used to delete ids here.
                @Override
                public void onHostLoaded(long id, Host host) {
                }
            }.onIdsDeleted(ids);
        }
        if (!groups.isEmpty()) {
            new GroupSaver(activity, parentId -> refreshView(), syncServiceHelper)
                    .confirmDelete(groups, getCurrentGroupId());
        }
    }
}

/*
 * Host picker for a port-knocking item, built on the BaseGroupsFragment grid with local-type hosts
 * filtered out. Tapping a host starts the action mode and toggles its selection. Tapping a group
 * opens it, unless the action mode is active, in which case the group's selection is toggled
 * instead. Action-mode creation and destruction are reported to the ActionModeListener, and
 * onPrepareActionMode keeps the run button text in step with the selection count. Clicking run
 * collects the selected host ids, pops the back stack and adds a SnippetExecutionFragment. On the
 * first resume, the host stored on the item is preselected. The listener, run button and item
 * setters have to be called before the fragment is shown.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.GridLayoutManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.fragments.groups.BaseGroupsFragment;
import com.server.auditor.ssh.client.fragments.groups.HostListAdapter;
import com.server.auditor.ssh.client.fragments.groups.ItemCheckListener;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.PortKnockingItem;
import com.server.auditor.ssh.client.models.connections.ConnectionType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SnippetTargetFragment extends BaseGroupsFragment {

    /**
     * Called without a null check in onCreateActionMode and onDestroyActionMode, so it must be set
     * before any action mode starts.
     */
    private ActionModeListener actionModeListener;
    private Button runButton;
    private PortKnockingItem portKnockingItem;
    /**
     * Set after the first onResume, so coming back to this fragment does not toggle the
     * preselected host a second time.
     */
    private boolean hostsLoaded = false;

    public void resetSelection() {
        actionModeHelper.finish();
    }

    /**
     * The click listener is attached here, so the button only opens the execution screen once this
     * setter has been called.
     */
    public void setRunButton(Button runButton) {
        this.runButton = runButton;
        this.runButton.setOnClickListener(this::openExecutionFragment);
    }

    public void setActionModeListener(ActionModeListener actionModeListener) {
        this.actionModeListener = actionModeListener;
    }

    public void setPortKnockingItem(PortKnockingItem portKnockingItem) {
        this.portKnockingItem = portKnockingItem;
    }

    @Override
    public int getTitleResId() {
        return R.string.choose_target;
    }

    @Override
    protected List<Host> getHostList() {
        // Filters the list returned by super in place, removing every host whose connection type
        // is local.
        List<Host> hosts = super.getHostList();
        Iterator<Host> iter = hosts.iterator();
        while (iter.hasNext()) {
            if (iter.next().getType().equals(ConnectionType.local)) {
                iter.remove();
            }
        }
        return hosts;
    }

    @Override
    public void onSelectionReset() {
        super.onSelectionReset();
        if (getFloatingActionMenu() != null) {
            getFloatingActionMenu().hideMenuButton(false);
        }
    }

    private void runOnPosition(int position, ItemCheckListener listener) {
        // Toggles the row and reports its new state. When nothing remains selected, the action
        // mode ends. Otherwise invalidate makes onPrepareActionMode refresh the title and the
        // button text.
        adapter.toggleSelection(position);
        listener.onSelectionChanged(adapter.isSelected(position), adapter.getHeaderId());
        if (adapter.getSelectedCount() == 0) {
            actionModeHelper.getActionMode().finish();
        } else {
            actionModeHelper.getActionMode().invalidate();
        }
    }

    @Override
    public int getMenuResId() {
        return R.menu.grid_menu;
    }

    private void openExecutionFragment(View v) {
        // The selected positions are read before resetSelection runs.
        List<Integer> selectedItems = adapter.getSelectedPositions();
        resetSelection();
        List<Long> hostIds = new ArrayList<>();
        for (Integer i : selectedItems) {
            HostListAdapter.ListItem item = listItems.get(i);
            Host host = item.host;
            // Entries without a host, such as groups, contribute no id.
            if (host != null) {
                hostIds.add(host.getId());
            }
        }
        // With no hosts selected, nothing opens.
        if (hostIds.size() > 0) {
            SnippetExecutionFragment executionFragment = SnippetExecutionFragment.newInstance(hostIds, portKnockingItem);
            // Pops the top back-stack entry, then adds the execution screen as a new back-stack
            // entry. Its Done button pops that entry.
            getActivity().getSupportFragmentManager().popBackStack();
            getActivity().getSupportFragmentManager().beginTransaction().add(R.id.content_frame, executionFragment).addToBackStack((String) null).commit();
        }
    }

    private void preselectHostFromItem() {
        // The item's host id is optional. When it is set, the host is loaded from the database and
        // matched to list entries by address string.
        final HostDBModel originalBe = portKnockingItem.getHostId() != null ? AdapterRegistry.getInstance().getHostsDbAdapter().getItemByLocalId(portKnockingItem.getHostId()) : null;
        final Host hostToPreselect = originalBe != null ? new Host(originalBe.getAddress()) : null;
        if (hostToPreselect != null) {
            for (int i = 0; i < listItems.size(); i++) {
                HostListAdapter.ListItem item = listItems.get(i);
                // item type 0 is a host entry
                if (item.getItemType() == 0
                        && item.host.getHost().equals(hostToPreselect.getHost())) {
                    adapter.toggleSelection(i);
                    break;
                }
            }
            // Starts the action mode only when it is not already active and exactly one row is
            // selected. The grid listener scrolls to that row once the layout manager is
            // available.
            if (!actionModeHelper.isActive() && adapter.getSelectedCount() == 1) {
                actionModeHelper.start((AppCompatActivity) getActivity(), this);
                gridController.setListener(manager -> scrollToSelected());
            }
        }
    }

    private void scrollToSelected() {
        GridLayoutManager manager = gridController.getLayoutManager();
        if (adapter.getSelectedCount() > 0) {
            manager.scrollToPosition(adapter.getSelectedPositions().get(0));
        }
        // Clears the listener so the scroll happens once, not on every later grid callback.
        gridController.setListener(null);
    }

    @Override
    public void onClick(int position, ItemCheckListener listener) {
        HostListAdapter.ListItem item = listItems.get(position);
        // item type 1 is a group entry
        if (item.getItemType() == 1) {
            // Outside the action mode, a group tap navigates into that group. A null group passes
            // a null id to openGroup.
            if (!actionModeHelper.isActive()) {
                Long groupId = null;
                if (item.group != null) {
                    groupId = item.group.getIdInDatabase();
                }
                openGroup(groupId);
            } else {
                runOnPosition(position, listener);
            }
        } else {
            // Any non-group tap starts the action mode first, so runOnPosition always has an
            // active mode to finish or invalidate.
            if (!actionModeHelper.isActive()) {
                actionModeHelper.start((AppCompatActivity) getActivity(), this);
            }
            runOnPosition(position, listener);
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Tells the parent to show the run panel before the base class sets up the mode.
        actionModeListener.onActionModeStarted();
        return super.onCreateActionMode(mode, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        int paddingTop = (int) getResources().getDimension(R.dimen.recycler_padding_top);
        int paddingRL = (int) getResources().getDimension(R.dimen.recycler_padding_right_left);
        int paddingBottom = (int) getResources().getDimension(R.dimen.recycler_padding_top);
        // Overrides the padding of the recycler view created by super.onCreateView, so this must
        // run after that call.
        recyclerView.setPadding(paddingRL, paddingTop, paddingRL, paddingBottom);
        adapter.setCompact(true);
        return rootView;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        super.onDestroyActionMode(mode);
        actionModeListener.onActionModeFinished();
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        final int selected = adapter.getSelectedPositions().size();
        // With 1 selected, the singular string is formatted with the item title and the count.
        // Every other count, including 0, uses the plural string.
        mode.setTitle(Integer.toString(selected) + getString(R.string.selected));
        if (selected == 1) {
            runButton.setText(String.format(getString(R.string.run_snippet_on_target), portKnockingItem.getTitle(), selected));
        } else {
            runButton.setText(String.format(getString(R.string.run_snippet_on_targets), portKnockingItem.getTitle(), selected));
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!hostsLoaded) {
            // Preselection runs on the first resume after super.onResume, and only once per
            // instance.
            preselectHostFromItem();
            hostsLoaded = true;
        }
    }
}

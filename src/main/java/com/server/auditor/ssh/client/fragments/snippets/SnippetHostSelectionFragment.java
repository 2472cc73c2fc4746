/*
 * Lets the user pick snippet targets from the host and group list of BaseGroupsFragment. Only
 * hosts of type ssh or none that have SSH properties with mosh off are kept. Tapping a host starts
 * the action mode for multi-select, and a ViewSwitcher holding the restore and run buttons flips
 * to Run once something is selected. Running expands selected groups into their hosts, stores the
 * IDs in the static recent list for a later restore, and hands them to the SelectionListener. The
 * button, switch, callback, listener and snippet setters must be called before the view is
 * created.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ViewSwitcher;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.SnippetHostDBModel;
import com.server.auditor.ssh.client.fragments.groups.BaseGroupsFragment;
import com.server.auditor.ssh.client.fragments.groups.HostListAdapter;
import com.server.auditor.ssh.client.fragments.groups.ItemCheckListener;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.models.connections.ConnectionType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class SnippetHostSelectionFragment extends BaseGroupsFragment {
    /**
     * Static, so the last run's host IDs outlive this fragment and are shared by every instance in
     * the process; the restore button reads them and resetSelection empties them.
     */
    private static List<Long> recentIds = new ArrayList<>();
    private ActionModeListener callback;
    private SnippetItem snippetItem;
    private SwitchCompat closeAfterRunSwitch;
    private Button runButton;
    private Button restoreButton;
    private ViewSwitcher switcher;
    private boolean firstResume = true;
    private SnippetPagerFragment.SelectionListener selectionListener;
    /**
     * Set when Run is pressed so that onDestroyActionMode, fired by finishing the action mode
     * right after, leaves the bottom panel alone.
     */
    private boolean selectionConfirmed = false;

    public static void forgetSelectedId(long id) {
        // A long argument cannot narrow to remove(int index), so it is boxed and the ID is removed
        // by value, not by position.
        if (recentIds.contains(id)) {
            recentIds.remove(id);
        }
    }

    /**
     * Toggles rather than removes, so the row flips between selected and unselected. An empty
     * selection ends the action mode; otherwise invalidate makes onPrepareActionMode refresh the
     * title and the Run label.
     */
    private void removeHostAt(int position, ItemCheckListener selectionListener) {
        adapter.toggleSelection(position);
        showNextPanel();
        selectionListener.onSelectionChanged(adapter.isSelected(position), adapter.getHeaderId());
        if (adapter.getSelectedCount() == 0) {
            actionModeHelper.getActionMode().finish();
        } else {
            actionModeHelper.getActionMode().invalidate();
        }
    }

    /**
     * A host row adds its own ID, and a group row adds the IDs of the hosts the hosts adapter
     * returns for that group. For example, host 5 plus a group holding hosts 7 and 8 yields [5, 7,
     * 8]; IDs are narrowed from long to int and not deduplicated.
     */
    private void onRunClicked(View view) {
        boolean close = closeAfterRunSwitch != null && closeAfterRunSwitch.isChecked();
        ArrayList<Integer> hostsIds = new ArrayList<>();
        for (int i : adapter.getSelectedPositions()) {
            HostListAdapter.ListItem item = listItems.get(i);
            // item type 0 is a host, 1 is a group
            if (item.getItemType() == 0) {
                hostsIds.add((int) item.host.getId());
            } else {
                List<HostDBModel> hostDBModels = AdapterRegistry.getInstance().getHostsDbAdapter().getItemsListByGroupId(item.group.getIdInDatabase());
                for (HostDBModel model : hostDBModels)
                    hostsIds.add((int) model.getIdInDatabase());
            }
        }
        // An empty result keeps the previous recent list, so a run over empty groups does not wipe
        // the restorable selection.
        if (hostsIds.size() > 0) {
            recentIds.clear();
            for (int id : hostsIds) recentIds.add((long) id);
        }
        // Must be set before the action mode is finished, because its destroy callback checks it.
        selectionConfirmed = true;
        if (actionModeHelper.isActive())
            actionModeHelper.getActionMode().finish();
        // Called even when no host IDs were collected.
        selectionListener.onHostsSelectedAndClose(close, hostsIds);
    }

    /**
     * Reselects rows whose host ID is in the recent list, in list order, and stops at the first ID
     * with no matching row. With recent [3, 9, 4] and host 9 absent from the list, only 3 is
     * restored.
     */
    private void onRestoreClicked(View view) {
        for (Long id : recentIds) {
            boolean selected = false;
            for (int i = 0; i < listItems.size(); i++) {
                HostListAdapter.ListItem item = listItems.get(i);
                if (item.getItemType() == 0 && item.host.getId() == id) {
                    adapter.toggleSelection(i);
                    selected = true;
                }
            }
            if (!selected) {
                break;
            }
        }
        // The action mode starts only if at least one row ended up selected.
        if (adapter.getSelectedCount() > 0 && !actionModeHelper.isActive()) {
            adapter.notifyDataSetChanged();
            actionModeHelper.start((AppCompatActivity) getActivity(), this);
        }
        // The clicked restore button sits in the switcher, so showing the next child flips it away
        // from restore, whether or not anything was restored.
        ViewSwitcher parentSwitcher = (ViewSwitcher) view.getParent();
        parentSwitcher.showNext();
    }

    private void showNextPanel() {
        // A ViewSwitcher has two children and getNextView returns the hidden one, so this flips
        // only while the restore button is showing and a selection exists.
        if (adapter.getSelectedCount() > 0 && switcher.getNextView() == runButton) {
            switcher.showNext();
        }
    }

    private void selectPreviousHosts() {
        // Builds a where clause for this snippet that excludes rows whose status is 2; for snippet
        // 12 it reads "snippet_id=12 and status!=2". snippetItem must be set, or getId throws.
        String selection = String.format("%s=%s and %s!=%s", "snippet_id", String.valueOf(snippetItem.getId()), "status", String.valueOf(2));
        List<SnippetHostDBModel> hosts = AdapterRegistry.getInstance().getSnippetHostDbAdapter().getItemList(selection);
        for (SnippetHostDBModel host : hosts) {
            for (int i = 0; i < listItems.size(); i++) {
                HostListAdapter.ListItem item = listItems.get(i);
                if (item.getItemType() == 0 && item.host.getId() == host.getHostId()) {
                    adapter.toggleSelection(i);
                }
            }
        }
        // Runs when any stored rows exist, whether or not one matched a listed host.
        if (hosts.size() > 0) {
            if (!actionModeHelper.isActive()) {
                actionModeHelper.start((AppCompatActivity) getActivity(), this);
            }
            adapter.notifyDataSetChanged();
            if (switcher.getNextView() == runButton) switcher.showNext();
        }
    }

    public void closeSearch() {
        // Collapses the menu search view when it has one, and always marks the search controller
        // as not expanded.
        if (searchMenuItem != null && searchMenuItem.hasCollapsibleActionView()) {
            searchMenuItem.collapseActionView();
        }
        searchController.setExpanded(false);
    }

    public void setCloseAfterRunSwitch(SwitchCompat switchCompat) {
        this.closeAfterRunSwitch = switchCompat;
    }

    public void setButtons(Button runButton, Button restoreButton) {
        this.runButton = runButton;
        this.restoreButton = restoreButton;
        // Method references attach this fragment's click handlers here, so calling setButtons
        // again reclaims the shared buttons; the pager does this when the hosts tab is selected
        // again.
        this.runButton.setOnClickListener(this::onRunClicked);
        this.restoreButton.setOnClickListener(this::onRestoreClicked);
    }

    public void setSelectionListener(SnippetPagerFragment.SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public void setCallback(ActionModeListener callback) {
        this.callback = callback;
    }

    public void setSnippetItem(SnippetItem snippetItem) {
        this.snippetItem = snippetItem;
    }

    @Override
    protected List<Host> getHostList() {
        List<Host> hosts = super.getHostList();
        Iterator<Host> iterator = hosts.iterator();
        while (iterator.hasNext()) {
            Host host = iterator.next();
            // A host survives only when its type is ssh or none and it has SSH properties with
            // mosh off; any other type, missing properties or mosh use removes it from super's
            // list in place.
            if ((host.getType().equals(ConnectionType.ssh) || host.getType().equals(ConnectionType.none)) && (host.getSshProperties() != null && !host.getSshProperties().isUseMosh())) {
                continue;
            }
            iterator.remove();
        }
        return hosts;
    }

    @Override
    public boolean onItemSelect(int position, ItemCheckListener selectionObserver) {
        // Routes selection to onClick and returns true to report it handled.
        onClick(position, selectionObserver);
        return true;
    }

    @Override
    public void refreshView() {
        super.refreshView();
        // Hides the inherited action panel after every refresh.
        if (getActionPanel() != null) {
            getActionPanel().setVisible(false);
        }
    }

    @Override
    public int getMenuResId() {
        return R.menu.grid_menu;
    }

    @Override
    protected boolean handleBackPressed() {
        // Base back handling runs, but returning false tells the caller the press was not
        // consumed.
        super.handleBackPressed();
        return false;
    }

    @Override
    public void onClick(int position, ItemCheckListener selectionListener) {
        HostListAdapter.ListItem item = listItems.get(position);
        // Group rows (type 1) open the group when not selecting and toggle during the action mode;
        // host rows start the action mode if needed and then toggle.
        if (item.getItemType() == 1) {
            if (!actionModeHelper.isActive()) {
                openGroup(item.group != null ? (Long) item.group.getIdInDatabase() : null);
            } else {
                removeHostAt(position, selectionListener);
            }
        } else {
            if (!actionModeHelper.isActive()) {
                actionModeHelper.start((AppCompatActivity) getActivity(), this);
            }
            removeHostAt(position, selectionListener);
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // The new tab background must be a TransitionDrawable for the cast below, which fades it
        // over 200 ms; the callback then shows the bottom panel.
        getActivity().findViewById(R.id.tabLayout).setBackgroundResource(R.drawable.tab_layout_background);
        ((TransitionDrawable) getActivity().findViewById(R.id.tabLayout).getBackground()).startTransition(200);
        callback.onActionModeStarted();
        return super.onCreateActionMode(mode, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        int paddingHorizontal = (int) getResources().getDimension(R.dimen.recycler_padding_right_left);
        int paddingTop = (int) getResources().getDimension(R.dimen.recycler_padding_top);
        int paddingBottom = (int) getResources().getDimension(R.dimen.recycler_padding_top);
        recyclerView.setPadding(paddingHorizontal, paddingTop, paddingHorizontal, paddingBottom);
        adapter.setCompact(true);
        if (snippetItem != null) {
            closeAfterRunSwitch.setChecked(snippetItem.isCloseAfterRun());
        }
        // The switcher is reached through the restore button, so setButtons must have run first.
        this.switcher = (ViewSwitcher) restoreButton.getParent();
        // With a stored selection, the bottom panel is shown after a post to the list, and the
        // label counts hosts: 1 gives "(1 host)", 3 gives "(3 hosts)".
        if (recentIds.size() > 0) {
            int recentHostsCount = recentIds.size();
            recyclerView.post(() -> {
                callback.onActionModeStarted();
            });
            String end = recentHostsCount > 1 ? "s" : "";
            restoreButton.setText(String.format(Locale.getDefault(), "restore previous selection (%d host%s)", recentHostsCount, end));
        } else {
            // Without a stored selection the switcher moves off the restore button to Run.
            if (switcher.getNextView() == runButton) switcher.showNext();
        }
        return rootView;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        super.onDestroyActionMode(mode);
        closeSearch();
        ((TransitionDrawable) getActivity().findViewById(R.id.tabLayout).getBackground()).reverseTransition(100);
        // Only an unconfirmed end changes the panel. With no recent selection the panel callback
        // fires after 200 ms; otherwise the switcher returns from Run to the restore button.
        if (!selectionConfirmed) {
            View view = getView();
            if (view != null && recentIds.size() == 0) {
                view.postDelayed(() -> callback.onActionModeFinished(), 200);
            } else if (recentIds.size() > 0) {
                if (switcher.getNextView() == restoreButton) switcher.showNext();
            }
        }
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // The title and the Run label show the selected count. The label picks the singular or
        // plural string and includes the snippet title, so snippetItem must be set.
        final int size = adapter.getSelectedPositions().size();
        mode.setTitle(Integer.toString(size) + getString(R.string.selected));
        if (size == 1) {
            runButton.setText(String.format(getString(R.string.run_snippet_on_target), snippetItem.getTitle(), size));
        } else {
            runButton.setText(String.format(getString(R.string.run_snippet_on_targets), snippetItem.getTitle(), size));
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Previous hosts are selected once per instance, posted to the list view so the work runs
        // after the current resume pass.
        if (firstResume) {
            recyclerView.post(() -> {
                selectPreviousHosts();
            });
            firstResume = false;
        }
    }

    public void resetSelection() {
        // Clears the static recent list for every instance, then ends the action mode.
        recentIds.clear();
        actionModeHelper.finish();
    }
}

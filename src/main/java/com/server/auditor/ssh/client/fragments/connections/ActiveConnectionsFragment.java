/*
 * Shows the sessions that SessionManager reports as a list and lets the user open or close them.
 * refreshList rebuilds the connections list, which the adapter was given when it was created, on
 * each resume and after closing. Taps go to onClick, which toggles the item in selection mode and
 * otherwise opens the session. A long tap starts the action mode through SelectionController, and
 * ending that mode clears the selection.
 */
package com.server.auditor.ssh.client.fragments.connections;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.callbacks.TitledFragment;
import com.server.auditor.ssh.client.fragments.groups.ItemCheckListener;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.ssh.ConnectionLauncher;

import java.util.ArrayList;
import java.util.List;

/**
 * List of the open connections (terminal sessions). A tap opens the session's terminal, a long tap
 * starts selecting; "close all" closes every session.
 */
public class ActiveConnectionsFragment extends Fragment implements TerminalsAdapter.TerminalsRecyclerListener,
        ActionMode.Callback, TitledFragment {

    /** Keeps the contextual action mode of the list. */
    protected static class SelectionController {
        /**
         * Non-null from startActionMode until onDestroyActionMode calls stop; finish only asks the
         * mode to end, and the field is reset by that callback.
         */
        private ActionMode actionMode;

        public void startActionMode(AppCompatActivity activity, ActionMode.Callback callback) {
            actionMode = activity.startSupportActionMode(callback);
        }

        public boolean isActionModeActive() {
            return actionMode != null;
        }

        public ActionMode getActionMode() {
            return actionMode;
        }

        public void finish() {
            if (actionMode != null) {
                actionMode.finish();
            }
        }

        void stop() {
            actionMode = null;
        }
    }

    /**
     * Passed to the adapter in createAdapter and refilled in place by refreshList rather than
     * replaced.
     */
    protected final List<TerminalsAdapter.TerminalItem> connections = new ArrayList<>();
    protected final SelectionController selectionController = new SelectionController();
    protected TerminalsAdapter adapter;
    protected RecyclerView recyclerView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public int getTitleResId() {
        return R.string.active_connections_fragment;
    }

    /**
     * 0 means no menu is inflated into the action mode; returning a menu resource adds actions to
     * it.
     */
    public int getContextMenuResId() {
        return 0;
    }

    protected TerminalsAdapter createAdapter() {
        return new TerminalsAdapter(connections, this);
    }

    protected List<ActiveConnection> fetchActiveConnections() {
        List<ActiveConnection> result = SessionManager.getInstance().getActiveConnections();
        // A null from SessionManager becomes an empty list, so refreshList simply clears the
        // display.
        return result != null ? result : new ArrayList<>();
    }

    public void refreshList() {
        connections.clear();
        for (ActiveConnection connection : fetchActiveConnections()) {
            // Null entries are skipped so that every item wraps a real connection.
            if (connection != null) {
                connections.add(new TerminalsAdapter.TerminalItem(connection));
            }
        }
        // The adapter is null until onCreateView has run, for example if refreshList is called
        // before the view exists.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.grid_view_layout, container, false);
        ViewGroup contentFrame = root.findViewById(R.id.content_frame);
        // The list layout is inflated into content_frame and attached to it, so recycler_view can
        // be found from root afterwards.
        inflater.inflate(R.layout.swipable_recycler_fragment_with_action_panel, contentFrame);
        recyclerView = root.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = createAdapter();
        recyclerView.setAdapter(adapter);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshList();
    }

    @Override
    public void onClick(int position, ItemCheckListener itemCheckListener) {
        // In selection mode a tap toggles the item instead of opening it. For example, with two
        // items selected, tapping one leaves a count of 1 and invalidate makes onPrepareActionMode
        // show "1"; deselecting the last one ends the mode.
        if (selectionController.isActionModeActive()) {
            adapter.toggleSelection(position);
            if (itemCheckListener != null) {
                itemCheckListener.onSelectionChanged(adapter.isSelected(position), adapter.getDelay());
            }
            if (adapter.getSelectedCount() == 0) {
                selectionController.finish();
            } else if (selectionController.getActionMode() != null) {
                selectionController.getActionMode().invalidate();
            }
            return;
        }
        onItemClick(position);
    }

    @Override
    public void onItemClick(int position) {
        // Out-of-range positions are ignored. The id is cast to int for the SessionManager and
        // launcher calls, and the terminal opens only while its session still exists.
        if (position < 0 || position >= connections.size()) {
            return;
        }
        int id = (int) connections.get(position).connection.getId();
        if (SessionManager.getInstance().getTerminalSession(id) != null) {
            ConnectionLauncher.openSessionTerminal(getActivity(), id);
        }
    }

    @Override
    public boolean onItemLongClick(int position, ItemCheckListener itemCheckListener) {
        // The mode starts only once; onClick then toggles the pressed item, so the long-tapped
        // item becomes the first selection.
        if (!selectionController.isActionModeActive()) {
            selectionController.startActionMode((AppCompatActivity) getActivity(), this);
        }
        onClick(position, itemCheckListener);
        return true;
    }

    @Override
    public boolean onItemSelect(int position, ItemCheckListener itemCheckListener) {
        return onItemLongClick(position, itemCheckListener);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Added only when absent, so the menu never holds two close-all entries.
        if (menu.findItem(R.id.close_all_connections) == null) {
            menu.add(Menu.NONE, R.id.close_all_connections, Menu.NONE, R.string.close_all_connection);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.close_all_connections) {
            // Loops over a copy so that closing sessions can't change the list being walked;
            // refreshList then shows what remains.
            for (TerminalsAdapter.TerminalItem terminalItem : new ArrayList<>(connections)) {
                SessionManager.getInstance().closeSession((int) terminalItem.connection.getId(), true);
            }
            refreshList();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // ActionMode.Callback

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        if (getContextMenuResId() != 0) {
            mode.getMenuInflater().inflate(getContextMenuResId(), menu);
        }
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        mode.setTitle(String.valueOf(adapter.getSelectedCount()));
        // Returns false because only the title changes, not the menu.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Runs however the mode ends, including through finish when the selection count drops to
        // 0. The selection is cleared and the list is redrawn without checks.
        selectionController.stop();
        if (adapter != null) {
            adapter.clearSelection();
            adapter.notifyDataSetChanged();
        }
    }
}

/*
 * Runs a port-knocking script against a set of hosts at once and shows the progress of each host
 * in a grid. newInstance stores the host ids and the item. onCreateView builds the grid and the
 * bottom summary panel. onViewCreated loads the hosts from the database and calls
 * ConnectionLauncher.openPortForwarding for each host, with a listener that updates that host's
 * ExecutionItem. Every listener callback and user cancel notifies the adapter, and the terminal
 * ones call refreshProgress. When every item has stopped running, the panel switches to the Done
 * button, the analytics event fires once, and the title changes to "completed".
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.callbacks.TitledFragment;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.fragments.GridColumnsController;
import com.server.auditor.ssh.client.fragments.groups.ColumnSpacingDecoration;
import com.server.auditor.ssh.client.fragments.groups.ItemActionCallback;
import com.server.auditor.ssh.client.fragments.groups.ItemCheckListener;
import com.server.auditor.ssh.client.portknocking.KnockType;
import com.server.auditor.ssh.client.portknocking.PortKnocker;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.PortKnockingItem;
import com.server.auditor.ssh.client.ssh.ConnectionLauncher;
import com.server.auditor.ssh.client.utils.analytics.AnalyticsTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SnippetExecutionFragment extends Fragment implements ItemActionCallback, TitledFragment {

    /**
     * Supplies the title shown in the action bar and the script passed to each knock.
     */
    private PortKnockingItem portKnockingItem;

    /**
     * State is placed in fields, not in a Bundle. Callers must create the fragment through this
     * factory so that hostIds and portKnockingItem are set before onCreateView and onViewCreated
     * read them.
     */
    public static SnippetExecutionFragment newInstance(List<Long> hostIds, PortKnockingItem item) {
        SnippetExecutionFragment fragment = new SnippetExecutionFragment();
        fragment.hostIds = hostIds;
        fragment.portKnockingItem = item;
        return fragment;
    }

    private RecyclerView recyclerView;
    private List<Long> hostIds;
    private PortKnockingHostsAdapter adapter;
    /**
     * The adapter receives an unmodifiable view of this same list. reloadItems therefore clears
     * and refills it in place, and the field must never be reassigned.
     */
    private List<ExecutionItem> items = new ArrayList<>();
    private GridColumnsController gridController = new GridColumnsController();
    private TextView summaryView;
    private ViewSwitcher buttonsSwitcher;
    private View doneButton;
    /**
     * Keeps the "Connection Established" event to one per fragment instance, even though
     * refreshProgress can see the all-finished state several times.
     */
    private boolean hasReportedConnection = false;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.grid_view_layout, container, false);
        ViewGroup contentFrame = (FrameLayout) rootView.findViewById(R.id.content_frame);
        // Inflating into contentFrame attaches the panel layout to it. setupRecyclerView then
        // searches rootView and finds the recycler view inside that layout.
        View view = inflater.inflate(R.layout.swipable_recycler_fragment_with_action_panel, contentFrame);
        setupRecyclerView(rootView);
        resetFloatingActions();
        ViewGroup actionContainer = (ViewGroup) view.findViewById(R.id.terminals_container_bottom_panel);
        setupActionPanel(inflater, actionContainer);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(String.format(Locale.getDefault(), "Running '%s'", portKnockingItem.getTitle()));
        }
        // Runs after setupRecyclerView, because attach needs the recyclerView field to be
        // assigned.
        gridController.attach(getActivity(), recyclerView);
        return rootView;
    }

    /**
     * Builds text such as "3 of 5 completed, 2 errors". With errors of 1 the plural "s" is
     * dropped, and with 0 errors the error clause is left out entirely.
     */
    private void updateSummary(int total, int finished, int errors) {
        StringBuilder sb = new StringBuilder();
        sb.append(finished);
        sb.append(" of ");
        sb.append(total);
        sb.append(" completed");
        if (errors > 0) {
            sb.append(", ");
            sb.append(errors);
            sb.append(" error");
            if (errors > 1) {
                sb.append("s");
            }
        }
        summaryView.setText(sb.toString());
    }

    @Override
    public void onDestroyView() {
        // Running items have a subscription stored by onSubscribe. Cancelling them here keeps
        // knocks from continuing after the grid they update is gone.
        gridController.release();
        for (ExecutionItem item : items) {
            if (item.isRunning()) {
                item.getSubscription().cancel();
            }
        }
        super.onDestroyView();
    }

    private void setupActionPanel(LayoutInflater inflater, ViewGroup actionContainer) {
        // attachToRoot is true, so the returned view is actionContainer itself and the
        // findViewById lookups search the panel just added to it.
        View actionView = inflater.inflate(R.layout.snippet_processing_action_panel, actionContainer, true);
        summaryView = (TextView) actionView.findViewById(R.id.snippet_summary_status);
        buttonsSwitcher = (ViewSwitcher) actionView.findViewById(R.id.buttons_switcher);
        Button cancelButton = (Button) actionView.findViewById(R.id.cancel_snippet_execution);
        cancelButton.setText(R.string.port_knocking_cancel_all);
        cancelButton.setOnClickListener(this::onCancelAllClicked);
        doneButton = actionView.findViewById(R.id.done_snippet_execution);
        doneButton.setOnClickListener(this::onDoneClicked);
    }

    /**
     * numberOfHosts is the count of hosts that ended connected, passed as a string property.
     */
    private void trackConnectionEstablished(String numberOfHosts) {
        if (!hasReportedConnection) {
            hasReportedConnection = true;
            Map<String, String> data = new HashMap<>();
            data.put("Type", "PortKnocking");
            data.put("NumberOfHosts", numberOfHosts);
            AnalyticsTracker.getInstance().logEventWithProperties("Connection Established", data);
        }
    }

    private void onCancelAllClicked(View view) {
        // Each running item is marked stopped and not connected before its subscription is
        // cancelled. refreshProgress then counts it as finished with an error.
        for (ExecutionItem item : items) {
            if (item.isRunning()) {
                item.setRunning(false);
                item.setConnected(false);
                item.getSubscription().cancel();
            }
        }
        adapter.notifyDataSetChanged();
        refreshProgress();
    }

    private void onDoneClicked(View view) {
        getActivity().getSupportFragmentManager().popBackStack();
    }

    private void refreshProgress() {
        // Posted to the view's queue, so the counting and the view updates run on the UI thread
        // even when called from knock listener callbacks.
        recyclerView.post(() -> {
            int finished = 0;
            int errors = 0;
            // An item counts as finished when it is not running, and as an error when it is
            // finished and not connected. For example, with 4 items where 1 is running, 2
            // connected and 1 failed, the result is "3 of 4 completed, 1 error".
            for (ExecutionItem item : items) {
                if (!item.isRunning()) {
                    finished++;
                    if (!item.isConnected()) {
                        errors++;
                    }
                }
            }
            updateSummary(items.size(), finished, errors);
            // This is true only when no item is running. An empty list also qualifies, since 0
            // equals 0.
            if (items.size() == finished) {
                // Switches only when the Done button is the next view, so later calls do not flip
                // the switcher back to Cancel.
                if (buttonsSwitcher.getNextView().equals(doneButton)) {
                    buttonsSwitcher.showNext();
                }
                trackConnectionEstablished(String.valueOf(finished - errors));
                updateTitleCompleted();
            }
        });
    }

    private void setupRecyclerView(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        int spacingRL = getResources().getDimensionPixelSize(R.dimen.horizontal_space_grid);
        int spacingBottom = getResources().getDimensionPixelSize(R.dimen.vertical_space_grid);
        recyclerView.addItemDecoration(new ColumnSpacingDecoration(spacingRL, spacingBottom));
        // The adapter reads items through an unmodifiable view, so it always sees the current
        // contents without being able to change them.
        adapter = new PortKnockingHostsAdapter(Collections.<PortKnockingHostsAdapter.HostItem>unmodifiableList(items), this);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    @Override
    public boolean onItemLongClick(int clickedPosition, ItemCheckListener listener) {
        return false;
    }

    @Override
    public boolean onItemSelect(int clickedPosition, ItemCheckListener listener) {
        return false;
    }

    @Override
    public void onClick(int clickedPosition, ItemCheckListener listener) {
        // A finished, connected host opens a session. A finished, failed host does nothing.
        // Clicking a running host cancels it and counts it as an error.
        ExecutionItem item = items.get(clickedPosition);
        if (!item.isRunning()) {
            if (item.isConnected()) {
                ConnectionLauncher.connectAndShow(getActivity(), item.host);
            }
        } else {
            item.setConnected(false);
            item.setRunning(false);
            item.getSubscription().cancel();
            adapter.notifyDataSetChanged();
            refreshProgress();
        }
    }

    /**
     * Ids whose host is no longer in the database are skipped, so items can be shorter than
     * hostIds. Uses this.adapter, which means onCreateView must have run first.
     */
    public void reloadItems() {
        HostsDBAdapter adapter = AdapterRegistry.getInstance().getHostsDbAdapter();
        items.clear();
        for (Long id : hostIds) {
            Host host = adapter.getApplicationModel(id);
            if (host != null) {
                ExecutionItem item = new ExecutionItem(host);
                items.add(item);
            }
        }
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears every menu item, so this screen shows no options menu entries.
        menu.clear();
    }

    @Override
    public int getTitleResId() {
        return 0;
    }

    /**
     * Replaces the "Running '<title>'" title set in onCreateView once every host has finished.
     */
    private void updateTitleCompleted() {
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(String.format(Locale.getDefault(), "'%s' completed", portKnockingItem.getTitle()));
        }
    }

    /**
     * Hides the activity's floating action menu and button while this screen is shown. They are
     * looked up on the activity, so each one is skipped when it is absent.
     */
    protected void resetFloatingActions() {
        FloatingActionMenu menu = (FloatingActionMenu) getActivity().findViewById(R.id.floating_action_menu);
        if (menu != null) {
            menu.removeAllMenuButtons();
            menu.hideMenuButton(false);
        }
        FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.floating_action_button);
        if (fab != null) {
            fab.setImageResource(R.drawable.fab_add);
            fab.hide(false);
            fab.setEnabled(true);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must come before the loop, which starts one knock per item that reloadItems builds.
        reloadItems();
        for (ExecutionItem item : items) {
            // Each listener captures its own item. Callbacks for one host only change that host's
            // ExecutionItem.
            ConnectionLauncher.openPortForwarding(item.host, portKnockingItem.getScript(), new PortKnocker.KnockListener() {
                @Override
                public void onCompleted() {
                    super.onCompleted();
                    item.setConnected(true);
                    item.setRunning(false);
                    adapter.notifyDataSetChanged();
                    refreshProgress();
                }

                @Override
                public void onKnocked(KnockType type, int completed, int errors) {
                    super.onKnocked(type, completed, errors);
                    item.setRunning(true);
                    item.setCompleted(completed);
                    item.setErrors(errors);
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void onError(Throwable e) {
                    super.onError(e);
                    item.setConnected(false);
                    item.setRunning(false);
                    adapter.notifyDataSetChanged();
                    refreshProgress();
                }

                @Override
                public void onSubscribe(org.reactivestreams.Subscription s) {
                    super.onSubscribe(s);
                    item.setRunning(true);
                    item.setSubscription(s);
                    adapter.notifyDataSetChanged();
                }
            });
        }
        // Shows "0 of N completed" right away, before any callback arrives.
        updateSummary(items.size(), 0, 0);
    }
}

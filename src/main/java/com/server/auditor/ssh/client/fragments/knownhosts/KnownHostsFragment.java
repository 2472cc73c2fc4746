/*
 * Shows the stored SSH known hosts in a grid, with search, pull-to-sync and a multi-select action
 * mode for deleting entries or turning one into a new host. reloadData pulls known hosts and saved
 * hosts from the database, and filterHosts rebuilds items by pairing each matching known host with
 * the aliases of saved hosts on the same hostname. A click either opens a host through the
 * EmulatorCallback or, while action mode is active, toggles that row's selection. Selected
 * positions from the adapter index into items, so items must not be rebuilt between selecting and
 * acting.
 */
package com.server.auditor.ssh.client.fragments.knownhosts;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.callbacks.TitledFragment;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.KnownHostsDBAdapter;
import com.server.auditor.ssh.client.fragments.BooleanFlag;
import com.server.auditor.ssh.client.fragments.EmptyHintController;
import com.server.auditor.ssh.client.fragments.GridColumnsController;
import com.server.auditor.ssh.client.fragments.containers.MultiSwipeRefreshLayout;
import com.server.auditor.ssh.client.fragments.groups.ColumnSpacingDecoration;
import com.server.auditor.ssh.client.fragments.groups.ItemActionCallback;
import com.server.auditor.ssh.client.fragments.groups.ItemCheckListener;
import com.server.auditor.ssh.client.fragments.history.ActionModeHelper;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.KnownHost;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.utils.EventBusProvider;
import com.server.auditor.ssh.client.utils.SearchViewHelper;
import com.server.auditor.ssh.client.utils.StatusBarHelper;
import com.server.auditor.ssh.client.utils.ToolbarTinter;
import com.server.auditor.ssh.client.utils.analytics.AnalyticsTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class KnownHostsFragment extends Fragment implements ActionMode.Callback,
                                                            TitledFragment, ItemActionCallback {

    private EmulatorCallback listener;
    private MultiSwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private KnownHostsAdapter adapter;
    private Toolbar toolbar;
    /**
     * Rows on screen. filterHosts clears and refills this list in place and never reassigns it, so
     * it stays the same list that was given to the adapter in setupRecyclerView.
     */
    private List<KnownHostsAdapter.KnownHostItem> items = new ArrayList<>();
    /**
     * Full, unfiltered list from the database. Filtering reads from it and never changes it.
     */
    private List<KnownHost> knownHosts = new ArrayList<>();
    /**
     * Saved hosts, used only to look up the aliases shown for each known host.
     */
    private List<Host> hosts = new ArrayList<>();
    private EmptyHintController emptyState = new EmptyHintController();
    /**
     * Attached to the recycler view in onCreateView and released in onDestroyView, so its lifetime
     * follows the view rather than the fragment.
     */
    private GridColumnsController syncHelper = new GridColumnsController();
    private KnownHostsDBAdapter knownHostsDb = AdapterRegistry.getInstance().getKnownHostsDbAdapter();
    private HostsDBAdapter hostsDb = AdapterRegistry.getInstance().getHostsDbAdapter();
    private ActionModeHelper selectionHelper = new ActionModeHelper();
    /**
     * Current search text, kept so that reloadData reapplies the same filter. resetSearch empties
     * it.
     */
    private String searchQuery = "";
    /**
     * True while the search view is expanded. It decides whether search colours are reapplied
     * after action mode and whether reloadData rebuilds the options menu.
     */
    private boolean searchActive = false;

    /**
     * Pull-to-refresh starts a full sync rather than a local reload. The spinner follows the
     * refresh state observed in onCreateView.
     */
    protected SwipeRefreshLayout.OnRefreshListener createRefreshListener() {
        return () -> AdapterRegistry.getInstance().getSyncServiceHelper().startFullSync();
    }

    /**
     * Joins with ", " the aliases of every saved host whose address equals this entry's hostname.
     * The first match is appended even if its alias is empty, and later matches only if their
     * alias is non-empty. For example, aliases "web", "", "db" give "web, db". An empty first
     * alias leaves the buffer empty, so the next match is again treated as first.
     */
    private KnownHostsAdapter.KnownHostItem toItem(KnownHost host) {
        StringBuilder aliases = new StringBuilder();
        // strip the port and the IPv6 brackets, e.g. "[host]:2222" -> "host"
        String hostname = host.getHost().split(":")[0]
                .replace("[", "")
                .replace("]", "");
        for (Host boundHost : hosts) {
            if (hostname.equals(boundHost.getHost())) {
                if (aliases.length() == 0) {
                    aliases.append(boundHost.getAlias());
                } else if (!TextUtils.isEmpty(boundHost.getAlias())) {
                    aliases.append(", ").append(boundHost.getAlias());
                }
            }
        }
        return new KnownHostsAdapter.KnownHostItem(host, aliases.toString());
    }

    /**
     * Each whitespace-separated token is matched as a substring of the lower-cased hostname, and a
     * host is kept if any token matches. Results are ordered by token, then by database order. For
     * example, "web db" keeps both web1 and db1.
     */
    private void filterHosts(String query) {
        List<KnownHost> filtered = new ArrayList<>(knownHosts.size());
        if (TextUtils.isEmpty(query)) {
            filtered.addAll(knownHosts);
        } else {
            for (String token : query.split("\\s+")) {
                for (KnownHost host : knownHosts) {
                    String hostname = host.getHost();
                    if (hostname != null && hostname.toLowerCase(Locale.getDefault()).contains(token)) {
                        // Stops a host that is matched by several tokens from being added twice.
                        if (!filtered.contains(host)) {
                            filtered.add(host);
                        }
                    }
                }
            }
        }
        // Only items is rebuilt here. Callers notify the adapter themselves.
        items.clear();
        for (KnownHost host : filtered) {
            items.add(toItem(host));
        }
        // The hint receives the query as well as the empty flag, so a failed search can be hinted
        // differently from an empty list.
        emptyState.update(items.size() == 0, query);
    }

    /**
     * Stores the query, rebuilds items, then gives the adapter the same query and redraws. The
     * adapter is null until onCreateView has run setupRecyclerView.
     */
    private void applyQuery(String query) {
        searchQuery = query;
        filterHosts(searchQuery);
        if (adapter != null) {
            adapter.setFilter(searchQuery);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Expanding search switches the status bar and toolbar icons to search colours, sets
     * searchActive and posts BooleanFlag(false) on the event bus. Collapsing undoes all of this
     * through resetSearch, which posts true.
     */
    private MenuItem.OnActionExpandListener createExpandListener() {
        return new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                StatusBarHelper.setStatusBarStyle(getActivity(), StatusBarHelper.StatusBarStyle.Search);
                ToolbarTinter.tintToolbarIcons(toolbar,
                        ContextCompat.getColor(getActivity(), R.color.secondary_text));
                searchActive = true;
                EventBusProvider.getEventBus().post(new BooleanFlag(false));
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                resetSearch();
                return true;
            }
        };
    }

    /**
     * Also called from onClick when a host is opened during a search, so opening a host always
     * leaves search mode first.
     */
    private void resetSearch() {
        StatusBarHelper.resetStatusBar(getActivity());
        ToolbarTinter.tintToolbarIcons(toolbar,
                ContextCompat.getColor(getActivity(), R.color.white));
        emptyState.update(items.size() == 0, null);
        searchActive = false;
        searchQuery = "";
        EventBusProvider.getEventBus().post(new BooleanFlag(true));
    }

    /**
     * Submitting and each text change both refilter, so the rows follow every keystroke.
     */
    private SearchView.OnQueryTextListener createQueryListener() {
        return new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                applyQuery(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                applyQuery(query);
                return true;
            }
        };
    }

    /**
     * Hides the activity's floating action button without animation, and empties and hides its
     * floating menu. The adapter is built over items here, so filtering done before this runs
     * appears once the adapter exists.
     */
    protected void setupRecyclerView(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        int hSpace = getResources().getDimensionPixelSize(R.dimen.horizontal_space_grid);
        int vSpace = getResources().getDimensionPixelSize(R.dimen.vertical_space_grid);
        recyclerView.addItemDecoration(new ColumnSpacingDecoration(hSpace, vSpace));
        int padding_right_left = (int) getResources().getDimension(R.dimen.recycler_padding_right_left);
        int padding_bottom = (int) getResources().getDimension(R.dimen.recycler_padding_bottom);
        int padding_top = (int) getResources().getDimension(R.dimen.recycler_padding_top);
        recyclerView.setPadding(padding_right_left, padding_top, padding_right_left, padding_bottom);
        FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.floating_action_button);
        if (fab != null) {
            fab.setImageResource(R.drawable.fab_add);
            fab.hide(false);
            fab.setEnabled(true);
        }
        FloatingActionMenu fabMenu = (FloatingActionMenu) getActivity().findViewById(R.id.floating_action_menu);
        if (fabMenu != null) {
            fabMenu.removeAllMenuButtons();
            fabMenu.hideMenuButton(false);
        }
        adapter = new KnownHostsAdapter(items, this);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The toolbar belongs to the activity. It is fetched once here and tinted later for search
        // and action mode.
        toolbar = (Toolbar)getActivity().findViewById(R.id.toolbar);
    }

    /**
     * Search is wired only when the activity is attached and the menu contains R.id.search. The
     * cast assumes the support library's MenuItemImpl.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (getActivity() != null) {
            inflater.inflate(R.menu.grid_menu, menu);
            MenuItemImpl searchView = (MenuItemImpl) menu.findItem(R.id.search);
            if (searchView != null) {
                SearchViewHelper searchHelper = new SearchViewHelper(getActivity(), searchView);
                searchHelper.resetTextColor();
                searchHelper.setOnActionExpandListener(createExpandListener());
                searchHelper.setOnQueryTextListener(createQueryListener());
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Search is visible only when items is non-empty. reloadData calls invalidateOptionsMenu to
     * re-evaluate this, but not while searching, when items holds only filtered rows.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (menu.findItem(R.id.search) != null)
            menu.findItem(R.id.search).setVisible(items.size() > 0);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.grid_view_layout, container, false);
        View containerView = inflater.inflate(R.layout.known_hosts_recycler_fragment, (FrameLayout)rootView.findViewById(R.id.content_frame));
        ViewGroup emptyContainer = (ViewGroup) containerView.findViewById(R.id.empty_view_container);

        // A subclass can return 0 from getEmptyLayoutId to skip the empty hint. A layout without
        // an empty container also skips it.
        if (getEmptyLayoutId() != 0 && emptyContainer != null) {
            View hint = inflater.inflate(getEmptyLayoutId(), emptyContainer);
            emptyState.setContainerView(hint);
            emptyState.setHintTextRes(R.string.empty_hint_known_hosts);
            emptyState.setSearchHintView((TextView)rootView.findViewById(R.id.search_hint));
        }

        setupRecyclerView(rootView);
        swipeRefreshLayout = (MultiSwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.refresh_progress_1, R.color.refresh_progress_2, R.color.refresh_progress_3);
        swipeRefreshLayout.setSwipeableChildren(R.id.recycler_view);
        swipeRefreshLayout.setOnRefreshListener(createRefreshListener());
        syncHelper.attach(getActivity(), recyclerView);
        AppSettings.getInstance().getRefreshState().observe(this, refresh -> {
            swipeRefreshLayout.setRefreshing(refresh != null && refresh);
        });
        return rootView;
    }

    protected int getEmptyLayoutId() {
        return R.layout.known_hosts_empty_layout;
    }

    /**
     * Must be set before a delete or add-to-host action, because both call it directly. Host
     * clicks check for null first.
     */
    public void setListener(EmulatorCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onDestroyView() {
        syncHelper.release();
        super.onDestroyView();
    }

    @Override
    public boolean onItemLongClick(int position, ItemCheckListener listener) {
        adapter.setAnimationDuration(300L);
        if (!selectionHelper.isActive()) {
            adapter.toggleSelection(position);
            listener.onSelectionChanged(adapter.isSelected(position),
                    adapter.getAnimationDuration());
            selectionHelper.start((AppCompatActivity)getActivity(), this);
        } else {
            onClick(position, listener);
        }
        return true;
    }

    /**
     * Reloads both lists and refilters with the current query. It then clears the adapter's
     * selection and resets the adapter's filter to empty, since selected positions would no longer
     * match the rebuilt items. onResume calls this on every resume.
     */
    public void reloadData() {
        knownHosts.clear();
        knownHosts.addAll(knownHostsDb.getKnownHostsItems());
        hosts.clear();
        hosts.addAll(hostsDb.getItemsForBaseAdapter());
        filterHosts(searchQuery);
        if (adapter != null) {
            adapter.clearSelection();
            adapter.setFilter("");
            adapter.notifyDataSetChanged();
        }
        if (getActivity() != null && !searchActive) {
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public boolean onItemSelect(int position, ItemCheckListener listener) {
        return onItemLongClick(position, listener);
    }

    @Override
    public int getTitleResId() {
        return R.string.known_hosts_identities;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Swipe-to-sync is enabled only for a logged-in user.
        if (!AppSettings.getInstance().isLoggedIn()) {
            swipeRefreshLayout.setEnabled(false);
        } else {
            swipeRefreshLayout.setEnabled(true);
        }
        reloadData();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public int getContextMenuId() {
        return R.menu.known_hosts_contextual_menu;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return selectionHelper.createActionMode(getActivity(), mode, menu, getContextMenuId());
    }

    /**
     * Reads the selected positions before clearing the selection, then maps them through items to
     * local ids. All ids go to deleteByLocalIds in one call, which notifies the listener, exports
     * the file and starts a sync. The analytics property is set from a fresh database count
     * afterwards.
     */
    public void deleteSelected() {
        List<Long> ids = new ArrayList<>();
        List<Integer> selection = adapter.getSelectedPositions();
        adapter.clearSelection();
        if (selection != null) {
            for (int position : selection) {
                KnownHostsAdapter.KnownHostItem item = items.get(position);
                // Used as the local id that deleteByLocalIds passes to getItemByLocalId.
                ids.add(item.host.getId());
            }
            Long[] idsArray = new Long[ids.size()];
            ids.toArray(idsArray);
            // The boxed ids are unboxed with commons-lang ArrayUtils.toPrimitive, because
            // deleteByLocalIds takes a long array.
            listener.deleteByLocalIds(org.apache.commons.lang3.ArrayUtils.toPrimitive(idsArray));
        }
        adapter.notifyDataSetChanged();
        AnalyticsTracker.getInstance().setIntProperty("KnownHosts", AdapterRegistry.getInstance().getKnownHostsDbAdapter().getKnownHostsItems().size());
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.add_to_host: {
                StatusBarHelper.resetStatusBar(getActivity());
                int position = adapter.getSelectedPositions().get(0);
                KnownHostsAdapter.KnownHostItem item1 = items.get(position);
                String[] hostInfo = item1.host.getHost().split(":");
                hostInfo[0] = hostInfo[0].replace("[", "").replace("]", "");
                Host newHost;
                if (hostInfo.length > 1) {
                    if (!TextUtils.isEmpty(hostInfo[1])) {
                        int port = Integer.parseInt(hostInfo[1]);
                        SshProperties properties = new SshProperties(port, null, null, null, null, null, null);
                        newHost = new Host(hostInfo[0], null, properties);
                    } else newHost = new Host(hostInfo[0]);
                } else newHost = new Host(hostInfo[0]);
                listener.notifyConnectionChanged(newHost);
            } break;
            case R.id.delete:
                deleteSelected();
                break;
            default:
                return false;
        }
        mode.finish();
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        List<Integer> selection = adapter.getSelectedPositions();
        if (selection.size() == 1) {
            KnownHostsAdapter.KnownHostItem item = items.get(selection.get(0));
            if (!item.host.getIsInHosts()) {
                menu.findItem(R.id.add_to_host).setVisible(true);
            } else {
                menu.findItem(R.id.add_to_host).setVisible(false);
            }
        } else  menu.findItem(R.id.add_to_host).setVisible(false);
        mode.setTitle(Integer.toString(selection.size()) + getString(R.string.selected));
        return true;
    }

    @Override
    public void onClick(int position, ItemCheckListener listener) {
        if (selectionHelper.isActive()) {
            adapter.setAnimationDuration(300L);
            adapter.toggleSelection(position);
            listener.onSelectionChanged(adapter.isSelected(position),
                    adapter.getAnimationDuration());
            if (adapter.getSelectedCount() == 0) {
                selectionHelper.getActionMode().finish();
                if (searchActive) {
                    StatusBarHelper.setStatusBarStyle(getActivity(), StatusBarHelper.StatusBarStyle.Search);
                    ToolbarTinter.tintToolbarIcons(toolbar,
                            ContextCompat.getColor(getActivity(), R.color.secondary_text));
                }
            } else {
                selectionHelper.getActionMode().invalidate();
            }
        } else {
            if (searchActive) {
                resetSearch();
            }
            KnownHostsAdapter.KnownHostItem item = items.get(position);
            if (this.listener != null) {
                this.listener.notifyHostChanged(item.host);
            }
        }
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        selectionHelper.stop();
        StatusBarHelper.resetStatusBar(getActivity());
        if (searchActive) {
            StatusBarHelper.setStatusBarStyle(getActivity(), StatusBarHelper.StatusBarStyle.Search);
            ToolbarTinter.tintToolbarIcons(toolbar,
                    ContextCompat.getColor(getActivity(), R.color.secondary_text));
        }
        if (adapter.getSelectedCount() > 0) {
            adapter.clearSelection();
            adapter.notifyDataSetChanged();
        }
    }
}

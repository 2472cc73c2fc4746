/*
 * Shows the user's snippets and port-knocking entries as one list, which can be searched, sorted
 * and multi-selected. A background loader reads both kinds from the database into a combined list
 * with section headers and delivers it to applyLoadedItems. That result is kept in allItems, and
 * each change to the search text rebuilds items, the filtered list the adapter displays, from it.
 * Taps open a snippet's run pager or a port-knocking detail screen, and long presses start an
 * action mode for editing or deleting. Loads are repeated whenever a sync stops running, after a
 * sort change, and on resume until setDataReady(true) is called.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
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
import com.server.auditor.ssh.client.database.models.PortKnockingDBModel;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.fragments.BooleanFlag;
import com.server.auditor.ssh.client.fragments.EmptyHintController;
import com.server.auditor.ssh.client.fragments.GridColumnsController;
import com.server.auditor.ssh.client.fragments.containers.MultiSwipeRefreshLayout;
import com.server.auditor.ssh.client.fragments.groups.ColumnSpacingDecoration;
import com.server.auditor.ssh.client.fragments.groups.ItemActionCallback;
import com.server.auditor.ssh.client.fragments.groups.ItemCheckListener;
import com.server.auditor.ssh.client.fragments.history.ActionModeHelper;
import com.server.auditor.ssh.client.fragments.identity.IdentitiesFragment;
import com.server.auditor.ssh.client.models.PortKnockingItem;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.navigation.NavigationEvents;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.ssh.terminal.history.VisibilityEvent;
import com.server.auditor.ssh.client.utils.EventBusProvider;
import com.server.auditor.ssh.client.utils.SearchViewHelper;
import com.server.auditor.ssh.client.utils.StatusBarHelper;
import com.server.auditor.ssh.client.utils.ToolbarTinter;
import com.server.auditor.ssh.client.utils.analytics.AnalyticsTracker;
import com.server.auditor.ssh.client.utils.sort.SortPopup;
import com.server.auditor.ssh.client.utils.sort.SortType;

import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Item callbacks take adapter positions, and these positions always index into the filtered items
 * list, not into allItems.
 */
public class SnippetListFragment extends Fragment implements LoaderManager.LoaderCallbacks,
        ActionMode.Callback, TitledFragment, ItemActionCallback {

    /**
     * Key for this fragment's loader in the LoaderManager, so initLoader returns the same loader
     * on later calls instead of creating a new one.
     */
    private static final int LOADER_ID = 3;

    /**
     * Taken from the hosting activity so search expand/collapse can retint its icons.
     */
    private Toolbar toolbar;
    private MenuItemImpl searchMenuItem;
    private boolean searchActive;
    private MultiSwipeRefreshLayout swipeRefreshLayout;
    /**
     * Receives edit and sync requests and is used without a null check, so it must be set through
     * setCallbacks before any edit or delete.
     */
    @Nullable
    private SnippetSyncHelper callbacks;
    protected ActionModeHelper selectionHelper = new ActionModeHelper();

    private FloatingActionMenu floatingMenu;
    private GridColumnsController recyclerHelper = new GridColumnsController();
    protected SnippetTargetsAdapter adapter;
    private SortPopup sortMenuHelper;
    /**
     * Filtered rows currently shown; this list is handed to the adapter, and every position from a
     * click or selection refers to it.
     */
    private List<SnippetTargetsAdapter.ListItem> items = new ArrayList<>();
    /**
     * Unfiltered result of the latest load; applyFilter rebuilds items from it.
     */
    private List<SnippetTargetsAdapter.ListItem> allItems = new ArrayList<>();

    /**
     * Stays true until the first load arrives, so the empty-state hint is not shown while data is
     * still loading.
     */
    private boolean loading = true;
    protected EmptyHintController emptyStateHelper = new EmptyHintController();
    /**
     * Current search text, applied again to each new load so results stay filtered.
     */
    private String query = "";
    protected RecyclerView recyclerView;
    /**
     * While the search view is expanded, the options menu is not invalidated after a load.
     */
    private boolean searchExpanded = false;
    /**
     * False by default, which makes every onResume trigger a reload.
     */
    private boolean isDataReady = false;

    /**
     * Reads the fixed "snippets_sort_type" preference and falls back to the default sort name;
     * SortType.valueOf throws IllegalArgumentException if the stored string is not a constant
     * name.
     */
    private static SortType getSortType() {
        return SortType.valueOf(AdapterRegistry.getInstance().getSharedPreferences()
                .getString("snippets_sort_type", SortPopup.DEFAULT_SORT_TYPE.name()));
    }

    /**
     * Runs buildCombinedItems on a worker thread and caches the result in items, so a restart
     * delivers the cached list at once instead of reading the database again.
     */
    public static class SnippetLoader extends AsyncTaskLoader {
        private NameComparator nameComparator = new NameComparator();
        private DateComparator dateComparator = new DateComparator();
        private List<SnippetTargetsAdapter.ListItem> items;

        protected SnippetLoader(Context context) {
            super(context);
        }

        /**
         * Returns an empty list when no undeleted port-knocking entries exist, so no header is
         * added for an empty section.
         */
        protected List<SnippetTargetsAdapter.ListItem> getPortKnockingItems(){
            List<SnippetTargetsAdapter.ListItem> result = new ArrayList<>();
            List<PortKnockingDBModel> items = AdapterRegistry.getInstance().getPortKnockingDbAdapter().getItemListWhichNotDeleted();
            if (!items.isEmpty()){
                if (showHeaders()) {
                    result.add(new SnippetTargetsAdapter.ListItem(getContext().getString(R.string.port_knocking_header)));
                }
                PortKnockingItem portKnockingItem;
                for (PortKnockingDBModel portKnockingDBModel : items) {
                    portKnockingItem = new PortKnockingItem(portKnockingDBModel);
                    result.add(new SnippetTargetsAdapter.ListItem(portKnockingItem));
                }
            }
            return result;
        }

        /**
         * Sorts snippets by name when the preference is ByName; every other sort type uses the
         * date comparator.
         */
        protected List<SnippetTargetsAdapter.ListItem> getSnippetItems(){
            List<SnippetTargetsAdapter.ListItem> result = new ArrayList<>();
            List<SnippetItem> snippetItems = AdapterRegistry.getInstance().getSnippetDbAdapter().getAllSnippetItems();

            if (!snippetItems.isEmpty()){
                if (showHeaders()) {
                    result.add(new SnippetTargetsAdapter.ListItem(getContext().getString(R.string.shell_header)));
                }
                if (getSortType().equals(SortType.ByName)) {
                    Collections.sort(snippetItems, nameComparator);
                } else {
                    Collections.sort(snippetItems, dateComparator);
                }

                for (SnippetItem snippetItem : snippetItems) {
                    result.add(new SnippetTargetsAdapter.ListItem(snippetItem));
                }
            }
            return result;
        }

        /**
         * Puts port-knocking rows before snippet rows, and each section has its own header when
         * showHeaders allows it.
         */
        public List<SnippetTargetsAdapter.ListItem> buildCombinedItems() {
            items = new ArrayList<>();
            items.clear();
            items.addAll(getPortKnockingItems());
            items.addAll(getSnippetItems());
            return items;
        }

        /**
         * Results that arrive after a reset are dropped; results that arrive while stopped are
         * cached and delivered on the next start.
         */
        public void deliverItems(List<SnippetTargetsAdapter.ListItem> data) {
            if (isReset()) {
                return;
            }
            items = data;
            if (isStarted()) {
                super.deliverResult(data);
            }
        }

        @Override
        public void deliverResult(Object data) {
            deliverItems((List) data);
        }

        @Override
        public Object loadInBackground() {
            return buildCombinedItems();
        }

        /**
         * Delivers any cached list first, then reloads only if content changed or there is no
         * cache yet.
         */
        @Override
        protected void onStartLoading() {
            if (items != null) {
                deliverItems(items);
            }

            if (takeContentChanged() || items == null) {
                forceLoad();
            }
        }

        @Override
        protected void onStopLoading() {
            cancelLoad();
        }

        @Override
        protected void onReset() {
            // Cancels any load in progress and drops the cache, so the next start reads the
            // database again.
            onStopLoading();
            if (items != null) {
                items = null;
            }
        }

        protected boolean showHeaders() {
            return true;
        }
    }

    /**
     * Raw loader type: the result is cast to the list that loadInBackground returns.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        applyLoadedItems(loader, (List) data);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Looks up the activity's toolbar, so the activity layout must already contain
        // R.id.toolbar.
        toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        // Changing the sort order in the popup calls reloadItems, because sorting happens in the
        // loader, not in the filter.
        sortMenuHelper = new SortPopup(getActivity(),
                getSortPreferenceKey(),
                () -> reloadItems());
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The swipe-refresh layout is inflated into the grid layout's content_frame, and the
        // empty-state view is placed inside it.
        View view = inflater.inflate(R.layout.grid_view_layout, container, false);
        View swipable = inflater.inflate(R.layout.swipable_recycler_fragment,
                (FrameLayout) view.findViewById(R.id.content_frame));
        ViewGroup emptyView = (ViewGroup) swipable.findViewById(R.id.empty_view_container);
        // Empty-state handling is wired only when the subclass supplies a layout and the container
        // exists; the hint starts hidden.
        if (getEmptyLayoutRes() != 0 && emptyView != null) {
            View emptyViewContent = inflater.inflate(getEmptyLayoutRes(), emptyView);
            emptyStateHelper.setContainerView(emptyViewContent);
            emptyStateHelper.setSearchHintView((TextView) view.findViewById(R.id.search_hint));
            emptyStateHelper.update(false, null);
        }
        setupRecyclerView(view);
        setupFloatingMenu();

        swipeRefreshLayout = (MultiSwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.refresh_progress_1,
                R.color.refresh_progress_2,
                R.color.refresh_progress_3);
        swipeRefreshLayout.setSwipeableChildren(R.id.recycler_view);
        swipeRefreshLayout.setOnRefreshListener(createRefreshListener());
        recyclerHelper.attach(getActivity(), recyclerView);
        // The refresh spinner mirrors the shared sync-in-progress flag. Whenever it is false or
        // null, including the first value seen when no sync is running, the list reloads to pick
        // up synced changes.
        AppSettings.getInstance().getSyncInProgress().observe(this,
                refreshing -> {
                    swipeRefreshLayout.setRefreshing(refreshing != null && refreshing);
                    if (refreshing == null || !refreshing) {
                        reloadItems();
                    }
                });
        setSearchActive(searchActive);
        return view;
    }

    @Override
    public void onDestroyView() {
        recyclerHelper.release();

        super.onDestroyView();
    }

    private void setupRecyclerView(View v) {
        recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
        int horizontalSpacing = getResources().getDimensionPixelSize(R.dimen.horizontal_space_grid);
        final int verticalSpacing = getResources().getDimensionPixelSize(R.dimen.vertical_space_grid);
        recyclerView.addItemDecoration(new ColumnSpacingDecoration(horizontalSpacing, verticalSpacing));
        adapter = new SnippetTargetsAdapter(items, this);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    private void setSearchActive(boolean active) {
        searchActive = active;
    }

    /**
     * initLoader returns the existing loader or creates one, and forceLoad starts a new background
     * read; its result comes back through onLoadFinished.
     */
    protected void reloadItems() {
        getLoader().forceLoad();
    }

    /**
     * The query is lowercased with the default locale to match the lowercased titles. The empty
     * hint is shown only when nothing matches and a load has finished, with the query passed along
     * for the search hint.
     */
    public void applyFilter(String query) {
        items.clear();
        buildFilteredList(query.toLowerCase(Locale.getDefault()));
        emptyStateHelper.update(adapter.getItemCount() == 0 && !loading, query);
        adapter.notifyDataSetChanged();
        EventBusProvider.getEventBus().post(new VisibilityEvent(false));
    }

    private void buildFilteredList(String query) {
        // An empty query shows allItems unchanged, loader headers included.
        if (TextUtils.isEmpty(query)) {
            items.addAll(allItems);
        } else {
            // With a query, loader headers are dropped and each section gets a new header before
            // its first match. The section order follows allItems, where port-knocking rows come
            // first.
            boolean snippetsHeaderAdded = false;
            boolean portKnockingHeaderAdded = false;
            // Terms are split on whitespace. For example, "deploy  prod" becomes ["deploy",
            // "prod"], and a row matches only if its title contains both. Leading spaces add an
            // empty first term, which every non-null title contains.
            String[] split = query.split("\\s+");
            for (SnippetTargetsAdapter.ListItem item : allItems) {
                if (matchesSnippet(item, split)) {
                    if (showHeaders()) {
                        if (!snippetsHeaderAdded) {
                            items.add(new SnippetTargetsAdapter.ListItem(getString(R.string.shell_header)));
                            snippetsHeaderAdded = true;
                        }
                    }
                    items.add(item);
                } else if (matchesPortKnocking(item, split)) {
                    if (showHeaders()) {
                        if (!portKnockingHeaderAdded) {
                            items.add(new SnippetTargetsAdapter.ListItem(getString(R.string.port_knocking_header)));
                            portKnockingHeaderAdded = true;
                        }
                    }
                    items.add(item);
                }
            }
        }
    }

    /**
     * Type 0 rows carry a snippetItem. The row fails on the first term that is missing from its
     * lowercased title, when the title is null, or when the row is already in items, which avoids
     * duplicates.
     */
    protected boolean matchesSnippet(SnippetTargetsAdapter.ListItem item, String[] split) {
        if (item.getItemType() != 0) {
            return false;
        }
        for (String s : split) {
            if (item.snippetItem.getTitle() != null
                    && item.snippetItem.getTitle().toLowerCase(Locale.getDefault()).contains(s)
                    && !items.contains(item)) {
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Same check as matchesSnippet, applied to type 1 rows and their portKnockingItem title.
     */
    protected boolean matchesPortKnocking(SnippetTargetsAdapter.ListItem item, String[] split) {
        if (item.getItemType() != 1) {
            return false;
        }
        for (String s : split) {
            if (item.portKnockingItem.getTitle() != null
                    && item.portKnockingItem.getTitle().toLowerCase(Locale.getDefault()).contains(s)
                    && !items.contains(item)) {
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Position indexes the filtered list, so it must come from the currently displayed adapter.
     */
    public SnippetItem getSnippetItem(int position) {
        return items.get(position).snippetItem;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (floatingMenu != null) {
            floatingMenu.showMenu(false);
        }
        // Event-bus subscriptions such as onNewItemEvent are active only between onResume and
        // onPause.
        EventBusProvider.getEventBus().register(this);
        if (!isDataReady()) {
            reloadItems();
        }
    }

    protected boolean isDataReady() {
        return isDataReady;
    }

    public void setDataReady(boolean dataReady) {
        isDataReady = dataReady;
    }

    @Override
    public void onPause() {
        EventBusProvider.getEventBus().unregister(this);
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (menu.findItem(R.id.search) != null) {
            // The search action is visible only while the filtered list has rows; applyLoadedItems
            // invalidates the menu after each load to refresh this.
            menu.findItem(R.id.search).setVisible(items.size() > 0);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (getActivity() != null) {
            inflater.inflate(R.menu.grid_menu, menu);
            searchMenuItem = (MenuItemImpl) menu.findItem(R.id.search);

            if (searchMenuItem != null) {
                SearchViewHelper searchView = new SearchViewHelper(getActivity(), searchMenuItem);
                searchView.resetTextColor();
                searchView.setOnActionExpandListener(createExpandListener());
                searchView.setOnQueryTextListener(createQueryTextListener());
            }
            sortMenuHelper.inflateMenu(menu, inflater);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.sort_type) {
            sortMenuHelper.showPopup(getActivity());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private SearchView.OnQueryTextListener createQueryTextListener() {
        return new SearchView.OnQueryTextListener() {
            // Every keystroke filters at once, and the text is saved so later loads keep the
            // filter.
            @Override
            public boolean onQueryTextChange(String newText) {
                query = newText;
                applyFilter(newText);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                SnippetListFragment.this.query = query;
                applyFilter(query);
                return true;
            }
        };
    }

    private MenuItem.OnActionExpandListener createExpandListener() {
        return new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                StatusBarHelper.resetStatusBar(getActivity());
                ToolbarTinter.tintToolbarIcons(toolbar, getResources().getColor(R.color.white));
                setSearchActive(false);
                searchExpanded = false;
                query = "";
                EventBusProvider.getEventBus().post(new BooleanFlag(true));
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                // Expanding switches to the search status-bar style and dark icons, and posts
                // BooleanFlag(false); collapsing posts BooleanFlag(true).
                StatusBarHelper.setStatusBarStyle(getActivity(),
                        StatusBarHelper.StatusBarStyle.Search);
                ToolbarTinter.tintToolbarIcons(toolbar,
                        getResources().getColor(R.color.secondary_text));
                EventBusProvider.getEventBus().post(new BooleanFlag(false));
                searchExpanded = true;
                return true;
            }
        };
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        // The floating menu is hidden only when the helper actually started the mode.
        boolean started = selectionHelper.createActionMode(getActivity(), actionMode, menu, getContextMenuRes());
        if (started) {
            floatingMenu.hideMenu(true);
        }
        return started;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        MenuItem editItem = menu.findItem(R.id.edit);
        // Edit acts on a single row, so it is visible only when exactly one row is selected.
        editItem.setVisible(adapter.getSelectedCount() == 1);

        String title = Integer.toString(adapter.getSelectedPositions().size()) + getString(R.string.selected);
        actionMode.setTitle(title);
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        // Both handled actions finish the mode, which leads to onDestroyActionMode clearing the
        // selection; unknown items return false and leave the mode open.
        switch (menuItem.getItemId()) {
            case R.id.delete:
                deleteSelected();
                break;
            case R.id.edit:
                editSelected();
                break;
            default:
                return false;
        }
        actionMode.finish();
        return true;
    }

    /**
     * Does nothing unless exactly one position is selected. A snippet row is sent to
     * callbacks.onItemAdded and any other row to callbacks.onItemRemoved, each with the item's id.
     */
    public void editSelected() {
        List<Integer> selectedIds = adapter.getSelectedPositions();
        if (selectedIds == null || selectedIds.size() != 1) {
            return;
        }
        SnippetTargetsAdapter.ListItem listItem = items.get(selectedIds.get(0));

        if (listItem.getItemType() == 0) {
            callbacks.onItemAdded(listItem.snippetItem.getId());
        } else {
            callbacks.onItemRemoved(listItem.portKnockingItem.getId());
        }
    }

    /**
     * Each selected position is resolved through the filtered list. Its database model is looked
     * up by local id and passed to the matching API adapter's deleteItem; rows of any other type
     * are skipped.
     */
    private void deleteSelected() {
        List<Integer> selectedIds = adapter.getSelectedPositions();
        if (selectedIds.isEmpty()) {
            return;
        }
        adapter.setSelectedId(0L);

        long[] portKnockingIds = new long[selectedIds.size()];
        long[] snippetIds = new long[selectedIds.size()];

        for (int i = 0; i < selectedIds.size(); i++) {
            portKnockingIds[i] = -1;
            snippetIds[i] = -1;
            int localId = selectedIds.get(i);

            if (items.get(localId).getItemType() == 0) {
                long snippetId = items.get(localId).snippetItem.getId();

                SnippetDBModel model = AdapterRegistry.getInstance().getSnippetDbAdapter().getItemByLocalId(snippetId);
                AdapterRegistry.getInstance().getSnippetApiAdapter().deleteItem(model);
            } else if (items.get(localId).getItemType() == 1) {
                long portKnockingId = items.get(localId).portKnockingItem.getId();

                PortKnockingDBModel model = AdapterRegistry.getInstance().getPortKnockingDbAdapter().getItemByLocalId(portKnockingId);
                AdapterRegistry.getInstance().getPortKnockingApiAdapter().deleteItem(model);
            }
        }

        // After all deletions, a sync is started, the remaining snippet count is recorded for
        // analytics, and the list is reloaded.
        callbacks.startSync();
        AnalyticsTracker.getInstance().setIntProperty("Snippets",
                AdapterRegistry.getInstance().getSnippetDbAdapter().getAllSnippetItems().size());

        reloadItems();
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        selectionHelper.stop();
        StatusBarHelper.resetStatusBar(getActivity());
        floatingMenu.showMenu(true);
        // Clears any leftover selection and redraws so check marks disappear after the mode ends.
        if (adapter.getSelectedCount() > 0) {
            adapter.clearSelection();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(int position, ItemCheckListener listener) {
        // In selection mode, a tap toggles the row. Removing the last selection ends the mode,
        // otherwise the mode is invalidated so onPrepareActionMode updates the title and the edit
        // item.
        if (selectionHelper.isActive()) {
            adapter.setSelectedId(300L);
            adapter.toggleSelection(position);
            listener.onSelectionChanged(adapter.isSelected(position), adapter.getSelectedId());
            if (adapter.getSelectedCount() == 0) {
                selectionHelper.getActionMode().finish();
            } else {
                selectionHelper.getActionMode().invalidate();
            }
        } else {
            // Outside selection mode, type 0 rows run the snippet and type 1 rows open
            // port-knocking details; other rows such as headers do nothing.
            SnippetTargetsAdapter.ListItem item = items.get(position);
            StatusBarHelper.resetStatusBar(getActivity());
            ToolbarTinter.tintToolbarIcons(toolbar, getResources().getColor(R.color.white));
            if (item.getItemType() == 0) {
                openSnippet(item.snippetItem.getId());
            } else if (item.getItemType() == 1) {
                openPortKnockingDetail(item.portKnockingItem.getId());
            }
        }
    }

    protected void openPortKnockingDetail(long itemId) {
        // Reloads the model by local id so the detail screen gets current data; nothing happens if
        // the row no longer exists.
        PortKnockingDBModel dbModel = AdapterRegistry.getInstance().getPortKnockingDbAdapter().getItemByLocalId(itemId);
        if (dbModel != null) {
            PortKnockingItem item = new PortKnockingItem(dbModel);
            PortKnockingActionFragment fragment = new PortKnockingActionFragment();
            fragment.setPortKnockingItem(item);
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_frame, fragment)
                    .addToBackStack((String) null)
                    .commit();
        }
    }

    protected void openSnippet(long itemId) {
        SnippetDBModel dbModel = AdapterRegistry.getInstance().getSnippetDbAdapter().getItemByLocalId(itemId);
        if (dbModel != null) {
            SnippetItem item = new SnippetItem(dbModel);
            // Marks the freshly loaded snippet for execution before it goes to the host-picking
            // pager.
            item.setExecute(true);
            runSnippet(item);
        }
    }

    protected void runSnippet(final SnippetItem item) {
        final SnippetPagerFragment pagerFragment = new SnippetPagerFragment();
        pagerFragment.setSnippetItem(item);
        // The pager is pushed under the back-stack name "shell snippet execution", which
        // startSnippetProcessing later pops by that name.
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.alpha_down_in, R.anim.alpha_down_out)
                .setReorderingAllowed(true)
                .replace(R.id.content_frame, pagerFragment)
                .addToBackStack("shell snippet execution")
                .commit();

        // Each callback first removes the listener, so only the first selection starts processing.
        // Session ids go with onHostsSelected, and host ids with the extension flag go with
        // onHostsSelectedAndClose.
        pagerFragment.setSelectionListener(new SnippetPagerFragment.SelectionListener() {
            @Override
            public void onHostsSelected(ArrayList<Integer> sessionsIds) {
                pagerFragment.setSelectionListener(null);
                startSnippetProcessing(item, false, null, sessionsIds);
            }

            @Override
            public void onHostsSelectedAndClose(boolean addExtension, ArrayList<Integer> hostsIds) {
                pagerFragment.setSelectionListener(null);
                startSnippetProcessing(item, addExtension, hostsIds, null);
            }
        });
    }

    private void startSnippetProcessing(SnippetItem item, boolean addExtension,
                                        @Nullable ArrayList<Integer> hostsIds,
                                        @Nullable ArrayList<Integer> sessionsIds) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            final FragmentManager fm = activity.getSupportFragmentManager();
            // Flag 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE, so the pager entry and
            // everything above it are removed before the processing activity opens.
            fm.popBackStack("shell snippet execution", 1);

            // Only the non-null id list is added as an extra, so the activity gets either host ids
            // or session ids.
            Intent intent = new Intent(activity, SnippetProcessingActivity.class);
            intent.putExtra("snippet_processing_snippet_item", item);
            intent.putExtra("snippet_processing_add_extension", addExtension);
            if (hostsIds != null) {
                intent.putExtra("snippet_processing_host_ids_list", hostsIds);
            }
            if (sessionsIds != null) {
                intent.putExtra("snippet_processing_session_ids_list", sessionsIds);
            }

            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
            getActivity().overridePendingTransition(R.anim.alpha_down_in, R.anim.alpha_down_out);
        }
    }

    /**
     * The first long press selects that row and starts the action mode. While the mode is active,
     * a long press behaves like a tap and toggles the row.
     */
    @Override
    public boolean onItemLongClick(int position, ItemCheckListener listener) {
        adapter.setSelectedId(300L);
        if (!selectionHelper.isActive()) {
            adapter.toggleSelection(position);
            listener.onSelectionChanged(adapter.isSelected(position), adapter.getSelectedId());
            selectionHelper.start((AppCompatActivity) getActivity(), this);
        } else {
            onClick(position, listener);
        }
        return true;
    }

    @Override
    public boolean onItemSelect(int position, ItemCheckListener listener) {
        return onItemLongClick(position, listener);
    }

    /**
     * The floating menu belongs to the activity, so buttons added by another screen are removed
     * before this screen's two buttons are added. The menu's own button starts hidden, and the
     * status bar darkens while the menu is open.
     */
    protected void setupFloatingMenu() {
        floatingMenu = (FloatingActionMenu) getActivity().findViewById(R.id.floating_action_menu);

        if (floatingMenu != null) {
            floatingMenu.removeAllMenuButtons();
            floatingMenu.hideMenuButton(false);
            floatingMenu.setOnMenuToggleListener(open -> {
                if (open) {
                    StatusBarHelper.setStatusBarStyle(getActivity(),
                            StatusBarHelper.StatusBarStyle.Blackout);
                } else {
                    StatusBarHelper.resetStatusBar(getActivity());
                }
            });
        }
        addSnippetButton();
        addPortKnockingButton();
        collapseFloatingMenu();
        // The activity's single floating button is reset to the add icon but kept hidden.
        FloatingActionButton fab =
                (FloatingActionButton) getActivity().findViewById(R.id.floating_action_button);
        if (fab != null) {
            fab.setImageResource(R.drawable.fab_add);
            fab.hide(false);
            fab.setEnabled(true);
        }
    }

    protected void addSnippetButton(){
        FloatingActionButton fab = (FloatingActionButton) LayoutInflater.from(getActivity())
                .inflate(R.layout.snippets_new_snippet_menu_button,
                        floatingMenu,
                        false);
        addFloatingButton(fab, () -> openSnippetEditor((SnippetDBModel) null));
    }

    protected void addPortKnockingButton(){
        FloatingActionButton fab = (FloatingActionButton) LayoutInflater.from(getActivity())
                .inflate(R.layout.snippets_new_port_knock_menu_button,
                        floatingMenu,
                        false);
        addFloatingButton(fab, () -> openPortKnockingEditor((PortKnockingDBModel) null));
    }

    /**
     * A tap runs the action and then closes the menu with animation; if the activity has no
     * floating menu, the button is never attached.
     */
    private void addFloatingButton(FloatingActionButton view,
                                   IdentitiesFragment.OnClickCallback onClickCallback){
        view.setOnClickListener(v -> {
            onClickCallback.onClick();
            if (floatingMenu != null){
                floatingMenu.close(true);
            }
        });
        if (floatingMenu != null) {
            floatingMenu.addMenuButton(view);
        }
    }

    private void openSnippetEditor(SnippetDBModel dbModel) {
        SnippetEditFragment fragment = SnippetEditFragment.newInstance(dbModel);
        // Passing a null model opens the editor for a new snippet; the edit replaces this list in
        // content_frame and can be undone with Back.
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame, fragment)
                .addToBackStack((String) null)
                .commit();
    }

    private void openPortKnockingEditor(PortKnockingDBModel dbModel) {
        PortKnockingEditorFragment fragment = PortKnockingEditorFragment.newInstance(dbModel);
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame, fragment)
                .addToBackStack((String) null)
                .commit();
    }

    /**
     * Handles the new-item hotkey by opening an empty snippet editor and asking the activity to
     * show the hotkey toast.
     */
    @Subscribe
    public void onNewItemEvent(NavigationEvents.NewItemEvent event) {
        openSnippetEditor((SnippetDBModel) null);
        EventBusProvider.getEventBus().post(
                new SshNavigationDrawerActivity.HotkeysToastEvent(getString(R.string.hotkey_new_snippet_toast)));
    }

    protected SwipeRefreshLayout.OnRefreshListener createRefreshListener() {
        // A pull only starts a full sync; the spinner and the reload that follows come from the
        // sync-in-progress observer in onCreateView.
        return () -> AdapterRegistry.getInstance().getSyncServiceHelper().startFullSync();
    }

    protected void collapseFloatingMenu() {
        if (floatingMenu != null && floatingMenu.isOpened()) {
            floatingMenu.toggle(false);
        }
    }

    public void setCallbacks(@Nullable SnippetSyncHelper callbacks) {
        this.callbacks = callbacks;
    }

    private Loader getLoader() {
        return getLoaderManager().initLoader(LOADER_ID, null, this);
    }

    @Override
    public Loader<List<SnippetTargetsAdapter.ListItem>> onCreateLoader(int id, Bundle args) {
        return new SnippetLoader(getActivity());
    }

    /**
     * Replaces allItems with the new result and, once the view exists, reapplies the saved query.
     * The menu is invalidated so search visibility follows the new data, except while search is
     * expanded.
     */
    public void applyLoadedItems(Loader<List<SnippetTargetsAdapter.ListItem>> loader, List<SnippetTargetsAdapter.ListItem> data) {
        loading = false;
        allItems.clear();
        allItems.addAll(data);
        if (adapter != null) {
            applyFilter(query);
        }

        if (getActivity() != null && !searchExpanded) {
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Empties the source list and refilters, so the screen shows no rows rather than stale
        // data.
        allItems.clear();

        if (adapter != null) {
            applyFilter(query);
        }

        if (getActivity() != null && !searchExpanded) {
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Passed to the sort popup; the loader always reads the "snippets_sort_type" preference
     * directly.
     */
    protected String getSortPreferenceKey() {
        return "snippets_sort_type";
    }

    @Override
    public int getTitleResId() {
        return R.string.snippets_title;
    }

    protected boolean showHeaders() {
        return true;
    }

    public int getContextMenuRes() {
        return R.menu.snippets_contextual_menu;
    }

    public int getEmptyLayoutRes() {
        return R.layout.snippets_empty_layout;
    }
}

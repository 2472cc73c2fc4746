/*
 * Shows a grid of suggestions built from saved hosts, recent hosts and an optional "discover local
 * hosts" entry, and passes taps on them to a SuggestionsListener. onResume starts a loader, and
 * its result fills the SuggestionsFilter that SuggestionsAdapter reads. The same filter is changed
 * by filterSuggestions and by discovery callbacks, and each change is followed by
 * notifyDataSetChanged. Tapping the discovery entry runs the loader again; a load that arrives
 * while items are already shown starts a network service discovery search, and every service it
 * finds is appended as a local host item. Taps on local-type connections first need storage
 * permission, and the tapped item is held in the activity's PermissionsViewModel until the result
 * arrives.
 */
package com.server.auditor.ssh.client.fragments.hosts.suggestions;

import android.arch.lifecycle.ViewModelProviders;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.fragments.GridColumnsController;
import com.server.auditor.ssh.client.fragments.containers.MultiSwipeRefreshLayout;
import com.server.auditor.ssh.client.fragments.groups.ColumnSpacingDecoration;
import com.server.auditor.ssh.client.fragments.history.HistoryUpdatedEvent;
import com.server.auditor.ssh.client.fragments.suggestions.adapter.SuggestionsAdapter;
import com.server.auditor.ssh.client.fragments.hosts.suggestions.items.ItemFactory;
import com.server.auditor.ssh.client.fragments.hosts.suggestions.items.SuggestionItem;
import com.server.auditor.ssh.client.fragments.nsd.LanHostsFinder;
import com.server.auditor.ssh.client.fragments.nsd.LoggingDiscoveryListener;
import com.server.auditor.ssh.client.models.connections.ConnectionHostType;
import com.server.auditor.ssh.client.navigation.PermissionsViewModel;
import com.server.auditor.ssh.client.ssh.terminal.panel.SidePanel;
import com.server.auditor.ssh.client.utils.EventBusProvider;
import com.server.auditor.ssh.client.utils.PermissionUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Also acts as a SidePanel; its selection hooks decide when a deferred reload runs.
 */
public class SuggestionsFragment extends Fragment implements LoaderManager.LoaderCallbacks, SidePanel {

    public interface SuggestionsListener {
        void onSuggestionClick(@NonNull SuggestionItem item);
        void onSuggestionLongClick(@NonNull SuggestionItem item);
    }

    /**
     * Loader id shared by startLoader and onHistoryUpdated, so both refer to the same
     * SuggestionsLoader instance.
     */
    private static final int SUGGESTIONS_LOADER_ID = 33;
    /**
     * Key of the discovery entry; clicks, text swaps and adapter binding recognise that entry by
     * comparing against this string.
     */
    private static final String NSD_SEARCH_KEY ="Start Bonjour (DNS-SD) search";

    /**
     * Created only by addDiscoveryItem, so it stays null while discovery is off or the device is
     * below Jelly Bean.
     */
    @Nullable
    private LanHostsFinder bonjourDiscovery;
    /**
     * Last query given to filterSuggestions; items found later by discovery are filtered against
     * it.
     */
    private String searchQuery = "";
    private SuggestionsAdapter adapter;
    private RecyclerView recyclerView;
    private MultiSwipeRefreshLayout swipeRefreshLayout;
    private SuggestionsListener listener;
    private GridColumnsController gridColumnsController = new GridColumnsController();
    /**
     * Single data source shared with the adapter; every change to it here is followed by
     * notifyDataSetChanged.
     */
    private SuggestionsFilter suggestionsData = new SuggestionsFilter();
    /**
     * When true, onResume skips its reload and onSelectionEnd performs it instead.
     */
    private boolean loading = false;
    /**
     * Nullable so an unset value leaves the filter's own default alone; read only in
     * createAdapter, so it must be set before the view is created.
     */
    private Boolean localOnly;
    private TextView emptyTitle;
    private View emptyView;
    private PermissionsViewModel permissionsViewModel;

    @Override
    public Loader<SuggestionsLoader.Result> onCreateLoader(int id, Bundle args) {
        return new SuggestionsLoader(getActivity());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered for the whole fragment lifetime, not per view, so history events arrive even
        // while no view exists; onHistoryUpdated guards against a missing loader.
        EventBusProvider.getEventBus().register(this);
    }

    @Override
    public void onDestroy() {
        EventBusProvider.getEventBus().unregister(this);
        super.onDestroy();
    }

    // The connection history changed (a session ended, history synced): the recent hosts load again.
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHistoryUpdated(HistoryUpdatedEvent event) {
        Loader loader = getLoaderManager().getLoader(SUGGESTIONS_LOADER_ID);
        // onContentChanged makes a started loader reload; if the loader was never initialised
        // there is nothing to refresh.
        if (loader != null) loader.onContentChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Scoped to the activity, so a pending item survives a permission dialog that recreates
        // this fragment.
        permissionsViewModel = ViewModelProviders.of(getActivity()).get(PermissionsViewModel.class);
        View layout = inflater.inflate(R.layout.suggestions_layout, container, false);
        // The adapter must exist before setupViews attaches it to the RecyclerView.
        createAdapter();
        setupSwipeRefresh(layout);
        setupViews(layout);
        // Paired with release in onDestroyView so the controller holds no view reference past the
        // view's lifetime.
        gridColumnsController.attach(getActivity(), recyclerView);
        return layout;
    }

    @Override
    public void onDestroyView() {
        gridColumnsController.release();
        super.onDestroyView();
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onSuggestionsLoaded(loader, (SuggestionsLoader.Result) data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Whatever the outcome in grantResults, a pending item is passed to the listener and then
        // cleared, so each stored click is delivered at most once.
        SuggestionItem item = permissionsViewModel.getPendingItem();
        if(item != null) {
            listener.onSuggestionClick(item);
        }
        permissionsViewModel.clearPending();
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the spinner so a discovery started earlier does not look active after returning.
        swipeRefreshLayout.setRefreshing(false);
        if (bonjourDiscovery != null)
            bonjourDiscovery.stop();
    }

    private void setupViews(View layout) {
        recyclerView = (RecyclerView) layout.findViewById(R.id.suggestion_recycler_view);
        recyclerView.setAdapter(adapter);
        int hSpace = getResources().getDimensionPixelSize(R.dimen.horizontal_space_grid);
        int vSpace = getResources().getDimensionPixelSize(R.dimen.vertical_space_grid);
        recyclerView.addItemDecoration(new ColumnSpacingDecoration(hSpace, vSpace));

        // Only the title of the empty state is used; its hint and image stay hidden.
        layout.findViewById(R.id.grid_empty_hint).setVisibility(View.GONE);
        layout.findViewById(R.id.grid_empty_image).setVisibility(View.GONE);
        emptyView = layout.findViewById(R.id.grid_empty_view);
        emptyTitle = (TextView) layout.findViewById(R.id.grid_empty_title);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows loading text until onSuggestionsLoaded hides the empty view.
        emptyTitle.setText(R.string.progressdialog_loading);
        // When setLoading(true) was called, the reload waits until onSelectionEnd.
        if (!isLoading()){
            reloadSuggestions();
        }
    }

    private void addDiscoveryItem(Collection<SuggestionItem> suggestions) {
        // Same condition as in setupSwipeRefresh; network service discovery is used only from
        // Jelly Bean on.
        if (AppSettings.getInstance().isNsdEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            SuggestionItem discoverItem = ItemFactory.create(
                    getString(R.string.discover_local_hosts),
                    R.drawable.ic_circled_wifi_tethering,
                    R.string.utilities,
                    NSD_SEARCH_KEY
            );
            suggestions.add(discoverItem);
            // A new finder is created on every load that adds the entry, replacing the previous
            // reference.
            bonjourDiscovery = new LanHostsFinder(getActivity());
        }
    }

    /**
     * The first list becomes the first argument to setItems and the second list, with the
     * discovery entry appended, becomes the second argument; copies are made so the loader's lists
     * are not modified.
     */
    private void updateItems(List<SuggestionItem> saved, List<SuggestionItem> old) {
        List<SuggestionItem> oldItems = new ArrayList<>();
        oldItems.addAll(saved);
        List<SuggestionItem> newItems = new ArrayList<>();
        newItems.addAll(old);
        addDiscoveryItem(newItems);
        suggestionsData.setItems(oldItems, newItems);
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns false if the click was handled here and must not reach the listener
     */
    private boolean handleItemClick(SuggestionItem item) {
        // The discovery entry's click is consumed here: the first tap shows the spinner and
        // re-initialises the loader, whose redelivered result reaches onSuggestionsLoaded and,
        // with items already shown, starts discovery. A tap while refreshing only shows a toast.
        if (NSD_SEARCH_KEY.equals(item.getKey())) {
            if (!swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(true);
                startLoader();
            } else {
                Toast.makeText(getActivity(), R.string.discovering_in_process_toast, Toast.LENGTH_SHORT).show();
            }
            return false;
        }
        return true;
    }

    private void setupSwipeRefresh(View layout) {
        swipeRefreshLayout = (MultiSwipeRefreshLayout) layout.findViewById(R.id.swipe_refresh_layout_list_view);
        swipeRefreshLayout.setColorSchemeResources(
                R.color.refresh_progress_1, R.color.refresh_progress_2, R.color.refresh_progress_3);
        swipeRefreshLayout.setEnabled(AppSettings.getInstance().isNsdEnabled()
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN);
        swipeRefreshLayout.setEnabled(false);
    }

    private void startLoader() {
        // initLoader reuses an existing loader with this id and redelivers its last result instead
        // of creating a new one, which is what lets the discovery tap restart the search.
        getLoaderManager().initLoader(SUGGESTIONS_LOADER_ID, null, this);
    }

    private void createAdapter() {
        adapter = new SuggestionsAdapter(suggestionsData, createItemListener());
        if (localOnly != null)
            suggestionsData.setFilterEnabled(localOnly);
    }

    private void requestPermission() {
        // Request code 10; the result arrives in onRequestPermissionsResult, which replays the
        // stored item.
        PermissionUtils.requestStoragePermission(SuggestionsFragment.this, 10);
    }

    @NonNull
    private SuggestionsAdapter.ItemClickListener createItemListener() {
        return new SuggestionsAdapter.ItemClickListener() {
            @Override
            public void onItemClick(SuggestionItem item) {
                // Clicks are dropped until setListener has been called.
                if (listener == null)
                    return;
                if (!handleItemClick(item))
                    return;
                // Only connections of host type local need storage permission; other connections,
                // and items without a connection, go straight to the listener.
                if (item.getConnection() != null) {
                    if (item.getConnection().getHostType() == ConnectionHostType.local) {
                        if (!PermissionUtils.hasStoragePermission(getActivity())) {
                            // Stored before the request so onRequestPermissionsResult can complete
                            // the click.
                            permissionsViewModel.setPendingItem(item);
                            requestPermission();
                        } else {
                            listener.onSuggestionClick(item);
                        }
                    } else {
                        listener.onSuggestionClick(item);
                    }
                } else {
                    listener.onSuggestionClick(item);
                }
            }

            @Override
            public boolean onItemLongClick(SuggestionItem item) {
                if (listener == null)
                    return false;
                // Utility items such as the discovery entry get no long-click action, but the long
                // click is still reported as handled.
                if (item.getTitleResId() != R.string.utilities)
                    listener.onSuggestionLongClick(item);
                return true;
            }
        };
    }

    public void onSuggestionsLoaded(Loader<SuggestionsLoader.Result> loader, SuggestionsLoader.Result data) {
        emptyView.setVisibility(View.GONE);
        // The activity may show its own progress view while the first load runs; it is hidden once
        // data arrives.
        if (getActivity() != null && getActivity().findViewById(R.id.quick_connect_initial_progress_view) != null) {
            getActivity().findViewById(R.id.quick_connect_initial_progress_view).setVisibility(View.GONE);
        }
        // Count taken before the update: on the first load the list is empty, so discovery is not
        // started automatically and the adapter is refreshed instead.
        int oldCount = suggestionsData.getCount();
        updateItems(data.getSuggestions(), data.getRecentHosts());
        if (AppSettings.getInstance().isNsdEnabled() && oldCount > 0) {
            startNsdDiscovery();
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    private void startNsdDiscovery() {
        if (bonjourDiscovery != null) {
            // Changes the discovery entry's text to the in-progress string; the adapter binds that
            // text as a disabled, greyed item.
            for (int i = 0; i < suggestionsData.getVisibleItems().size(); i++) {
                SuggestionItem item = suggestionsData.getVisibleItems().get(i);
                if (!item.isHeader() && NSD_SEARCH_KEY.equals(item.getKey())) {
                    item.setText(getString(R.string.discovering_local_hosts));
                    adapter.notifyDataSetChanged();
                    break;
                }
            }
            // Stops any earlier search first, so a repeated tap does not run two searches on the
            // same finder.
            bonjourDiscovery.stop();
            bonjourDiscovery.findLanHosts(new LoggingDiscoveryListener() {
                private void addLocalHost(NsdServiceInfo serviceInfo) {
                    suggestionsData.addItem(ItemFactory.fromServiceInfo(serviceInfo, R.string.local_hosts));
                    // Applies the current query again so a newly found host is hidden or shown
                    // like the other items.
                    suggestionsData.filter(searchQuery);
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void onDiscoveryStopped(String serviceType) {
                    super.onDiscoveryStopped(serviceType);
                    // Discovery callbacks are posted to a view so UI and list changes run on the
                    // main thread.
                    swipeRefreshLayout.post(() -> {
                        swipeRefreshLayout.setRefreshing(false);
                        // The fragment may be detached by the time the search stops; getString
                        // needs an attached fragment, so the text is restored only while an
                        // activity exists.
                        if (getActivity() != null) {
                            for (int i = 0; i < suggestionsData.getVisibleItems().size(); i++) {
                                SuggestionItem item = suggestionsData.getVisibleItems().get(i);
                                if (!item.isHeader() && NSD_SEARCH_KEY.equals(item.getKey())) {
                                    item.setText(getString(R.string.discover_local_hosts));
                                    break;
                                }
                            }
                            adapter.notifyDataSetChanged();
                        }
                    });
                }

                @Override
                public void onServiceFound(NsdServiceInfo serviceInfo) {
                    // Posted for the same main-thread reason; emptyTitle is only a convenient view
                    // to post through.
                    emptyTitle.post(() -> addLocalHost(serviceInfo));
                }
            });
        }
    }

    /**
     * Filters the visible suggestions by the given query
     */
    public void filterSuggestions(String query) {
        // Ignored while the fragment is not visible, so searchQuery keeps its previous value then.
        if (!isVisible())
            return;
        // A non-empty query turns filtering on and switches the empty text to the no-results
        // message; an empty query leaves the filter flag as it was.
        if (!TextUtils.isEmpty(query)) {
            emptyTitle.setText(R.string.empty_text_search);
            suggestionsData.setFilterEnabled(true);
        }
        searchQuery = query;
        suggestionsData.filter(query);
        adapter.notifyDataSetChanged();
        // The empty view is shown exactly when the filter leaves no visible items.
        if (suggestionsData.getVisibleItems().size() > 0)
            emptyView.setVisibility(View.GONE);
        else emptyView.setVisibility(View.VISIBLE);
    }

    public void setListener(SuggestionsListener listener) {
        this.listener = listener;
    }

    /**
     * The flag is reset in reloadSuggestions()
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public boolean isLoading() {
        return loading;
    }

    @Override
    public boolean isItemSelectable(int position) {
        // No suggestion item can be selected from this panel.
        return false;
    }

    protected void reloadSuggestions() {
        startLoader();
        // Clears the flag set by setLoading(true), so the deferred reload runs once.
        setLoading(false);
    }

    @Override
    public int getTitleResId() {
        return 0;
    }

    @Override
    public void onSelectionStart() {

    }

    public void setLocalOnly(boolean localOnly) {
        this.localOnly = localOnly;
    }

    @Override
    public void onSelectionEnd() {
        if (isLoading())
            reloadSuggestions();
    }

}

/*
 * Shows the saved port-forwarding rules as a searchable list split into active and inactive
 * sections, and lets the user connect, close, edit or delete them through a multi-select action
 * mode. reloadRules reads the rules from PFRulesDBAdapter, passing SessionManager's active rule
 * ids, into allRules. applyFilter narrows allRules by the current search words and rebuilds items
 * with section header rows. The adapter renders that same items list. Event-bus subscriptions only
 * run between onResume and onPause. Connect, edit and delete are handed to a
 * PortForwardingRulesManager that must be set through setListener first.
 */
package com.server.auditor.ssh.client.fragments.portforwarding;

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
import com.valmenex.terminal.session.BackgroundSession;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.callbacks.TitledFragment;
import com.server.auditor.ssh.client.database.adapters.PFRulesDBAdapter;
import com.server.auditor.ssh.client.fragments.BooleanFlag;
import com.server.auditor.ssh.client.fragments.EmptyHintController;
import com.server.auditor.ssh.client.fragments.GridColumnsController;
import com.server.auditor.ssh.client.fragments.containers.MultiSwipeRefreshLayout;
import com.server.auditor.ssh.client.fragments.groups.ColumnSpacingDecoration;
import com.server.auditor.ssh.client.fragments.groups.ItemCheckListener;
import com.server.auditor.ssh.client.fragments.history.ActionModeHelper;
import com.server.auditor.ssh.client.fragments.portforwarding.PortForwardingRulesAdapter.RuleListItem;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.viewitems.PFRuleViewItem;
import com.server.auditor.ssh.client.navigation.HotkeyEvents;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.utils.EventBusProvider;
import com.server.auditor.ssh.client.utils.SearchViewHelper;
import com.server.auditor.ssh.client.utils.StatusBarHelper;
import com.server.auditor.ssh.client.utils.ToolbarTinter;
import com.server.auditor.ssh.client.utils.analytics.AnalyticsTracker;

import org.greenrobot.eventbus.Subscribe;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own action-mode callback and as the adapter's row listener, so row clicks, the
 * selection state and the contextual menu all meet here.
 */
public class PortForwardingFragment extends Fragment implements
        ActionMode.Callback, TitledFragment, PortForwardingRulesAdapter.OnRuleCloseListener {

    private Toolbar toolbar;
    private MenuItemImpl searchMenuItem;
    private RecyclerView recyclerView;
    /**
     * Receives connect, edit and delete requests. onClick checks it for null, but the action-mode
     * connect, edit and delete paths call it directly, so it must be set before selection mode is
     * used.
     */
    private PortForwardingRulesManager listener;
    /**
     * Built in initViews around the same items list this fragment mutates, so every change to
     * items must be followed by an adapter notification.
     */
    protected PortForwardingRulesAdapter adapter;
    protected FloatingActionButton addButton;
    private GridColumnsController columnsController = new GridColumnsController();
    private MultiSwipeRefreshLayout swipeRefreshLayout;

    private PFRulesDBAdapter pfRulesDbAdapter = AdapterRegistry.getInstance().getPfRulesDbAdapter();
    /**
     * Rows as displayed: header rows plus rule rows. Adapter positions index straight into this
     * list.
     */
    protected List<RuleListItem> items = new ArrayList<>();
    /**
     * Unfiltered rules from the last reload, the source that every search is run against.
     */
    protected List<PFRuleViewItem> allRules = new ArrayList<>();
    protected ActionModeHelper selectionHelper = new ActionModeHelper();
    private String activeTitle;
    private String inactiveTitle;
    /**
     * Kept so that reloadRules re-applies the current filter after a refresh or a session event.
     */
    private String searchQuery = "";
    /**
     * While true, reloadRules skips invalidateOptionsMenu, because onCreateOptionsMenu would
     * inflate a new menu with a fresh search item.
     */
    private boolean searchExpanded = false;
    private EmptyHintController emptyStateView = new EmptyHintController();

    public void setListener(PortForwardingRulesManager listener) {
        this.listener = listener;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers before reloading so that session-storage and hotkey events posted from now on
        // reach this fragment.
        EventBusProvider.getEventBus().register(this);
        reloadRules();
    }

    @Override
    public void onPause() {
        // Unregisters before super.onPause, which mirrors the registration in onResume.
        EventBusProvider.getEventBus().unregister(this);
        super.onPause();
    }

    @Subscribe
    public void onNewItemEvent(HotkeyEvents.NewItemEvent event) {
        // The hotkey opens the same new-rule screen as the add button, then asks the drawer
        // activity to show a confirmation toast.
        openNewRuleFragment();
        EventBusProvider.getEventBus().post(new SshNavigationDrawerActivity.HotkeysToastEvent(getString(R.string.hotkey_new_rule_toast)));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The toolbar belongs to the activity. It is kept only so the search expand and collapse
        // listeners can re-tint its icons.
        toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (getActivity() != null) {
            inflater.inflate(R.menu.grid_menu, menu);
            // The search item is wired only if the inflated menu contains it.
            searchMenuItem = (MenuItemImpl) menu.findItem(R.id.search);
            if (searchMenuItem != null) {
                SearchViewHelper searchHelper = new SearchViewHelper(getActivity(), searchMenuItem);
                searchHelper.resetTextColor();
                searchHelper.setOnActionExpandListener(createActionExpandListener());
                searchHelper.setOnQueryTextListener(createQueryTextListener());
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    protected SwipeRefreshLayout.OnRefreshListener createRefreshListener() {
        // Pull-to-refresh only starts a full sync. The spinner is driven by the sync-in-progress
        // observer set up in onCreateView, not by this listener.
        return () -> AdapterRegistry.getInstance().getSyncServiceHelper().startFullSync();
    }

    private MenuItem.OnActionExpandListener createActionExpandListener() {
        return new MenuItem.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                // Collapsing search reverses the expand steps: it restores the status bar, tints
                // the icons white, recomputes the empty hint with no query, shows the add button
                // and clears the stored query.
                StatusBarHelper.resetStatusBar(getActivity());
                ToolbarTinter.tintToolbarIcons(toolbar, ContextCompat.getColor(getActivity(), R.color.white));
                emptyStateView.update(items.size() == 0, null);
                addButton.show(true);
                searchQuery = "";
                searchExpanded = false;
                // BooleanFlag(true) is posted on collapse and BooleanFlag(false) on expand, so
                // subscribers learn whether search is closed.
                EventBusProvider.getEventBus().post(new BooleanFlag(true));
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                StatusBarHelper.setStatusBarStyle(getActivity(), StatusBarHelper.StatusBarStyle.Search);
                ToolbarTinter.tintToolbarIcons(toolbar, ContextCompat.getColor(getActivity(), R.color.secondary_text));
                // The add button stays hidden for as long as the search view is open.
                addButton.hide(true);
                searchExpanded = true;
                EventBusProvider.getEventBus().post(new BooleanFlag(false));
                return true;
            }
        };
    }

    private SearchView.OnQueryTextListener createQueryTextListener() {
        return new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String s) {
                // Typing and submitting are handled the same way, so the list filters on every
                // keystroke.
                applySearchQuery(s);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String s) {
                applySearchQuery(s);
                return true;
            }
        };
    }

    private void applySearchQuery(String query) {
        // Stored before filtering so that a later reloadRules keeps the same filter.
        searchQuery = query;
        applyFilter(searchQuery);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Pull-to-refresh is allowed only when sync is enabled in AppSettings. The setting is
        // re-read on each start, so a change made elsewhere takes effect when the user returns.
        if (swipeRefreshLayout != null) {
            AppSettings appSettings = AppSettings.getInstance();
            if (!appSettings.isSyncEnabled()) {
                swipeRefreshLayout.setEnabled(false);
            } else {
                swipeRefreshLayout.setEnabled(true);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.grid_view_layout, container, false);
        View content = inflater.inflate(R.layout.swipable_recycler_fragment, (FrameLayout) rootView.findViewById(R.id.content_frame));
        ViewGroup viewGroup = (ViewGroup) content.findViewById(R.id.empty_view_container);
        // The empty-state hint is configured only when an empty layout id is given and the
        // inflated content has a container for it.
        if (getEmptyLayoutId() != 0 && viewGroup != null) {
            View child = inflater.inflate(getEmptyLayoutId(), viewGroup);
            emptyStateView.setContainerView(child);
            emptyStateView.setHintTextRes(R.string.empty_hint_pfrules);
            emptyStateView.setSearchHintView((TextView) rootView.findViewById(R.id.search_hint));
        }
        // initViews must run first, because it creates the recycler view and adapter that
        // columnsController and the listeners use. setupFloatingButtons supplies addButton, which
        // the search and action-mode callbacks show and hide.
        initViews(rootView);
        setupFloatingButtons();

        swipeRefreshLayout = (MultiSwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(
                R.color.refresh_progress_1,
                R.color.refresh_progress_2,
                R.color.refresh_progress_3);
        // Only the recycler view is registered as a swipeable child, so the refresh gesture
        // follows that list's scroll position.
        swipeRefreshLayout.setSwipeableChildren(R.id.recycler_view);
        swipeRefreshLayout.setOnRefreshListener(createRefreshListener());
        columnsController.attach(getActivity(), recyclerView);
        // Observed with the fragment as lifecycle owner. A null value is treated as not
        // refreshing.
        AppSettings.getInstance().getSyncInProgress().observe(this, (Boolean refreshing) -> swipeRefreshLayout.setRefreshing(refreshing != null && refreshing));

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Releases the controller attached to the recycler view in onCreateView before the view
        // hierarchy is torn down.
        columnsController.release();
        super.onDestroyView();
    }

    private void initViews(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        int marginHorizontalOffset = getResources().getDimensionPixelSize(R.dimen.horizontal_space_grid);
        int marginVerticalOffset = getResources().getDimensionPixelSize(R.dimen.vertical_space_grid);
        activeTitle = getString(R.string.active_pf_rules);
        inactiveTitle = getString(R.string.inactive_pf_rules);
        recyclerView.addItemDecoration(new ColumnSpacingDecoration(marginHorizontalOffset, marginVerticalOffset));
        // The adapter shares the items list instead of copying it, which is why setItems and
        // buildItemList mutate items in place.
        adapter = new PortForwardingRulesAdapter(items, this);
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(itemAnimator);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onClick(int position, ItemCheckListener checkedListener) {
        // In selection mode a tap toggles the row instead of connecting. Once the count drops to
        // zero the action mode ends; otherwise invalidate re-runs onPrepareActionMode to update
        // the title and menu.
        if (selectionHelper.isActive()) {
            adapter.setAnimationDuration(300);
            adapter.toggleSelection(position);
            checkedListener.onSelectionChanged(adapter.isSelected(position), adapter.getAnimationDuration());

            if (adapter.getSelectedCount() == 0)
                selectionHelper.getActionMode().finish();
            else
                selectionHelper.getActionMode().invalidate();
            return;
        }
        RuleListItem model = items.get(position);
        // Only rows of view type 1 are passed on for connecting, and a tap on any other row does
        // nothing.
        if (listener != null && model.getViewType() == 1) {
            listener.connectRule(model.ruleItem, model.ruleItem.getId());
        }
    }

    @Override
    public void onCloseClicked(int position) {
        // The close button acts only on a rule that is marked active and whose id is in
        // SessionManager's open-rule list.
        List<Integer> currentlyOpenedRules = SessionManager.getInstance().getActiveRuleIds();
        if (items.size() > position) {
            RuleListItem model = items.get(position);
            // The id is cast to int because the active ids are a List of Integer. A boxed long
            // would never equal an Integer in contains, so the check would always fail.
            if (model.ruleItem != null
                    && model.ruleItem.isActive()
                    && currentlyOpenedRules.contains((int) model.ruleItem.getId())) {
                // The session is fetched before closing so that its listener can still be detached
                // afterwards.
                BackgroundSession session = SessionManager.getInstance().getSession(model.ruleItem.getId());
                SessionManager.getInstance().closeSession(model.ruleItem.getId());
                if (session != null)
                    session.setListener(null);

                // Closing a rule changes which menu actions apply, so any open selection is
                // cleared without animation and the action mode is ended.
                if (selectionHelper != null && selectionHelper.isActive()) {
                    adapter.setAnimationDuration(0);
                    adapter.clearSelection();
                    selectionHelper.finish();
                }
            }
        }
    }

    @Override
    public boolean onItemLongClick(int position, ItemCheckListener checkedListener) {
        adapter.setAnimationDuration(300);
        // The first long press selects the pressed row and then starts the action mode, so
        // onPrepareActionMode already sees one selected row. Later long presses behave like taps.
        if (!selectionHelper.isActive()) {
            adapter.toggleSelection(position);
            checkedListener.onSelectionChanged(adapter.isSelected(position), adapter.getAnimationDuration());
            selectionHelper.start((AppCompatActivity) getActivity(), this);
        } else {
            onClick(position, checkedListener);
        }

        return true;
    }

    @Override
    public boolean onItemSelect(int position, ItemCheckListener checkedListener) {
        // Explicit selection from the row uses the same path as a long press.
        return onItemLongClick(position, checkedListener);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        boolean returnValue = selectionHelper.createActionMode(getActivity(), mode, menu, getContextMenuId());
        if (returnValue) {
            // The add button is hidden only if the helper actually created the mode.
            addButton.hide(true);
        }
        return returnValue;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Recomputed each time the mode is invalidated, so the title and menu always match the
        // current selection, for example "3 selected".
        List<Integer> positions = adapter.getSelectedPositions();
        mode.setTitle(Integer.toString(positions.size()) + " selected");
        menu.setGroupVisible(R.id.menu_group_individual, positions.size() == 1);

        // With one row selected, the final settings below override the loop's result: connect is
        // shown for an inactive rule, close for an active one, and edit is always shown.
        if (positions.size() == 1) {
            if (positions.get(0) >= 0 && positions.get(0) < adapter.getItemCount()) {
                boolean flag = true;
                for (long position : positions) {
                    if (flag && items.get((int) position).ruleItem.isActive()) {
                        flag = true;
                    } else {
                        flag = false;
                    }
                }
                menu.setGroupVisible(R.id.menu_group_individual, flag);
                menu.findItem(R.id.close).setVisible(flag);
            }

            boolean ruleActive = items.get(positions.get(0)).ruleItem.isActive();
            menu.setGroupVisible(R.id.menu_group_individual, true);
            menu.findItem(R.id.connect).setVisible(!ruleActive);
            menu.findItem(R.id.close).setVisible(ruleActive);
            menu.findItem(R.id.edit).setVisible(true);
        } else {
            // With several rows, flag means all selected rules are active and existActiveRules
            // means at least one is. For two active rules and one inactive rule, flag is false and
            // existActiveRules is true, so the individual group, connect and close are all hidden.
            if (positions.get(0) >= 0 && positions.get(0) < adapter.getItemCount()) {
                boolean existActiveRules = false;
                boolean flag = true;
                for (long position : positions) {
                    if (flag && items.get((int) position).ruleItem.isActive()) {
                        flag = true;
                    } else {
                        flag = false;
                    }
                    if (!existActiveRules && items.get((int) position).ruleItem.isActive()) {
                        existActiveRules = true;
                    }
                }
                menu.setGroupVisible(R.id.menu_group_individual, flag);
                menu.findItem(R.id.connect).setVisible(!existActiveRules);
                menu.findItem(R.id.close).setVisible(flag);
            }
            // Edit needs exactly one rule, so it is always hidden for a multi-selection.
            menu.findItem(R.id.edit).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.close:
                // Closes the session of every selected rule, whether or not it is marked active.
                for (long position : adapter.getSelectedPositions()) {
                    PFRuleViewItem ruleViewItem = items.get((int) position).ruleItem;
                    SessionManager.getInstance().closeSession(ruleViewItem.getId());
                }
                break;
            case R.id.connect:
                // Only the first selected rule is connected. In a multi-selection connect is
                // offered only when none of the selected rules is active.
                List<Integer> list = adapter.getSelectedPositions();
                PFRuleViewItem ruleViewItem = items.get(list.get(0)).ruleItem;
                listener.connectRule(ruleViewItem, ruleViewItem.getId());
                break;
            case R.id.delete:
                deleteSelectedRules();
                break;
            case R.id.edit:
                editSelectedRule();
                break;
            default:
                // Unhandled items return false without finishing, so the selection stays open.
                return false;
        }

		// Every handled action ends the mode, which leads to onDestroyActionMode and clears the
		// selection.
		mode.finish();
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        selectionHelper.stop();
        StatusBarHelper.resetStatusBar(getActivity());
        addButton.show(true);

        // Clears any leftover selection and redraws every row so checked states disappear, for
        // example after a button-driven finish.
        if (adapter.getSelectedCount() > 0) {
            adapter.clearSelection();
            adapter.notifyDataSetChanged();
        }
    }

    public void editSelectedRule() {
        List<Integer> selectedPositions = adapter.getSelectedPositions();
        // Acts only when exactly one row is selected and it is a rule row. Its id is passed to
        // listener.onIdDeleted.
        if (selectedPositions == null)
            return;
        if (selectedPositions.size() != 1)
            return;

        RuleListItem model = items.get(selectedPositions.get(0));
        if (model.getViewType() == 1) {
            listener.onIdDeleted((int) (model.ruleItem.getId()));
        }
    }

    public void deleteSelectedRules() {
        List<Integer> selectedPositions = adapter.getSelectedPositions();
        if (selectedPositions.size() == 0)
            return;

        adapter.setAnimationDuration(0);
        // The id array lines up index for index with the selection. Rows that are not rule rows
        // keep -1, so the listener must skip those entries.
        long[] prosesedId = new long[selectedPositions.size()];
        for(int i = 0; i < selectedPositions.size(); i++) {
            prosesedId[i] = -1;
            int selectedPosition = selectedPositions.get(i);
            RuleListItem item = items.get(selectedPosition);
            if (item.getViewType() == 1) {
                prosesedId[i] = item.ruleItem.getId();
            }
        }

        listener.onIdsDeleted(prosesedId);
        // Records the count of rules not marked deleted after the deletion as the "PF" analytics
        // property, then reloads so that the list drops the removed rows.
        AnalyticsTracker.getInstance().setIntProperty("PF", AdapterRegistry.getInstance().getPfRulesDbAdapter().getItemListWhichNotDeleted().size());
        reloadRules();
    }

    protected void updateEmptyHint() {
        if (addButton != null) {
            // Runs only while the add button is hidden. It shows the button without animation as
            // soon as one non-local host exists.
            if (addButton.isHidden()) {
                List<Host> hosts = AdapterRegistry.getInstance().getHostsDbAdapter().getItemsForBaseAdapter();
                for (Host host : hosts) {
                    if(host.getType() != ConnectionType.local) {
                        addButton.show(false);
                        break;
                    }
                }
                // If no such host was found, the button stays hidden and the empty hint switches
                // to the no-hosts text, since a new rule needs a remote host.
                if (!addButton.isShown()) {
                    emptyStateView.setHintTextRes(R.string.empty_hint_pfrules_no_hosts);
                }
            }
        }
    }

    private void openNewRuleFragment() {
        Fragment fragment = PortForwardingRuleFragment.newInstance(null);
        showFragment(fragment);
    }

    private void showFragment(Fragment fragment) {
        // Replaces the shared content frame and adds the transaction to the back stack, so Back
        // returns to this list.
        getFragmentManager().beginTransaction().
                replace(R.id.content_frame, fragment).
                addToBackStack((String) null).
                commit();
    }

    protected void setupFloatingButtons() {
        FloatingActionMenu floatingActionMenu =
                (FloatingActionMenu) getActivity().findViewById(R.id.floating_action_menu);

        // The activity's multi-button menu is emptied and hidden, leaving the single add button as
        // this screen's only floating control.
        if (floatingActionMenu != null) {
            // hide menu button from this fragment
            floatingActionMenu.removeAllMenuButtons();
            floatingActionMenu.hideMenuButton(false);
        }

        addButton = (FloatingActionButton) getActivity().findViewById(R.id.floating_action_button);
        if (addButton != null) {
            addButton.setImageResource(R.drawable.fab_add);
            addButton.setOnClickListener((View view) -> openNewRuleFragment());
            addButton.setEnabled(true);
        }

        updateEmptyHint();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // hide search if list is empty
        if (menu.findItem(R.id.search) != null) {
            // Search is offered only when the current, possibly filtered, list has rows.
            menu.findItem(R.id.search).setVisible(items.size() > 0);
        }
    }

    @Override
    public int getTitleResId() {
        return R.string.port_forwarding;
    }

    public void reloadRules() {
        // Rules are loaded together with the ids of rules SessionManager reports as active, and
        // each rule's isActive decides its section.
        List<PFRuleViewItem> rules = pfRulesDbAdapter.getItemsForBaseAdapter(SessionManager.getInstance().getActiveRuleIds());
        allRules.clear();
        allRules.addAll(rules);
        applyFilter(searchQuery);
        // The adapter may not exist yet when a reload arrives before onCreateView, but items is
        // still rebuilt so the adapter shows them once it is created.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (getActivity() != null && !searchExpanded) {
            getActivity().invalidateOptionsMenu();
        }
    }

    @Subscribe
    public void onSessionStorageServiceConnected(SessionManager.SessionStorageConnectedEvent event) {
        reloadRules();
    }

    private void applyFilter(String query) {
        // The query is lower-cased with the default locale, and each searched field is lower-cased
        // the same way before comparing.
        List<PFRuleViewItem> filteredRules = findMatchingRules(query.toLowerCase(Locale.getDefault()));
        setItems(filteredRules);
        // Passing the query lets the empty hint tell "nothing saved" apart from "nothing matched".
        emptyStateView.update(items.size() == 0, query);
    }

    protected List<PFRuleViewItem> findMatchingRules(String query) {
        // This local list shadows the field: this.allRules is the source and the local allRules is
        // the result.
        List<PFRuleViewItem> allRules = new ArrayList<>(this.allRules.size());
        // An empty query returns a copy of every rule in its original order.
        if (query.isEmpty()) {
            allRules.addAll(this.allRules);
        } else {
            // Words are matched with OR. A rule is kept if any word occurs in its URI string,
            // description or host. With the query "db web", rules matching "db" come first in
            // source order, then those matching only "web". A leading space gives an empty first
            // word, which every non-null field contains.
            String[] words = query.split("\\s+");
            for (String word : words) {
                for (PFRuleViewItem term : this.allRules) {
                    URI uri = term.getUri();
                    if (uri != null) {
                        String uriString = uri.toString();
                        if (uriString.toLowerCase(Locale.getDefault()).contains(word)) {
                            // The contains checks keep each rule at most once when it matches
                            // several fields or words.
                            if (!allRules.contains(term)) {
                                allRules.add(term);
                            }
                        }
                    }
                    String description = term.getDescription();
                    if (description != null && description.toLowerCase(Locale.getDefault()).contains(word)) {
                        if (!allRules.contains(term)) {
                            allRules.add(term);
                        }
                    }
                    String host = term.getHost();
                    if (host != null && host.toLowerCase(Locale.getDefault()).contains(word)) {
                        if (!allRules.contains(term)) {
                            allRules.add(term);
                        }
                    }

                }
            }
        }
        return allRules;
    }

    /**
     * Rebuilds items in place but does not notify the adapter, so that is left to the caller.
     * reloadRules does so after filtering.
     */
    public void setItems(List<PFRuleViewItem> remoteList) {
        items.clear();
        buildItemList(remoteList);
    }

    private void buildItemList(List<PFRuleViewItem> remoteList) {
        // Each header is added at most once, just before the first rule of its state. For inactive
        // A, active B, active C, the result is [inactive header, A, active header, B, C].
        RuleListItem inactiveTitleItem = new RuleListItem(inactiveTitle);
        RuleListItem activeTitleItem = new RuleListItem(activeTitle);
        for (PFRuleViewItem item : remoteList) {
            if (item.isActive()) {
                if (activeTitleItem != null) {
                    items.add(activeTitleItem);
                    activeTitleItem = null;
                }
            } else {
                if (inactiveTitleItem != null) {
                    items.add(inactiveTitleItem);
                    inactiveTitleItem = null;
                }
            }

            items.add(new RuleListItem(item));
        }
    }

    /**
     * The layout placed into the empty-view container in onCreateView.
     */
    private int getEmptyLayoutId() {
        return R.layout.port_forwarding_empty_layout;
    }

    /**
     * The contextual menu that selectionHelper inflates when the action mode is created.
     */
    public int getContextMenuId() {
        return R.menu.pfrules_contextual_menu;
    }

}

/*
 * Shows the user's SSH identities and SSH keys in one grid list, with a header before each
 * non-empty group. The list supports search, sorting, pull-to-sync, multi-select action mode and
 * floating buttons that create or import keys. reloadData copies both lists from the database
 * adapters into mIdentities and mKeys. filterItems narrows them by the lowercased query, and
 * buildItems sorts them by the saved sort type and refills mItems in place. The adapter holds that
 * same mItems list, so every change ends with notifyDataSetChanged. Taps either report the picked
 * identity or key to a pick listener, or edit an item or toggle its selection in action mode.
 */
package com.server.auditor.ssh.client.fragments.identity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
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
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.callbacks.TitledFragment;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.fragments.BooleanFlag;
import com.server.auditor.ssh.client.fragments.EmptyHintController;
import com.server.auditor.ssh.client.fragments.GridColumnsController;
import com.server.auditor.ssh.client.fragments.containers.MultiSwipeRefreshLayout;
import com.server.auditor.ssh.client.fragments.dialogs.ListPickerFragment;
import com.server.auditor.ssh.client.fragments.groups.ColumnSpacingDecoration;
import com.server.auditor.ssh.client.fragments.groups.ItemActionCallback;
import com.server.auditor.ssh.client.fragments.groups.ItemCheckListener;
import com.server.auditor.ssh.client.fragments.history.ActionModeHelper;
import com.server.auditor.ssh.client.fragments.sshkey.SshKeyDeleter;
import com.server.auditor.ssh.client.keymanager.KeyImportHelper;
import com.server.auditor.ssh.client.keymanager.SshKeyGenActivity;
import com.server.auditor.ssh.client.keymanager.SshKeyInfo;
import com.server.auditor.ssh.client.keymanager.SshKeyManagerChangeActivity;
import com.server.auditor.ssh.client.keymanager.export.KeyExporter;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.navigation.NavigationEvents;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.utils.EventBusProvider;
import com.server.auditor.ssh.client.utils.PermissionUtils;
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

public class IdentitiesFragment extends Fragment implements ActionMode.Callback, TitledFragment, ItemActionCallback {

    /**
     * Marker event on the event bus: any post of it while the fragment is between onResume and
     * onPause reloads both lists through onUpdateIdentityEvent.
     */
    public static class UpdateEvent {
    }

    /**
     * Checked in onActivityResult to send a picked key file on to the import screen. The import
     * button also passes it as the storage permission request code.
     */
    private final static int READ_EXPORTED_KEY_REQUEST_CODE = 12;

    private BaseIdentityActions mEditListener;
    private GridColumnsController mGridHelper = new GridColumnsController();
    private Toolbar mToolbar;
    private MultiSwipeRefreshLayout mSwipeRefreshLayout;
    private MenuItemImpl mSearchItem;
    private SortPopup mSortMenuHelper;
    /**
     * Filled by onActionItemClicked when the first selected row is a key. It is kept in a field so
     * onRequestPermissionsResult can still export it once storage permission comes back.
     */
    private SshKeyDBModel mKeyToExport;
    private SshKeyDeleter mSelectionHelper;
    protected RecyclerView mRecyclerView;
    protected IdentityKeyAdapter mAdapter;
    protected FloatingActionMenu mFABMenu;
    protected ActionModeHelper actionModeHelper;
    /**
     * Flat list of header, identity and key rows. bindViews gives this same instance to the
     * adapter, so it must be cleared and refilled in place, never reassigned.
     */
    protected List<IdentityKeyAdapter.IdentityKeyItem> mItems = new ArrayList<>();
    /**
     * Unfiltered identities from the database; filterIdentities reads from here, so a search never
     * needs a database query.
     */
    protected List<Identity> mIdentities = new ArrayList<>();
    /**
     * Unfiltered keys from the database, refilled by loadKeys and read by filterKeys.
     */
    protected List<SshKeyInfo> mKeys = new ArrayList<>();
    private EmptyHintController mEmptyViewHelper;
    /**
     * Starts as the empty string so the first filterItems keeps every item; it is set back to
     * empty when the search view collapses.
     */
    private String mSearchQuery;
    private ListPickerFragment.PickListener<Object> mItemClickListener;
    private String mIdentityHeaderTitle;
    private String mKeysHeaderTitle;
    /**
     * While the search view is expanded, reloadData skips invalidateOptionsMenu.
     */
    private boolean mSearchExpanded;

    public IdentitiesFragment() {
        actionModeHelper = new ActionModeHelper();
        mEmptyViewHelper = new EmptyHintController();
        mSearchQuery = "";
        mSearchExpanded = false;
    }

    public void setEditListener(BaseIdentityActions editListener) {
        mEditListener = editListener;
    }

    public void setItemClickListener(ListPickerFragment.PickListener<Object> itemClickListener) {
        mItemClickListener = itemClickListener;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading before registering means the list is fresh on every return to the screen.
        // Registering here and unregistering in onPause limits bus events to the time the fragment
        // is resumed.
        reloadData();
        EventBusProvider.getEventBus().register(this);
    }

    @Override
    public void onPause() {
        EventBusProvider.getEventBus().unregister(this);
        super.onPause();
    }

    @Subscribe
    public void onNewItemEvent(NavigationEvents.NewItemEvent event) {
        // A new-item hotkey opens the identity editor and posts a toast event carrying the hotkey
        // hint text.
        openNewIdentityFragment();
        SshNavigationDrawerActivity.HotkeysToastEvent toastEvent =
                new SshNavigationDrawerActivity.HotkeysToastEvent(getString(R.string.hotkey_new_identity_toast));
        EventBusProvider.getEventBus().post(toastEvent);
    }

    @Subscribe
    public void onUpdateIdentityEvent(IdentitiesFragment.UpdateEvent event) {
        reloadData();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mToolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        // The sort popup gets the preference key and reloadData as its callback, so picking a sort
        // order rebuilds the list straight away. getSortType reads the same "identity_sort_type"
        // key.
        mSortMenuHelper = new SortPopup(getActivity(), getSortPreferenceKey(), this::reloadData);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (getActivity() != null) {
            inflater.inflate(R.menu.grid_menu, menu);
            // The search item is kept as a MenuItemImpl, and the search view helper is built on
            // it.
            mSearchItem = (MenuItemImpl) menu.findItem(R.id.search);

            if (mSearchItem != null) {
                SearchViewHelper searchViewHelper = new SearchViewHelper(getActivity(), mSearchItem);
                searchViewHelper.resetTextColor();
                searchViewHelper.setOnActionExpandListener(createActionExpandListener());
                searchViewHelper.setOnQueryTextListener(createQueryTextListener());
            }

            // Adds the sort entry that onOptionsItemSelected answers by showing the sort popup.
            mSortMenuHelper.inflateMenu(menu, inflater);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.sort_type) {
            mSortMenuHelper.showPopup(getActivity());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Pull-to-refresh only starts a full sync. The spinner is switched on and off by the sync
     * status observer set up in onCreateView.
     */
    protected SwipeRefreshLayout.OnRefreshListener createRefreshListener() {
        return () -> AdapterRegistry.getInstance().getSyncServiceHelper().startFullSync();
    }

    private MenuItem.OnActionExpandListener createActionExpandListener() {
        return new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                StatusBarHelper.resetStatusBar(getActivity());
                ToolbarTinter.tintToolbarIcons(mToolbar, ContextCompat.getColor(getActivity(), R.color.white));
                // After a search ends, the empty hint is updated with a null query rather than the
                // last search text.
                mEmptyViewHelper.update(mItems.size() == 0, null);
                showFloatingMenu();
                mSearchQuery = "";
                mSearchExpanded = false;

                // A BooleanFlag is posted on the bus on each search toggle: true here on collapse,
                // false on expand.
                BooleanFlag flag = new BooleanFlag(true);
                EventBusProvider.getEventBus().post(flag);

                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                StatusBarHelper.setStatusBarStyle(getActivity(), StatusBarHelper.StatusBarStyle.Search);
                ToolbarTinter.tintToolbarIcons(mToolbar, ContextCompat.getColor(getActivity(), R.color.secondary_text));
                hideFloatingMenu();
                mSearchExpanded = true;
                BooleanFlag flag = new BooleanFlag(false);
                EventBusProvider.getEventBus().post(flag);

                return true;
            }
        };
    }

    protected void showFloatingMenu() {
        mFABMenu.showMenu(true);
    }

    protected void hideFloatingMenu() {
        mFABMenu.hideMenu(true);
    }

    public void setSelectionHelper(SshKeyDeleter helper) {
        mSelectionHelper = helper;
    }

    private SearchView.OnQueryTextListener createQueryTextListener() {
        return new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String s) {
                applySearchQuery(s);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                applySearchQuery(query);
                return true;
            }
        };
    }

    /**
     * Rebuilds mItems from the cached lists without touching the database. For example, typing
     * "Work" filters with "work", because filterItems lowercases the query.
     */
    private void applySearchQuery(String query) {
        mSearchQuery = query;
        filterItems(mSearchQuery);

        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The check runs on every onStart, so a sync setting changed elsewhere takes effect when
        // the screen comes back. The layout is null until onCreateView has run.
        if(mSwipeRefreshLayout != null) {
            if (!AppSettings.getInstance().isSyncEnabled()) {
                mSwipeRefreshLayout.setEnabled(false);
            } else {
                mSwipeRefreshLayout.setEnabled(true);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The outer grid layout holds content_frame, and the swipeable recycler layout is inflated
        // into that frame.
        View root = inflater.inflate(R.layout.grid_view_layout, container, false);
        FrameLayout frameLayout = (FrameLayout) root.findViewById(R.id.content_frame);
        inflater.inflate(R.layout.swipable_recycler_fragment, frameLayout);

        ViewGroup insertPoint = (ViewGroup) frameLayout.findViewById(R.id.empty_view_container);
        // The empty hint is wired up only when getEmptyLayoutRes returns a nonzero layout and the
        // container exists. Otherwise mEmptyViewHelper keeps no views.
        if (getEmptyLayoutRes() != 0 && insertPoint != null) {
            View emptyView = inflater.inflate(getEmptyLayoutRes(), insertPoint);
            mEmptyViewHelper.setContainerView(emptyView);
            mEmptyViewHelper.setHintTextRes(getEmptyHintRes());
            mEmptyViewHelper.setSearchHintView((TextView) root.findViewById(R.id.search_hint));
        }

        // bindViews must run before mGridHelper.attach below, since attach receives mRecyclerView.
        bindViews(root);
        setupFloatingButtons();

        mSwipeRefreshLayout = (MultiSwipeRefreshLayout) root.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.refresh_progress_1, R.color.refresh_progress_2, R.color.refresh_progress_3);
        mSwipeRefreshLayout.setSwipeableChildren(R.id.recycler_view);
        mSwipeRefreshLayout.setOnRefreshListener(createRefreshListener());

        mGridHelper.attach(getActivity(), mRecyclerView);
        // The sync status is observed with the fragment as lifecycle owner; a null value counts as
        // not syncing.
        AppSettings.getInstance().getSyncStatus().observe(this, isSync -> {
            mSwipeRefreshLayout.setRefreshing(isSync != null && isSync);
        });

        return root;
    }

    @Override
    public void onDestroyView() {
        // Releases the grid helper attached in onCreateView, before the view hierarchy goes away.
        mGridHelper.release();
        super.onDestroyView();
    }

    private void bindViews(View root) {
        mRecyclerView = (RecyclerView) root.findViewById(R.id.recycler_view);

        // Pixel spacing between grid cells, handed to ColumnSpacingDecoration.
        int horizontalSpace = getResources().getDimensionPixelSize(R.dimen.horizontal_space_grid);
        int verticalSpace = getResources().getDimensionPixelSize(R.dimen.vertical_space_grid);

        mIdentityHeaderTitle = getString(R.string.identity_header_title);
        mKeysHeaderTitle = getString(R.string.shh_keys_header_title);

        mRecyclerView.addItemDecoration(new ColumnSpacingDecoration(horizontalSpace, verticalSpace));
        // The adapter shares mItems and calls back into this fragment for clicks, long clicks and
        // selection.
        mAdapter = new IdentityKeyAdapter(mItems, this);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setAdapter(mAdapter);
    }

    //Item actions; view type 0 is an identity item, 1 is a key item
    @Override
    public void onClick(int position, ItemCheckListener checkListener) {
        // Picker mode comes first: with a pick listener set, a tap reports the identity for view
        // type 0 or the key for view type 1, and selection is never touched. Rows of any other
        // view type do nothing.
        if (mItemClickListener != null) {
            IdentityKeyAdapter.IdentityKeyItem item = mItems.get(position);
            if (item.getViewType() == 0) {
                mItemClickListener.onItemPicked(item.identity);
            }
            if (item.getViewType() == 1) {
                mItemClickListener.onItemPicked(item.key);
            }
        } else {
            // In action mode a tap toggles the row. Clearing the last selected row finishes the
            // mode. Otherwise invalidate reruns onPrepareActionMode to refresh the count title and
            // menu.
            if (actionModeHelper.isActive()) {
                mAdapter.setAnimationDuration(300);
                mAdapter.toggleSelection(position);
                checkListener.onSelectionChanged(mAdapter.isSelected(position), mAdapter.getAnimationDuration());
                if (mAdapter.getSelectedCount() == 0) {
                    actionModeHelper.getActionMode().finish();
                } else {
                    actionModeHelper.getActionMode().invalidate();
                }
            } else {
                // Outside action mode, an identity tap passes its id to the edit listener's
                // onIdDeleted, and a key tap opens the key editor. Without an edit listener,
                // nothing happens.
                IdentityKeyAdapter.IdentityKeyItem item = mItems.get(position);
                if (mEditListener != null) {
                    if (item.getViewType() == 0) {
                        mEditListener.onIdDeleted(item.identity.getId());
                    } else if (item.getViewType() == 1) {
                        openKeyEditor(item.key.getId());
                    }
                }
            }
        }
    }

    @Override
    public boolean onItemLongClick(int position, ItemCheckListener checkListener) {
        // In picker mode a long press is not consumed and starts no selection.
        if (mItemClickListener != null) {
            return false;
        }

        mAdapter.setAnimationDuration(300);
        // The first long press selects its row and starts action mode. Once the mode is active, a
        // long press acts like a tap.
        if (!actionModeHelper.isActive()) {
            mAdapter.toggleSelection(position);
            checkListener.onSelectionChanged(mAdapter.isSelected(position), mAdapter.getAnimationDuration());
            actionModeHelper.start((AppCompatActivity) getActivity(), this);
        } else {
            onClick(position, checkListener);
        }

        return true;
    }

    @Override
    public boolean onItemSelect(int position, ItemCheckListener checkListener) {
        // Selection from the adapter is handled exactly like a long press.
        return onItemLongClick(position, checkListener);
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Search and sort are shown only when the filtered list has rows. A header is only added
        // together with an item, so a size above zero means at least one identity or key.
        boolean isNeedColdStart = mItems.size() > 0;
        if (menu.findItem(R.id.search) != null) {
            menu.findItem(R.id.search).setVisible(isNeedColdStart);

        }

        if (menu.findItem(R.id.sort_type) != null) {
            menu.findItem(R.id.sort_type).setVisible(isNeedColdStart);
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        // The floating menu is hidden only if the helper accepted the action mode.
        boolean canHandle = actionModeHelper.createActionMode(getActivity(), actionMode, menu, getMenuRes());
        if (canHandle) {
            hideFloatingMenu();
        }

        return canHandle;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        List<Integer> selected = mAdapter.getSelectedPositions();
        // For example, three selected rows give the title "3 selected".
        actionMode.setTitle(Integer.toString(selected.size()) + " selected");

        // The export entries are first made visible and then narrowed below, so each invalidate
        // starts from the same state.
        menu.setGroupVisible(R.id.menu_group_individual, true);
        menu.findItem(R.id.export_to_host).setVisible(true);
        menu.findItem(R.id.export_to_file).setVisible(true);
        menu.findItem(R.id.export_via_email).setVisible(true);

        // With exactly one row selected, edit shows and the three export entries show only for a
        // key. With zero or several rows, edit and all export entries are hidden. For example, one
        // identity selected gives edit but no export.
        if (selected.size() == 1) {
            // The bounds check keeps a stale selected position from indexing past mItems.
            if (selected.get(0) >= 0 && selected.get(0) < mAdapter.getItemCount()) {
                boolean isKey = mItems.get(selected.get(0)).getViewType() == 1;
                menu.findItem(R.id.edit).setVisible(true);
                menu.findItem(R.id.export_to_host).setVisible(isKey);
                menu.findItem(R.id.export_to_file).setVisible(isKey);
                menu.findItem(R.id.export_via_email).setVisible(isKey);
            }
        } else {
            menu.findItem(R.id.edit).setVisible(false);
            menu.findItem(R.id.export_to_host).setVisible(false);
            menu.findItem(R.id.export_to_file).setVisible(false);
            menu.findItem(R.id.export_via_email).setVisible(false);
        }

        if (selected.size() > 0) {
            menu.findItem(R.id.clear_selections).setVisible(true);
        } else {
            menu.findItem(R.id.clear_selections).setVisible(false);
        }

        menu.findItem(R.id.select_identities).setVisible(true);
        menu.findItem(R.id.select_ssh_keys).setVisible(true);

        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        // The first selected position decides the export target. If that row is a key, its
        // database model is loaded by local id into mKeyToExport.
        List<Integer> selected = mAdapter.getSelectedPositions();
        SshKeyInfo selectedKeyInfo = null;
        if (mItems.get(selected.get(0)).getViewType() == 1) {
            selectedKeyInfo = mItems.get(selected.get(0)).key;
            mKeyToExport = AdapterRegistry.getInstance().getSshKeyDbAdapter().getItemByLocalId(selectedKeyInfo.getId());
        }

        // Delete, edit and export fall through to actionMode.finish below. The select and clear
        // entries return early so the mode stays open, except clear, which finishes it itself.
        switch (menuItem.getItemId()) {
            case R.id.delete:
                deleteSelected();
                break;
            case R.id.edit:
                editSelected();
                break;
            case R.id.export_to_host:
                if (selectedKeyInfo != null)
                    KeyExporter.startKeyExportActivity(getActivity(), mKeyToExport, selectedKeyInfo.getId());
                break;
            case R.id.export_to_file:
                if (PermissionUtils.hasStoragePermission(getActivity())) {
                    KeyExporter.exportKey(getActivity(), mKeyToExport);
                } else {
                    // Permission request code 10 is matched in onRequestPermissionsResult, which
                    // then exports mKeyToExport.
                    PermissionUtils.requestStoragePermission(this, 10);
                }
                break;
            case R.id.export_via_email:
                KeyExporter.shareKeyPair(getActivity(), mKeyToExport);
                break;
            case R.id.select_ssh_keys:
                selectItemsOfType(1);
                return true;
            case R.id.select_identities:
                selectItemsOfType(0);
                return true;
            case R.id.clear_selections:
                actionModeHelper.getActionMode().finish();
                return true;
            default:
                return false;
        }

        actionMode.finish();
        return true;
    }

    /**
     * Adds every row of the given view type to the selection and leaves rows already selected
     * alone. It does nothing outside action mode. The overflow menu is then closed and the mode is
     * invalidated so the title shows the new count.
     */
    private void selectItemsOfType(int viewType) {
        if (!actionModeHelper.isActive()) {
            return;
        }
        for (int i = 0; i < mItems.size(); i++) {
            if (mItems.get(i).getViewType() == viewType && !mAdapter.isSelected(i)) {
                mAdapter.toggleSelection(i);
            }
        }
        mAdapter.notifyDataSetChanged();
        actionModeHelper.getActionMode().getMenu().close();
        actionModeHelper.getActionMode().invalidate();
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        // When the mode ends, the FAB comes back and any remaining selection is cleared. The list
        // is redrawn only if something was still selected.
        actionModeHelper.stop();
        StatusBarHelper.resetStatusBar(getActivity());
        showFloatingMenu();
        if (mAdapter.getSelectedCount() > 0) {
            mAdapter.clearSelection();
            mAdapter.notifyDataSetChanged();
        }

    }

    /**
     * The editor receives both the loaded key model and its local id, with action "edit".
     */
    private void openKeyEditor(int idOfKeyOfDataBase) {
        SshKeyDBModel sshKey = AdapterRegistry.getInstance().getSshKeyDbAdapter().getItemByLocalId(idOfKeyOfDataBase);
        Intent i = new Intent(getActivity(), SshKeyManagerChangeActivity.class);
        i.setAction("edit");
        i.putExtra("ssh_key_extra", sshKey);
        i.putExtra("idOfKeyOfDataBase", idOfKeyOfDataBase);
        startActivity(i);
    }

    public void editSelected() {
        List<Integer> selected = mAdapter.getSelectedPositions();

        // Acts only when exactly one row is selected. Identities go to the edit listener's
        // onIdDeleted, and keys go to the key editor.
        if (selected != null && selected.size() == 1) {
            IdentityKeyAdapter.IdentityKeyItem item = mItems.get(selected.get(0));
            if (item.getViewType() == 0) {
                mEditListener.onIdDeleted((int) item.identity.getId());
            } else if (item.getViewType() == 1) {
                openKeyEditor(item.key.getId());
            }
        }
    }

    public void deleteSelected() {
        List<Integer> selected = mAdapter.getSelectedPositions();
        if (selected.isEmpty()) {
            return;
        }
        // Sets the adapter's animation duration to 0 before the rows are removed and the list is
        // rebuilt.
        mAdapter.setAnimationDuration(0);

        // Both arrays run parallel to the selection, with -1 in each slot not of that array's
        // type. Key slots hold the list position, not the key id, because deselectItems looks rows
        // up in mItems. For example, a selection [1, 4] where row 1 is identity 7 and row 4 is a
        // key gives identities [7, -1] and keys [-1, 4].
        long[] selectedKeyIds = new long[selected.size()];
        long[] selectedIdentityIds = new long[selected.size()];

        for (int i = 0; i < selected.size(); i++) {
            selectedIdentityIds[i] = -1;
            selectedKeyIds[i] = -1;

            int position = selected.get(i);
            if (mItems.get(position).getViewType() == 0) {
                selectedIdentityIds[i] = mItems.get(position).identity.getId();
            } else if (mItems.get(position).getViewType() == 1) {
                long id = position;
                selectedKeyIds[i] = id;
            }
        }

        // Keys are deleted while mItems still matches the stored positions. reloadData rebuilds
        // mItems at the end, after which those positions would no longer match.
        deselectItems(selectedKeyIds);

        // Identity ids go to the edit listener, including the -1 slots left by key rows.
        mEditListener.onIdsDeleted(selectedIdentityIds);

        // Analytics counts are read from the database after the deletion.
        AnalyticsTracker.getInstance().setIntProperty("Identities", AdapterRegistry.getInstance().getIdentityDbAdapter().getItemsForBaseAdapter().size());
        AnalyticsTracker.getInstance().setIntProperty("Keys", AdapterRegistry.getInstance().getSshKeyDbAdapter().getStorageKeysItemListView().size());
        reloadData();
    }

    /**
     * Without a deleter set, keys are not deleted at all. Each key row is deleted with false as
     * the second argument. onKeyDeleted is called once after the loop, even when no key was in the
     * selection.
     */
    private void deselectItems(long[] selectedKeyIds) {
        if (mSelectionHelper == null)
            return;

        if (selectedKeyIds != null) {
            for (long id : selectedKeyIds) {
                if (id != -1) {
                    mSelectionHelper.deleteKey(mItems.get((int) id).key, false);
                }
            }

            mSelectionHelper.getCallback().onKeyDeleted();
        }
    }

    protected void closeFloatingMenu() {
        if (mFABMenu != null && mFABMenu.isOpened()) {
            mFABMenu.toggle(false);
        }
    }

    /**
     * Reuses the activity's shared floating menu: buttons left by another screen are removed, and
     * the status bar is blacked out while the menu is open. The single floating button is hidden
     * so only the menu is offered.
     */
    protected void setupFloatingButtons() {
        mFABMenu = (FloatingActionMenu) getActivity().findViewById(R.id.floating_action_menu);
        if (mFABMenu != null) {
            mFABMenu.removeAllMenuButtons();
            mFABMenu.hideMenuButton(false);
            mFABMenu.setOnMenuToggleListener(opened -> {
                if (opened) {
                    StatusBarHelper.setStatusBarStyle(getActivity(), StatusBarHelper.StatusBarStyle.Blackout);
                } else {
                    StatusBarHelper.resetStatusBar(getActivity());
                }
            });
        }
        FloatingActionButton button = (FloatingActionButton) getActivity().findViewById(R.id.floating_action_button);
        if (button != null) {
            button.setImageResource(R.drawable.fab_add);
            button.hide(false);
            button.setEnabled(true);
        }

        // The four menu buttons are added in this order, then the menu is closed.
        addNewIdentityButton();
        addPasteKeyButton();
        addGenerateKeyButton();
        addImportKeyButton();
        closeFloatingMenu();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A file picked under code 12 is forwarded by reusing the returned intent: it is
        // retargeted at SshKeyManagerChangeActivity with action "import", keeping the picked data.
        if (resultCode == Activity.RESULT_OK && requestCode == READ_EXPORTED_KEY_REQUEST_CODE) {
            data.setClass(getActivity(), SshKeyManagerChangeActivity.class);
            data.setAction("import");
            startActivity(data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked; an empty result array counts as denied.
        boolean isPermissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

        if (isPermissionGranted && requestCode == 10) {
            KeyExporter.exportKey(getActivity(), mKeyToExport);
        }
    }

    protected void addNewIdentityButton() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        FloatingActionButton newIdentity = (FloatingActionButton) inflater.inflate(R.layout.identities_new_identity_menu_button, mFABMenu, false);
        bindFabAction(newIdentity, this::openNewIdentityFragment);
    }

    /**
     * Replaces content_frame with a new identity editor and adds it to the back stack so Back
     * returns to the list. The commit id is returned, but as an OnClickCallback the value is
     * dropped.
     */
    private int openNewIdentityFragment() {
        return getFragmentManager().beginTransaction()
                .replace(R.id.content_frame, new IdentityEditorFragment())
                .addToBackStack(null)
                .commit();
    }

    protected void addPasteKeyButton() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        FloatingActionButton pasteKey = (FloatingActionButton) inflater.inflate(R.layout.identities_paste_key_menu_button, mFABMenu, false);
        bindFabAction(pasteKey, () -> {
            Intent intentAdd = new Intent(getActivity(), SshKeyManagerChangeActivity.class);
            intentAdd.setAction("new");
            // Opens the key editor in "new" mode for a pasted key.
            startActivityForResult(intentAdd, 1105);
        });
    }

    protected void addGenerateKeyButton() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        FloatingActionButton generateKey = (FloatingActionButton) inflater.inflate(R.layout.identities_generate_key_menu_button, mFABMenu, false);

        bindFabAction(generateKey, () -> startActivity(new Intent(getActivity(), SshKeyGenActivity.class)));
    }

    protected void addImportKeyButton() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final FloatingActionButton importKey = (FloatingActionButton) inflater.inflate(R.layout.identities_import_key_menu_button, mFABMenu, false);

        // The import button first shows the import choice. The listener then picks key files when
        // storage permission is held, or requests it under code 12.
        bindFabAction(importKey, () -> {
            final KeyImportHelper importHelper = new KeyImportHelper(getActivity(), this);
            importHelper.setListener(() -> {
                if (PermissionUtils.hasStoragePermission(getActivity())) {
                    KeyImportHelper.searchAndPickKeys(IdentitiesFragment.this);
                } else {
                    PermissionUtils.requestStoragePermission(IdentitiesFragment.this, READ_EXPORTED_KEY_REQUEST_CODE);
                }
            });
            importHelper.showImportChoice();
        });
    }

    /**
     * Every menu button runs its action and then closes the floating menu. A button is added only
     * when the menu exists.
     */
    private void bindFabAction(FloatingActionButton button, OnClickCallback clickRunnable) {
        button.setOnClickListener(view -> {
            clickRunnable.onClick();
            if (mFABMenu != null) mFABMenu.close(true);
        });
        if (mFABMenu != null) mFABMenu.addMenuButton(button);
    }

    /**
     * Order matters: both lists are loaded, filtered with the current query and redrawn. The
     * options menu is then invalidated so onPrepareOptionsMenu sees the new row count.
     */
    public void reloadData() {
        loadIdentities();
        loadKeys();
        filterItems(mSearchQuery);

        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }

        // Guarded because reloadData can run from bus events or the sort popup when no activity is
        // attached.
        if (getActivity() != null && !mSearchExpanded)
            getActivity().invalidateOptionsMenu();
    }

    private void filterItems(String query) {
        // Uses the default locale; titles, usernames and labels are lowercased the same way before
        // matching.
        String lowerQuery = query.toLowerCase(Locale.getDefault());
        List<Identity> idList = filterIdentities(lowerQuery);
        List<SshKeyInfo> keyList = filterKeys(lowerQuery);
        buildItems(idList, keyList);
        mEmptyViewHelper.update(mItems.size() == 0, query);
    }

    protected List<SshKeyInfo> filterKeys(String query) {
        List<SshKeyInfo> filteredKeys = new ArrayList<>(mKeys.size());

        // An empty query keeps every key.
        if (query.isEmpty()) {
            filteredKeys.addAll(mKeys);
        } else {
            // The query is split on whitespace, and a key matches if its label contains any one
            // word. The contains check stops a key matching two words from being added twice. For
            // example, "prod db" keeps both "Prod server" and "db backup". A query with leading
            // spaces yields an empty first word, which matches every non-null label.
            String[] subQueries = query.split("\\s+");
            for (String subQuery : subQueries) {
                for (SshKeyInfo key : mKeys) {
                    String title = key.getLabel();
                    if (title != null && title.toLowerCase(Locale.getDefault()).contains(subQuery)
                            && !filteredKeys.contains(key)) {
                        filteredKeys.add(key);
                    }
                }
            }
        }

        return filteredKeys;
    }


    protected List<Identity> filterIdentities(String query) {
        List<Identity> filteredIdentities = new ArrayList<>(mIdentities.size());

        if (query.isEmpty()) {
            filteredIdentities.addAll(mIdentities);
        } else {
            String[] subQueries = query.split("\\s+");
            for (String subQuery : subQueries) {
                for (Identity identity : mIdentities) {
                    String title = identity.getTitle();
                    String username = identity.getUsername();
                    // An identity matches when any query word occurs in its title or its username;
                    // a null field never matches.
                    boolean titleContains = title != null && title.toLowerCase(Locale.getDefault()).contains(subQuery);
                    boolean usernameContains = username != null && username.toLowerCase(Locale.getDefault()).contains(subQuery);

                    if ((titleContains || usernameContains) && !filteredIdentities.contains(identity)) {
                        filteredIdentities.add(identity);
                    }
                }
            }
        }

        return filteredIdentities;
    }

    protected void loadKeys() {
        // Cleared and refilled rather than replaced, so the list instance stays the same.
        mKeys.clear();
        mKeys.addAll(AdapterRegistry.getInstance().getSshKeyDbAdapter().getStorageKeysItemListView());
    }

    protected void loadIdentities() {
        mIdentities.clear();
        mIdentities.addAll(AdapterRegistry.getInstance().getIdentityDbAdapter().getItemsForBaseAdapter());
    }

    private SortType getSortType() {
        // Reads the saved sort name, falling back to SortPopup's default, and maps it to the enum
        // constant of that name.
        String stringValue = AdapterRegistry.getInstance().getSharedPreferences().getString("identity_sort_type", SortPopup.DEFAULT_SORT_TYPE.name());
        return SortType.valueOf(stringValue);
    }

    public void buildItems(List<Identity> idList, List<SshKeyInfo> keyList) {
        mItems.clear();
        // Sorts the filtered lists in place. ByName compares titles and labels ignoring case.
        // ByDate orders by id, highest first. Any other sort type keeps the filtered order.
        switch (getSortType()) {
            case ByName: {
                Collections.sort(idList, (id1, id2) -> {
                    if (id1 != null && id2 != null) {
                        return id1.getTitle().compareToIgnoreCase(id2.getTitle());
                    } else {
                        return 0;
                    }
                });
                Collections.sort(keyList, (k1, k2) -> {
                    if (k1 != null && k2 != null) {
                        return k1.getLabel().compareToIgnoreCase(k2.getLabel());
                    } else {
                        return 0;
                    }
                });
            }
            break;
            case ByDate: {
                Collections.sort(idList, (id1, id2) -> {
                    if (id1 != null && id2 != null) {
                        // The arguments are reversed to sort descending: ids 3 and 8 give 8 before
                        // 3.
                        return (Long.valueOf(id2.getId())).compareTo(id1.getId());
                    } else {
                        return 0;
                    }
                });
                Collections.sort(keyList, (k1, k2) -> {
                    if (k1 != null && k2 != null) {
                        return (Integer.valueOf(k2.getId())).compareTo(k1.getId());
                    } else {
                        return 0;
                    }
                });
            }
            break;
        }

        // Identities always come before keys, whatever the sort type.
        addGroupedItems(idList, keyList);
    }

    protected void addGroupedItems(List<Identity> idList, List<SshKeyInfo> keyList) {
        addIdentityItems(idList);
        addKeyItems(keyList);
    }

    /**
     * The header is added just before the first identity, so an empty group gets no header. For
     * example, no identities and two keys give [keys header, key, key].
     */
    protected void addIdentityItems(List<Identity> idList) {
        IdentityKeyAdapter.IdentityKeyItem identityHeader = createIdentityHeader();
        for (Identity id : idList) {
            if (identityHeader != null) {
                mItems.add(identityHeader);
                identityHeader = null;
            }
            mItems.add(new IdentityKeyAdapter.IdentityKeyItem(id));
        }
    }

    /**
     * Same lazy header rule as addIdentityItems, for the keys group.
     */
    protected void addKeyItems(List<SshKeyInfo> keyList) {
        IdentityKeyAdapter.IdentityKeyItem keyHeader = createKeyHeader();
        for (SshKeyInfo key : keyList) {
            if (keyHeader != null) {
                mItems.add(keyHeader);
                keyHeader = null;
            }
            mItems.add(new IdentityKeyAdapter.IdentityKeyItem(key));
        }
    }

    /**
     * Header rows carry only the title string read in bindViews.
     */
    protected IdentityKeyAdapter.IdentityKeyItem createIdentityHeader() {
        return new IdentityKeyAdapter.IdentityKeyItem(mIdentityHeaderTitle);
    }

    protected IdentityKeyAdapter.IdentityKeyItem createKeyHeader() {
        return new IdentityKeyAdapter.IdentityKeyItem(mKeysHeaderTitle);
    }

    @Override
    public int getTitleResId() {
        return R.string.ssh_identities;
    }

    protected int getEmptyHintRes() {
        return R.string.empty_hint_ssh_keychain;
    }

    public int getMenuRes() {
        return R.menu.identities_menu;
    }

    /**
     * Passed to SortPopup in onCreate; getSortType reads the same literal key.
     */
    protected String getSortPreferenceKey() {
        return "identity_sort_type";
    }

    protected int getEmptyLayoutRes() {
        return R.layout.keychain_empty_layout;
    }

    /**
     * Action run by a floating menu button before bindFabAction closes the menu.
     */
    public interface OnClickCallback {
        void onClick();
    }
}

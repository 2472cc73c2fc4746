/*
 * Lists the shortcut key groups stored by the shortcuts database adapter and lets the user add,
 * reorder, delete with undo, and restore the defaults. The fragment keeps its own groups list and
 * pushes copies into ShortcutGroupAdapter. reloadGroups rebuilds that list from the database and
 * sets the empty-state text, and it is run on resume, on each save result from the create view
 * model, after a cancelled dialog result, after undo and after a reset. A drag starts at a row's
 * anchor, goes through createDragListener to ItemTouchHelper, and then GroupTouchCallback has the
 * adapter reorder and GroupOrderSaver write the result. A delete removes the row and its database
 * record at once, and a shared snackbar gathers deletes onto one undo stack.
 */
package com.server.auditor.ssh.client.fragments.shortcuts;

import android.app.Activity;
import android.arch.lifecycle.ViewModelProviders;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.database.adapters.ShortcutsTrainDBAdapter;
import com.server.auditor.ssh.client.database.models.ShortcutsTrainDBModel;
import com.server.auditor.ssh.client.fragments.BooleanFlag;
import com.server.auditor.ssh.client.fragments.layout.BaseFragmentWithBg;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyGroup;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.keys.NavigationKeys;
import com.server.auditor.ssh.client.utils.EventBusProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class ShortcutsFragment extends BaseFragmentWithBg {

    private RecyclerView recyclerView;
    private ShortcutGroupAdapter groupAdapter;
    /**
     * The list that reloadGroups, deleteGroup and undo change; the adapter holds a separate list
     * that is refreshed through setGroups.
     */
    private List<KeyGroup> groups = new ArrayList<>();
    private ShortcutsTrainDBAdapter dbAdapter;
    private TextView emptyText;
    private ItemTouchHelper itemTouchHelper;
    /**
     * The snackbar and its undo listener outlive a single delete, so several deletes made while
     * the snackbar is visible share one undo stack.
     */
    private Snackbar snackbar;
    private UndoDeleteListener undoListener;

    @Override
    protected void initFabs() {
        super.initFabs();
        FloatingActionButton fab = getFab();
        if (fab != null) {
            fab.setImageResource(R.drawable.fab_add);
            fab.setEnabled(true);
            fab.show(false);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showGroupDialog(null);
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1234 is the same request code showGroupDialog passes to CreateShortcutsDialog; only a
        // cancelled result reloads here, and saves are picked up by the save-result observer set
        // in onCreateView.
        if (requestCode == 1234 && resultCode == Activity.RESULT_CANCELED) {
            refreshList();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (recyclerView != null && groupAdapter != null) {
            // A new layout manager makes the list lay out again under the new configuration.
            recyclerView.setLayoutManager(createLayoutManager());
            groupAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBusProvider.getEventBus().post(new NavigationKeys());
        groupAdapter = new ShortcutGroupAdapter(createDragListener(), createDeleteListener());
        // groups is still empty at this point; the stored data first arrives when onResume calls
        // reloadGroups.
        groupAdapter.setGroups(groups);
        dbAdapter = AdapterRegistry.getInstance().getShortcutsTrainDbAdapter();
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.shortcuts_option_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        super.onCreateView(inflater, parent, savedInstanceState);
        View root = inflater.inflate(R.layout.shortcuts_fragment, parent, false);
        root = wrapWithLayoutAndMargin(root, R.layout.base_fragment_with_bg, R.dimen.layout_util_no_top_margin);
        // The cast requires the host activity to be an AppCompatActivity.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.shortcuts_title);
        }

        bindPromoImage(root);

        recyclerView = (RecyclerView) root.findViewById(R.id.shortcuts_recycler);
        recyclerView.setAdapter(groupAdapter);
        recyclerView.setLayoutManager(createLayoutManager());

        emptyText = (TextView) root.findViewById(R.id.empty_text);
        emptyText.setVisibility(View.GONE);

        // The adapter serves as the move predicate, so drags reorder the adapter's list directly,
        // and GroupOrderSaver then reads that same list.
        GroupTouchCallback touchCallback = new GroupTouchCallback(groupAdapter, new GroupOrderSaver());
        itemTouchHelper = new ItemTouchHelper(touchCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // Scoped to the activity rather than this fragment, so every request for
        // CreateShortcutsViewModel within the same activity gets this instance and its save
        // result.
        CreateShortcutsViewModel viewModel = ViewModelProviders.of(getActivity()).get(CreateShortcutsViewModel.class);
        viewModel.getSaveResult().observe(this, value -> {
            reloadGroups();
            groupAdapter.notifyDataSetChanged();
        });

        // Posted as a pair with the true flag in onDestroyView, so the false value covers the time
        // this view exists.
        EventBusProvider.getEventBus().post(new BooleanFlag(false));
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBusProvider.getEventBus().post(new BooleanFlag(true));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.restore_default) {
            new AlertDialog.Builder(getActivity(), R.style.AlertDialog)
                    .setTitle(getString(R.string.shortcuts_restore_default_title))
                    .setMessage(getString(R.string.shortcuts_restore_default_message))
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(getString(R.string.shortcuts_restore_button), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            resetGroups();
                        }
                    })
                    .create()
                    .show();
            // Only restore_default is handled here; returning false for any other item leaves it
            // to other handlers.
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        reloadGroups();
        groupAdapter.notifyDataSetChanged();
    }

    private void deleteGroup(int position) {
        // Read from the adapter's list before removal, because the snackbar record needs the group
        // object.
        KeyGroup group = (KeyGroup) groupAdapter.getItem(position);
        groups.remove(position);
        groupAdapter.setGroups(groups);
        groupAdapter.notifyDataSetChanged();
        // The database row is removed at once rather than when the snackbar closes; undo inserts a
        // new row instead of restoring this one.
        if (group.getId() > 0) {
            dbAdapter.removeItemByLocalId(group.getId());
        }

        // A new snackbar and undo stack start only when no snackbar is showing. While one is
        // visible, the delete joins the existing stack and the text shows the running count: with
        // one earlier delete, undoCount()+1 is 2, so the text reads "2 " followed by the
        // groups-deleted string.
        if (snackbar == null || !snackbar.isShown()) {
            undoListener = new UndoDeleteListener();
            snackbar = Snackbar.make(recyclerView, R.string.shortcuts_group_deleted_snackbar, Snackbar.LENGTH_LONG)
                    .setAction(R.string.undo, undoListener)
                    .setActionTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.accent));
        } else if (snackbar.isShown()) {
            snackbar.setText(new StringBuilder().append(undoListener.undoCount() + 1).append(" ").append(getString(R.string.shortcut_groups_deleted)));
        }
        // The stored index is the row's place in the list at this moment, after any earlier
        // deletes in the same batch.
        undoListener.pushDeleted(new DeletedGroupRecord(position, (KeyGroup) group));
        snackbar.show();
    }

    private void showGroupDialog(KeyGroup keyGroup) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        CreateShortcutsDialog dialog = CreateShortcutsDialog.newInstance(keyGroup, this, 1234);
        // Tablets get a floating dialog; phones add the same fragment over drawer_layout and put
        // it on the back stack, so Back removes it.
        if (getResources().getBoolean(R.bool.isTablet)) {
            dialog.show(fragmentManager, "default");
        } else {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction
                    .add(R.id.drawer_layout, dialog)
                    .addToBackStack((String) null)
                    .commit();
        }

    }

    @NonNull
    private OnPositionSelectedListener createDeleteListener() {
        return new OnPositionSelectedListener() {
            @Override
            public void onPositionSelected(int position) {
                deleteGroup(position);
            }
        };
    }

    private void bindPromoImage(View base) {
        SimpleDraweeView imageView = (SimpleDraweeView) base.findViewById(R.id.shortcut_promo_image_view);
        if (AppSettings.getInstance().isPremium()) {
            imageView.setActualImageResource(R.drawable.premium_keyboard_preview);
        } else {
            imageView.setActualImageResource(R.drawable.free_keyboard_preview);
        }
    }

    @NonNull
    private ViewHolderCallback createDragListener() {
        return new ViewHolderCallback() {
            @Override
            public void onViewHolderAction(RecyclerView.ViewHolder viewHolder) {
                // The FAB stays hidden for the drag; persistPosition shows it again once clearView
                // hands over the dropped row.
                hideFab();
                itemTouchHelper.startDrag(viewHolder);
            }
        };
    }

    private RecyclerView.LayoutManager createLayoutManager() {
        return new LinearLayoutManager(getActivity());
    }

    private void reloadGroups() {
        // The list is rebuilt from scratch each time, so an in-memory change is kept only if it
        // was written to the database.
        List<ShortcutsTrainDBModel> dbList = dbAdapter.getItemList(null);
        groups.clear();

        for (int i = 0; i < dbList.size(); i++) {
            ShortcutsTrainDBModel dbModel = dbList.get(i);
            KeyGroup keyGroup = new KeyGroup(dbModel);
            groups.add(keyGroup);
        }
        groupAdapter.setGroups(groups);
        // emptyText is assigned in onCreateView, so this method needs the view to exist, as it
        // does in onResume and in the later callbacks.
        if (groups.size() == 0) {
            emptyText.setVisibility(View.VISIBLE);
        } else {
            emptyText.setVisibility(View.GONE);
        }
    }

    private void hideFab() {
        FloatingActionButton fab = getFab();
        if (fab != null) {
            fab.hide(true);
        }
    }

    private void showFab() {
        FloatingActionButton fab = getFab();
        if (fab != null) {
            fab.show(true);
        }
    }

    private void refreshList() {
        reloadGroups();
        groupAdapter.notifyDataSetChanged();
        // Scrolls to the top so that newly loaded groups are in view.
        recyclerView.smoothScrollToPosition(0);
    }

    public void resetGroups() {
        // The adapter is emptied before the database is reseeded, so it holds no old groups during
        // the reset.
        groupAdapter.setGroups(new ArrayList<KeyGroup>());
        groupAdapter.notifyDataSetChanged();

        ShortcutsTrainHelper.seedDefaultShortcuts(false);
        reloadGroups();
        groupAdapter.notifyDataSetChanged();
        recyclerView.smoothScrollToPosition(0);
    }

    /**
     * Persists drag results. Normally only the dropped group is written, with the position test()
     * gave it. If two neighbouring groups in the adapter's list share a position, every group is
     * renumbered and rewritten, and the repair is reported to Crashlytics as a non-fatal, together
     * with the group count and the time taken.
     */
    class GroupOrderSaver {
        private void saveOrder() {
            List<KeyGroup> groups = groupAdapter.getGroups();

            long startTime = System.currentTimeMillis();

            for (int i = 0; i < groups.size(); i++) {
                KeyGroup group = groups.get(i);
                // i * 100 restores the 100 spacing that test() splits; three groups, for example,
                // become 0, 100 and 200.
                group.setPosition(i * 100);
                ShortcutsTrainDBModel model = new ShortcutsTrainDBModel(group);
                dbAdapter.editByLocalId(group.getId(), model.toContentValues());
            }

            long totalTime = System.currentTimeMillis() - startTime;

            Crashlytics.setInt("Count_of_groups", groups.size());
            Crashlytics.setLong("Repair_time", totalTime);
            Crashlytics.logException(new RuntimeException("Non fatal, shortcuts groups sorting collision was repaired"));
        }

        private boolean hasDuplicateOrder() {
            double last = Double.MIN_VALUE;
            List<KeyGroup> groups = groupAdapter.getGroups();
            for (KeyGroup group : groups) {
                // Only neighbouring entries are compared, so a duplicate is found when equal
                // positions sit next to each other in the adapter's order.
                if (last != group.getPosition()) {
                    last = group.getPosition();
                } else {
                    return true;
                }
            }
            return false;
        }

        void persistPosition(int position) {
            if (!hasDuplicateOrder()) {
                // position is the final adapter position of the dropped row, as passed from
                // clearView.
                KeyGroup group = groupAdapter.getGroups().get(position);
                ShortcutsTrainDBModel model = new ShortcutsTrainDBModel(group);
                dbAdapter.editByLocalId(group.getId(), model.toContentValues());
            } else {
                saveOrder();
            }
            showFab();
        }
    }

    /**
     * Holds what undo needs to put one deleted group back at the index it had when it was deleted.
     */
    class DeletedGroupRecord {

        int position;
        KeyGroup group;

        DeletedGroupRecord(int position, KeyGroup group) {
            this.position = position;
            this.group = group;
        }
    }

    /**
     * Gathers the groups deleted while one snackbar is showing; its action restores all of them in
     * a single tap.
     */
    class UndoDeleteListener implements View.OnClickListener {
        private Stack<DeletedGroupRecord> undoStack = new Stack<>();

        int undoCount() {
            return undoStack.size();
        }

        void pushDeleted(DeletedGroupRecord record) {
            undoStack.push(record);
        }

        @Override
        public void onClick(View v) {
            // Records pop newest first, so each group goes back into the list as it stood just
            // before its own delete, which makes each saved index valid again.
            while (!undoStack.empty()) {
                DeletedGroupRecord record = undoStack.pop();
                KeyGroup group = record.group;
                int position = record.position;
                // The original database row was already deleted, so the id is cleared and the
                // group is stored again through dbAdapter.add as a new row.
                group.setId(0);
                // The position is chosen like test() does: at the head, 100 below the first group
                // (or 100 if the list is empty); at the tail, 100 above the last; otherwise the
                // midpoint of the two neighbours, so neighbours at 100 and 200 give 150.
                if (position == 0) {
                    if (groups.size() > 0) {
                        group.setPosition(groups.get(0).getPosition() - 100);
                    } else {
                        group.setPosition(100);
                    }
                } else if (position == groups.size()) {
                    group.setPosition(groups.get(groups.size() - 1).getPosition() + 100);
                } else {
                    double nextHead = groups.get(position).getPosition();
                    double currentHead = groups.get(position - 1).getPosition();
                    group.setPosition((nextHead - currentHead) / 2 + currentHead);
                }

                groups.add(position, group);
                ShortcutsTrainDBModel model = new ShortcutsTrainDBModel(group);
                dbAdapter.add(model);
                groupAdapter.notifyDataSetChanged();
            }
            // Replaces the in-memory groups with what the database now holds, including the
            // re-added rows, and pushes them to the adapter.
            reloadGroups();
            recyclerView.smoothScrollToPosition(0);
        }
    }
}

/*
 * Reuses the snippet list as a picker that reports the tapped row through a pick listener. Long
 * presses and action-mode callbacks are disabled, so nothing can be selected, edited or deleted.
 * setItemSelectListener must be called before the user taps an item, because onClick uses the
 * listener without a null check.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.dialogs.ListPickerFragment;
import com.server.auditor.ssh.client.fragments.groups.ItemCheckListener;
import com.server.auditor.ssh.client.models.SnippetItem;

public class SnippetPickerFragment extends SnippetListFragment {

    private ListPickerFragment.PickListener<SnippetItem> itemSelectListener;

    public void setItemSelectListener(ListPickerFragment.PickListener<SnippetItem> itemSelectListener) {
        this.itemSelectListener = itemSelectListener;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = super.onCreateView(inflater,
                container, savedInstanceState);

        // Adds picker-specific padding to the recycler view after the parent has created it.
        int padding_side = (int) getResources().getDimension(R.dimen.recycler_padding_right_left);
        int padding_bottom = (int) getResources().getDimension(R.dimen.recycler_padding_bottom);
        int padding_top = (int) getResources().getDimension(R.dimen.recycler_padding_top);

        recyclerView.setPadding(padding_side, padding_top, padding_side, padding_bottom);

        return v;
    }

    /**
     * Returning false means a long press never enters selection mode.
     */
    @Override
    public boolean onItemLongClick(int position, ItemCheckListener listener) {
        return false;
    }

    @Override
    public int getTitleResId() {
        return R.string.select_snippet;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    /**
     * A tap always goes to the pick listener with the snippetItem of the tapped filtered row,
     * instead of running or opening it.
     */
    @Override
    public void onClick(int position, ItemCheckListener listener) {
        itemSelectListener.onItemPicked(getSnippetItem(position));
    }

    /**
     * Refuses to create an action mode, so no contextual menu can appear even if a mode is
     * requested.
     */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return false;
    }
}

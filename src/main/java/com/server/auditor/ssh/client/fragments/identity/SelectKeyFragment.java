/*
 * Narrows the identities list screen to a key picker. It overrides action mode, long clicks, both
 * section headers, identity loading and the new-identity button with no-op, null or false results.
 * It also swaps in key-specific strings for the title, the empty hint and the empty-state title.
 * Plain clicks still go through the parent's handling.
 */
package com.server.auditor.ssh.client.fragments.identity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.groups.ItemCheckListener;

public class SelectKeyFragment extends IdentitiesFragment {

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {

        // Returning false here, as in onPrepareActionMode and onActionItemClicked, means no
        // contextual action mode runs on this screen.
        return false;
    }

    @Override
    protected IdentityKeyAdapter.IdentityKeyItem createKeyHeader() {
        // No header item is created here, and the same holds for createIdentityHeader.
        return null;
    }

    @Override
    protected void loadIdentities() {
        return;
    }

    @Override
    protected IdentityKeyAdapter.IdentityKeyItem createIdentityHeader() {
        return null;
    }

    @Override
    protected void addNewIdentityButton() {
        return;
    }

    @Override
    protected int getEmptyHintRes() {
        return R.string.empty_hint_ssh_keys;
    }


    @Override
    public int getTitleResId() {
        return R.string.select_key;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        // fit the recycler view for select key fragment
        int sidePadding = (int) getResources().getDimension(R.dimen.recycler_padding_right_left);
        int bottomPadding = (int) getResources().getDimension(R.dimen.recycler_padding_bottom);
        int topPadding = (int) getResources().getDimension(R.dimen.recycler_padding_top);

        mRecyclerView.setPadding(sidePadding, topPadding, sidePadding, bottomPadding);

        return root;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
    }

    @Override
    public boolean onItemLongClick(int position, ItemCheckListener item) {
        // Returning false reports the long press as not handled by this screen.
        return false;
    }

    @Override
    public void onClick(int position, ItemCheckListener item) {
        super.onClick(position, item);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView title = (TextView) view.findViewById(R.id.empty_title);
        // The empty-state title view may be missing from the layout, so its text is only changed
        // when the view is found.
        if (title != null) {
            title.setText(R.string.key_select_empty_title);
        }
    }
}

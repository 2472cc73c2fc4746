/*
 * Turns the identities list into a picker with a single floating add button. Long-press, action
 * modes, key loading, headers and the extra floating buttons are disabled. The add button is taken
 * from the activity and opens a blank IdentityEditorFragment in the content frame with a
 * back-stack entry, so Back returns to this list. Taps are handled by the base class unchanged.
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

import com.github.clans.fab.FloatingActionButton;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.groups.ItemCheckListener;

public class IdentitySelectionFragment extends IdentitiesFragment {
    private FloatingActionButton addButton;

    @Override
    public boolean onItemLongClick(int position, ItemCheckListener checkListener) {
        return false;
    }

    /**
     * Left empty, so this picker skips the base key loading.
     */
    @Override
    protected void loadKeys() {

    }

    @Override
    protected void setupFloatingButtons() {
        // The base setup runs first, then the add button is wired; hideFloatingMenu and
        // showFloatingMenu need it assigned.
        super.setupFloatingButtons();
        createActionExpandListener();
    }

    @Override
    protected void hideFloatingMenu() {
        addButton.hide(true);
    }

    @Override
    protected void showFloatingMenu() {
        addButton.show(true);
    }

    @Override
    protected int getEmptyHintRes() {
        return R.string.empty_hint_ssh_identities;
    }

    @Override
    protected IdentityKeyAdapter.IdentityKeyItem createIdentityHeader() {
        return null;
    }

    @Override
    protected void addNewIdentityButton() {

    }

    @Override
    protected void addPasteKeyButton() {

    }

    @Override
    protected void addImportKeyButton() {

    }

    @Override
    protected void addGenerateKeyButton() {

    }

    @Override
    protected void closeFloatingMenu() {

    }

    @Override
    protected IdentityKeyAdapter.IdentityKeyItem createKeyHeader() {
        return null;
    }

    protected void createActionExpandListener() {
        // The button lives in the activity layout, so it is looked up there rather than in this
        // fragment's view.
        addButton = (FloatingActionButton) getActivity().findViewById(R.id.floating_action_button);
        addButton.setOnClickListener(view ->
                getFragmentManager().beginTransaction()
                        .replace(R.id.content_frame, new IdentityEditorFragment())
                        .addToBackStack((String) null)
                        .commit());
        // Shown without animation during setup; hide and show use the animated form.
        addButton.show(false);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return false;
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
    public void onClick(int position, ItemCheckListener checkListener) {
        super.onClick(position, checkListener);
    }

    @Override
    public int getTitleResId() {
        return R.string.select_identity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // The dimension values are cast down to whole pixels before being applied as recycler
        // padding, with left and right equal.
        int paddingLeftRight = (int) getResources().getDimension(R.dimen.recycler_padding_right_left);
        int paddingBottom = (int) getResources().getDimension(R.dimen.recycler_padding_bottom);
        int paddingTop = (int) getResources().getDimension(R.dimen.recycler_padding_top);
        mRecyclerView.setPadding(paddingLeftRight, paddingTop, paddingLeftRight, paddingBottom);

        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView emptyTitle = (TextView) view.findViewById(R.id.empty_title);
        // The empty title is replaced only if the inflated layout has one.
        if (emptyTitle != null) {
            emptyTitle.setText(R.string.identity_select_empty_title);
        }
    }
}

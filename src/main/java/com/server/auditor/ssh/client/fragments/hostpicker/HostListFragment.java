/*
 * Shows hosts and groups from BaseGroupsFragment so the user can pick one host, with long-press,
 * action modes and the empty-state hook turned off. Tapping a group row opens that group. Tapping
 * a host row clears the remembered group and passes the host to the single listener. That listener
 * comes from newInstance or setListener and must be set before any host is tapped or
 * onHostSelected is called.
 */
package com.server.auditor.ssh.client.fragments.hostpicker;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.groups.BaseGroupsFragment;
import com.server.auditor.ssh.client.fragments.groups.HostListAdapter;
import com.server.auditor.ssh.client.fragments.groups.ItemCheckListener;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.HostBucketWrapper;

public class HostListFragment extends BaseGroupsFragment {
    private HostSelectionListener listener;

    public interface HostSelectionListener {
        void onHostSelected(Host host);
    }

    public interface BucketSelectionListener {
        void onBucketSelected(HostBucketWrapper key);
    }

    /**
     * The listener is kept on the instance rather than in the arguments, so it is not part of the
     * fragment's saved state.
     */
    public static HostListFragment newInstance(HostSelectionListener listener) {
        HostListFragment fragment = new HostListFragment();
        fragment.listener = listener;
        return fragment;
    }

    /**
     * Lets owners such as HostPicker push a host through the same listener path as a tap.
     */
    public void onHostSelected(Host host) {
        listener.onHostSelected(host);
    }

    @Override
    public void onEmptyStateShown() {

    }

    @Override
    public boolean onItemLongClick(int position, ItemCheckListener checkListener) {
        return false;
    }

    public void setListener(HostSelectionListener listener) {
        this.listener = listener;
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
    public int getTitleResId() {
        return R.string.choose_host;
    }

    @Override
    public void resetSelection() {
        super.resetSelection();
        // After the base reset, the selection helper, when present, is disabled so rows cannot
        // enter multi-select.
        if (getSelectionHelper() != null) {
            getSelectionHelper().setEnabled(false);
        }
    }

    @Override
    public void onClick(int position, ItemCheckListener checkListener) {
        HostListAdapter.ListItem item = listItems.get(position);
        // Item type 1 is a group row, 0 is a host row.
        if (item.getItemType() == 1) {
            // A group row with no group object opens the root, the same null id the pickers pass
            // when they are constructed.
            Long id = item.group != null ? item.group.getIdInDatabase() : null;
            openGroup(id);
        } else if (item.getItemType() == 0) {
            selectedGroupId = null;
            listener.onHostSelected(item.host);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }
}

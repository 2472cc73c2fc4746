/*
 * Toggles a host list in and out of a fragment container and reports the picked host to a listener
 * the caller supplies. The constructor sets up one HostListFragment in port forwarding mode at the
 * root group. inflateInto makes the container a click target that either pushes the list onto the
 * back stack or pops it. When the list reports a selection, the list is popped first and only then
 * is the listener told, so the caller sees the container restored.
 */
package com.server.auditor.ssh.client.fragments.hostpicker;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.groups.BaseGroupsFragment;
import com.server.auditor.ssh.client.models.Host;

import java.util.List;

public final class ChainingHostPicker {
    private Context context;
    private FragmentManager fragmentManager;
    private int containerId;
    private HostListFragment.HostSelectionListener selectionListener;
    /**
     * The same fragment instance is reused for every show, so hosts passed to setHosts carry over
     * between openings.
     */
    private HostListFragment hostList = new HostListFragment();

    public ChainingHostPicker(Context context, FragmentManager fragmentManager, int containerId,
                              HostListFragment.HostSelectionListener listener) {
        this.context = context;
        this.fragmentManager = fragmentManager;
        this.containerId = containerId;
        this.selectionListener = listener;
        hostList.setListMode(BaseGroupsFragment.HostPickerMode.PortForwarding);
        hostList.openGroup((Long)null);
        hostList.setListener(newHost -> {
            hideHostList();
            selectionListener.onHostSelected(newHost);
        });
    }

    private boolean isHostListShown() {
        // The list counts as shown only when it is the fragment currently in the container, not
        // merely somewhere on the back stack.
        Fragment currentFragment = fragmentManager.findFragmentById(containerId);
        return currentFragment instanceof HostListFragment;
    }

    private void showHostList() {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(containerId, hostList).addToBackStack((String) null);
        transaction.commit();
    }

    // Pops the host list off the back stack if it is the fragment currently shown.
    private boolean hideHostList() {
        boolean wasThereAnythingOnBackStack = isHostListShown();
        if (wasThereAnythingOnBackStack) {
            fragmentManager.popBackStack();
            return true;
        }
        return false;
    }

    public void inflateInto(ViewGroup container) {
        LayoutInflater.from(context)
                .inflate(R.layout.chaining_host_picker, container);
        container.setOnClickListener(view -> {
            if (isHostListShown()) {
                hideHostList();
            } else {
                showHostList();
            }
        });
    }

    public void setHosts(List<Host> hosts) {
        hostList.setHosts(hosts);
    }
}

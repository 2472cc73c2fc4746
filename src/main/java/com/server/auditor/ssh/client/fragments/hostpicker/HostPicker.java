/*
 * Shows the chosen host as an icon and label inside a container. On tap it replaces the container
 * with a picker: a tabbed hosts/S3 picker in SFTP mode, otherwise a single host list. Every
 * selection, whether tapped in the list or pushed through setHost, runs the listener installed in
 * the constructor. That listener pops the list if it is shown, notifies the caller, remembers the
 * host and redraws the icon and label. inflateInto must run before setHost, setIcon or setLabel,
 * because those touch views that are only found there.
 */
package com.server.auditor.ssh.client.fragments.hostpicker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.icons.HostIconResolver;
import com.server.auditor.ssh.client.fragments.groups.BaseGroupsFragment;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.ConnectionType;

public final class HostPicker {
    private final Context context;
    private FragmentManager fragmentManager;
    private int containerId;
    private BaseGroupsFragment.HostPickerMode mode;
    private final HostListFragment.HostSelectionListener listener;
    private ImageView iconView;
    private TextView labelView;
    /**
     * Defaults to alias, then user@host, then host; setLabelProvider replaces it for later
     * redraws.
     */
    private LabelProvider<Host> labelProvider = new AliasUserHostLabel();
    private final HostListFragment hostList = new HostListFragment();
    private Host selectedHost;

    public HostPicker(Context context, FragmentManager fragmentManager, int containerId,
                      BaseGroupsFragment.HostPickerMode mode,
                      HostListFragment.HostSelectionListener listener) {
        this.context = context;
        this.fragmentManager = fragmentManager;
        this.containerId = containerId;
        this.mode = mode;
        this.listener = listener;
        hostList.setListMode(mode);
        hostList.openGroup((Long)null);
        hostList.setListener(newHost -> {
            hideHostList();
            listener.onHostSelected(newHost);
            selectedHost = newHost;
            updateHostView();
        });
    }

    private void updateHostView() {
        // With no host chosen nothing is redrawn. A host with a non-zero id gets its OS icon and a
        // fresh label. A host with id 0 only has its icon swapped, chosen by whether its
        // connection type is none, and the label keeps its earlier text.
        if (selectedHost != null) {
            if (selectedHost.getId() != 0) {
                iconView.setVisibility(View.VISIBLE);
                iconView.setImageDrawable(HostIconResolver.getIcon(selectedHost.getOsModelType())
                        .getDrawable(context));
                labelView.setText(labelProvider.getLabel(selectedHost));
            } else if (selectedHost.getType() == ConnectionType.none) {
                iconView.setImageResource(R.drawable.ic_host_active);
            } else {
                iconView.setImageResource(R.drawable.ic_new_circled_android_active);
            }
        }
    }

    private boolean isHostListShown() {
        Fragment currentFragment = fragmentManager.findFragmentById(containerId);
        return currentFragment instanceof HostListFragment;
    }

    private void showTabbedPicker() {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // A new tabbed picker is created on each tap and pushed onto the back stack, so Back
        // returns the container to its previous content.
        transaction.replace(containerId, new TabbedHostPicker()).addToBackStack((String) null);
        transaction.commit();
    }

    private void showHostList() {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(containerId, hostList).addToBackStack((String) null);
        transaction.commit();
    }

    public void setIcon(Drawable drawable) {
        iconView.setVisibility(View.VISIBLE);
        iconView.setImageDrawable(drawable);
    }

    public void inflateInto(ViewGroup container) {
        View pickerView = LayoutInflater.from(context)
                .inflate(R.layout.host_picker, container);
        iconView = (ImageView) pickerView.findViewById(R.id.hostImageView);
        labelView = (TextView) pickerView.findViewById(R.id.hostTextView);
        // The mode is read at tap time: the tabbed picker opens for SFTP and the plain host list
        // for every other mode.
        container.setOnClickListener(view -> {
            if (mode == BaseGroupsFragment.HostPickerMode.SFTP) {
                showTabbedPicker();
            } else {
                showHostList();
            }
        });
        if (mode == BaseGroupsFragment.HostPickerMode.SFTP) {
            labelView.setTextColor(Color.BLACK);
        }
    }

    public void setLabelProvider(@NonNull LabelProvider<Host> labelProvider) {
        this.labelProvider = labelProvider;
    }

    public void setHost(Host host) {
        // Goes through the list fragment's listener, so the caller's listener also fires and the
        // list is popped if it is shown.
        hostList.onHostSelected(host);
    }

    public void setLabel(String label) {
        labelView.setText(label);
    }

    public boolean hideHostList() {
        // Returns true only when the host list was the current fragment and a back-stack pop was
        // requested; popBackStack is asynchronous, so the list may still be present right after.
        boolean wasThereAnythingOnBackStack = isHostListShown();
        if (wasThereAnythingOnBackStack) {
            fragmentManager.popBackStack();
            return true;
        }
        return false;
    }
}

/*
 * Hosts the terminal side panel. It asks a SidePanelController for content of a given type, places
 * that content as a child fragment in its content frame, and sets the action bar title from it.
 * Selection callbacks and selectability checks are forwarded to the current content. setManager
 * must be called before the view is created and before showPanel; without a manager, showPanel
 * logs a warning and returns false. The activity's tab layout is visible while this fragment is
 * started.
 */
package com.server.auditor.ssh.client.ssh.terminal.sidepanel;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.callbacks.SelectionListener;
import com.server.auditor.ssh.client.ssh.terminal.panel.SidePanel;
import com.server.auditor.ssh.client.ssh.terminal.panel.SidePanelController;

public class SidePanelFragment extends Fragment implements SelectionListener {

    /**
     * type and content remember the last panel shown, so a repeated request for the same type can
     * be skipped.
     */
    private SidePanelController.SidePanelType type;
    private SidePanelController manager;
    private SidePanel content;

    private ActionBar actionBar;

    /**
     * Passes the remembered type. Before any panel is shown that type is null, so the manager's
     * default type is used.
     */
    public void showCurrentPanel() {
        showPanel(type);
    }

    public void setManager(@NonNull SidePanelController sidePanelManager) {
        this.manager = sidePanelManager;
    }

    @Override
    public boolean isItemSelectable(int location) {
        // Returns false until content exists.
        return content != null && content.isItemSelectable(location);
    }

    public boolean showPanel(SidePanelController.SidePanelType type) {
        if (manager == null) {
            timber.log.Timber.w("mSidePanelManager == null");
            return false;
        } else if (type == null) type = manager.getType();
        // Content is rebuilt when the type changes or no content exists, and always for Sftp.
        // Calling showPanel(Snippets) twice returns true and then false, while calling
        // showPanel(Sftp) twice returns true both times.
        if ((type != this.type || type == SidePanelController.SidePanelType.Sftp || content == null)) {
            content = manager.setType(type);
            this.type = type;
            // The content is cast to Fragment, so every SidePanel the manager returns must be a
            // Fragment. commit schedules the transaction and does not run it immediately.
            getChildFragmentManager().beginTransaction().replace(R.id.content_frame, (Fragment) content).commit();
            // Reapplies the tablet panel width after the content is swapped.
            manager.detach();
            getActivity().invalidateOptionsMenu();
            if (actionBar != null) {
                actionBar.setTitle(getString(content.getTitleResId()));
                if (getActivity().getResources().getBoolean(R.bool.isTablet)) {
                    actionBar.setDisplayHomeAsUpEnabled(false);
                }

            }
            return true;
        }
        // False means the current content was kept unchanged.
        return false;
    }

    @Override
    public void onSelectionStart() {
        if (content != null) content.onSelectionStart();
    }

    @Override
    public void onSelectionEnd() {
        if (content != null) content.onSelectionEnd();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.terminal_side_panel_layout, container, false);

        // Without a manager no drawer toggle is installed, and the panel width is never set.
        if (manager != null) manager.attachView(container, v);

        actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            // The title stays empty until showPanel supplies one from the content.
            actionBar.setTitle("");
            if (getResources().getBoolean(R.bool.isTablet)) {
                actionBar.setDisplayHomeAsUpEnabled(false);
            }
        }

        getActivity().invalidateOptionsMenu();
        return v;
    }

    /**
     * Only the superclass state is saved, so type and content start empty after the fragment is
     * recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // This is the reverse of TerminalQuickConnectFragment: the tab layout is shown while
        // started and hidden again in onStop.
        getActivity().findViewById(R.id.tabLayout).setVisibility(View.VISIBLE);
    }

    @Override
    public void onStop() {
        getActivity().findViewById(R.id.tabLayout).setVisibility(View.GONE);
        super.onStop();
    }
}

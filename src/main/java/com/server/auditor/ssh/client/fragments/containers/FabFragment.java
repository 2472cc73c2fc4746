package com.server.auditor.ssh.client.fragments.containers;

import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.server.auditor.ssh.client.R;

/**
 * Fragment shown in an activity that owns a floating action button and menu.
 * Each time it is resumed the fragment takes the buttons over: by default both are hidden,
 * subclasses that offer an action override {@link #initFabs()} and set the button up.
 */
public class FabFragment extends Fragment {

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back to this fragment resets buttons that another
        // fragment may have set up while it was away.
        initFabs();
    }

    protected void initFabs() {
        FragmentActivity activity = getActivity();
        // Before attach or after detach there is no activity and nothing to reset.
        if (activity == null) {
            return;
        }
        FloatingActionMenu fabMenu = (FloatingActionMenu) activity.findViewById(R.id.floating_action_menu);
        if (fabMenu != null) {
            fabMenu.close(false);
            fabMenu.hideMenuButton(false);
        }
        FloatingActionButton fab = getFab();
        if (fab != null) {
            // Clearing the listener keeps a tap from running an action left by the fragment that
            // set it.
            fab.setOnClickListener(null);
            fab.hide(false);
        }
    }

    /**
     * Null while detached or when the activity layout has no such button.
     */
    @Nullable
    protected FloatingActionButton getFab() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return null;
        }
        return (FloatingActionButton) activity.findViewById(R.id.floating_action_button);
    }
}

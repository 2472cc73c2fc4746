package com.server.auditor.ssh.client.fragments.history;

import android.app.Activity;
import android.support.annotation.MenuRes;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.Menu;

import com.server.auditor.ssh.client.utils.StatusBarHelper;

/**
 * Keeps the contextual action mode of a list screen: starts it, fills its menu and
 * tells whether it is running.
 */
public class ActionModeHelper {

    private ActionMode actionMode;
    private boolean enabled = true;

    public boolean isActive() {
        return actionMode != null;
    }

    public ActionMode getActionMode() {
        return actionMode;
    }

    public void start(AppCompatActivity activity, ActionMode.Callback callback) {
        // While disabled, no action mode starts and isActive stays false.
        if (enabled) {
            actionMode = activity.startSupportActionMode(callback);
        }
    }

    // Whether a selection may start at all.
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    // Called from Callback.onCreateActionMode.
    public boolean createActionMode(Activity activity, ActionMode mode, Menu menu, @MenuRes int menuRes) {
        // Set here because onCreateActionMode runs inside startSupportActionMode, before its
        // return value is assigned in start.
        actionMode = mode;
        mode.getMenuInflater().inflate(menuRes, menu);
        StatusBarHelper.setStatusBarStyle(activity, StatusBarHelper.StatusBarStyle.Selection);
        return true;
    }

    // Called from Callback.onDestroyActionMode.
    public void stop() {
        // Only this clears the mode, so isActive stays true after finish until onDestroyActionMode
        // calls stop.
        actionMode = null;
    }

    public void finish() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }
}

/*
 * Sets the action bar title from the title resource of the fragment being shown. For the user-info
 * title it shows the logged-in user's name instead.
 */
package com.server.auditor.ssh.client.navigation.updater;

import android.support.v7.app.ActionBar;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.callbacks.TitledFragment;

public class ActionBarTitleUpdater {
    private ActionBar actionBar;

    public ActionBarTitleUpdater(ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    public void updateTitle(TitledFragment fragment){
        if (fragment == null){
            return;
        }
        int titleResId = fragment.getTitleResId();
        // A missing action bar or a zero resource id leaves the current title unchanged.
        if((actionBar != null) && (titleResId != 0)){
            // The username replaces the title only when the user is logged in; otherwise the plain
            // resource string is shown.
            if (titleResId == R.string.user_info_title && AppSettings.getInstance().isLoggedIn()) {
                actionBar.setTitle(AppSettings.getInstance().getUserAccount().getUsername());
            }
            else {
                actionBar.setTitle(titleResId);
            }
        }
    }

}

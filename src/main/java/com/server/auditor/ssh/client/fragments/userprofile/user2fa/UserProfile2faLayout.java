/*
 * Shows whether two-factor authentication is on and toggles it when tapped. The status comes from
 * the default shared preference "settings_two_factor_enabled", false when absent. A tap starts the
 * disable flow when it is true and the enable flow otherwise, through a TwoFactorController owned
 * by this view. When the controller reports a change, the new value is stored with apply and the
 * label is refreshed.
 */
package com.server.auditor.ssh.client.fragments.userprofile.user2fa;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;

public class UserProfile2faLayout extends LinearLayout {

    private TwoFactorController controller;

    private TextView statusView;

    private SharedPreferences preferences;

    public UserProfile2faLayout(Context context) {
        super(context);
        init(context);
    }

    public UserProfile2faLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public UserProfile2faLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Called from every constructor, so the controller, its listener and the status label are set
     * up however the view is created.
     */
    private void init(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        LayoutInflater inflater = LayoutInflater.from(context);

        controller = new TwoFactorController(context);
        controller.setStateListener(new TwoFactorController.StateListener() {
            @Override
            public void onStateChanged(boolean enabled) {
                // apply writes the preference asynchronously, but the in-memory value changes at
                // once, so the updateStatus call below already reads the new state.
                preferences.edit().putBoolean("settings_two_factor_enabled", enabled).apply();
                updateStatus();
            }
        });


        // Inflating with this view as the root attaches the layout to it and returns that root, so
        // l is this view itself.
        LinearLayout l = (LinearLayout) inflater.inflate(R.layout.layout_user_profile_2fa, this);

        statusView = (TextView) l.findViewById(R.id.user_2fa_status);

        ToggleClickListener listener = new ToggleClickListener();
        // The same listener goes on the whole row and on the status text, so a tap on either
        // starts a flow.
        l.setOnClickListener(listener);
        statusView.setOnClickListener(listener);

        updateStatus();
    }

    public void updateStatus() {
        if (preferences.getBoolean("settings_two_factor_enabled", false)) {
            statusView.setText(R.string.two_factor_auth_enabled);
        } else {
            statusView.setText(R.string.two_factor_auth_disabled);
        }
    }

    private class ToggleClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            // The preference is read at tap time, so the flow chosen always matches the last
            // stored state.
            if (preferences.getBoolean("settings_two_factor_enabled", false)) {
                controller.startDisable();
            } else {
                controller.startEnable();
            }
        }
    }
}

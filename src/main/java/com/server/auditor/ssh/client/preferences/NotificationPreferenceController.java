/*
 * Keeps the notification checkbox and its expanded-notification child in step, and tells
 * SessionManager when notifications are turned on or off. init registers this controller as the
 * change listener for both boxes.
 */
package com.server.auditor.ssh.client.preferences;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.settings.PreferenceController;

public class NotificationPreferenceController extends PreferenceController implements Preference.OnPreferenceChangeListener {
    private CheckBoxPreference notificationPreference;
    private CheckBoxPreference expandedNotificationPreference;

    public NotificationPreferenceController(Context context, PreferenceCategory category) {
        super(context, category);
    }

    private void setupNotificationPreference() {
        notificationPreference = (CheckBoxPreference) findPreference(R.string.settings_key_notification);
        notificationPreference.setOnPreferenceChangeListener(this);
    }

    private void setupExpandedNotificationPreference() {
        expandedNotificationPreference = (CheckBoxPreference) findPreference(R.string.settings_key_expanded_notification);
        expandedNotificationPreference.setOnPreferenceChangeListener(this);
    }

    @Override
    public void init() {
        setupNotificationPreference();
        setupExpandedNotificationPreference();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The listener sets the box itself from newValue and returns false, so the framework does
        // not apply the change a second time; newValue is cast to Boolean for both boxes.
        CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;
        Boolean state = (Boolean) newValue;

        checkBoxPreference.setChecked(state);

        if (preference == notificationPreference) {
            // Any change to the main box clears the expanded box, and the expanded box stays
            // enabled only while notifications are on. For example, turning notifications off
            // leaves it unchecked and greyed out.
            expandedNotificationPreference.setChecked(false);
            expandedNotificationPreference.setEnabled(state);

            if (state) {
                SessionManager.getInstance().enableNotifications();
            } else {
                SessionManager.getInstance().disableNotifications();
            }
        }
        return false;
    }
}

/*
 * Sets up the volume-up and volume-down action lists, hides pro-only "Terminal Tab" options from
 * non-pro users, and saves changes through the shared handler.
 */
package com.server.auditor.ssh.client.settings.preferences;

import android.content.Context;
import android.preference.ListPreference;
import android.preference.PreferenceCategory;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppSettings;

public class VolumePreferences extends ListPreferenceHandler {
    public VolumePreferences(Context context, PreferenceCategory category) {
        super(context, category);
    }

    private void bindVolumeActions() {
        ListPreference volumeUp = (ListPreference) findPreference(
                R.string.settings_key_volume_up
        );
        ListPreference volumeDown = (ListPreference) findPreference(
                R.string.settings_key_volume_down
        );


        // Each list is filtered on its own. A saved Terminal Tab choice falls back to "Disabled",
        // which must remain among the filtered values.
        if (!AppSettings.getInstance().isProUser()) {
            volumeUp.setEntries(filterTerminalTabOptions(volumeUp.getEntries()));
            volumeUp.setEntryValues(filterTerminalTabOptions(volumeUp.getEntryValues()));
            volumeDown.setEntries(filterTerminalTabOptions(volumeDown.getEntries()));
            volumeDown.setEntryValues(filterTerminalTabOptions(volumeDown.getEntryValues()));

            if (volumeUp.getValue().contains("Terminal Tab")) {
                volumeUp.setValue("Disabled");
            }

            if (volumeDown.getValue().contains("Terminal Tab")) {
                volumeDown.setValue("Disabled");
            }
        }

        // Summaries are set after any reset, so they show the value actually in effect.
        updateListSummary(volumeUp);
        updateListSummary(volumeDown);
        volumeUp.setOnPreferenceChangeListener(this);
        volumeDown.setOnPreferenceChangeListener(this);
    }

    @Override
    public void init() {
        bindVolumeActions();
    }
}

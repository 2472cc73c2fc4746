/*
 * Base class for list settings that saves a change by hand and refreshes the shown summary.
 */
package com.server.auditor.ssh.client.settings.preferences;

import android.content.Context;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import com.server.auditor.ssh.client.settings.PreferenceController;

import java.util.ArrayList;
import java.util.List;

abstract class ListPreferenceHandler extends PreferenceController
        implements Preference.OnPreferenceChangeListener {

    ListPreferenceHandler(Context context, PreferenceCategory category) {
        super(context, category);
    }

    /**
     * Keeps only options whose text lacks "Terminal Tab", for example ["A", "Open Terminal Tab",
     * "B"] becomes ["A", "B"]. Entries and values are filtered separately, so both arrays must
     * contain that text at the same positions to stay aligned.
     */
    protected String[] filterTerminalTabOptions(CharSequence[] rawOptions) {
        List<String> parsedValues = new ArrayList<>();
        for (CharSequence rawValue : rawOptions) {
            if (!rawValue.toString().contains("Terminal Tab")) {
                parsedValues.add(rawValue.toString());
            }
        }
        return parsedValues.toArray(new String[parsedValues.size()]);
    }

    /**
     * Writes the new value with apply(), sets it on the list, and shows the matching entry label
     * as the summary. Returns false because the value is already stored. newValue must be a String
     * and preference a ListPreference, or the casts throw.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        preferences
                .edit()
                .putString(preference.getKey(), (String) newValue)
                .apply();
        ListPreference lp = (ListPreference) preference;
        lp.setValue((String) newValue);
        preference.setSummary(lp.getEntry());
        return false;
    }
}

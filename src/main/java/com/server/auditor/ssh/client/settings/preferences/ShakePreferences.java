/*
 * Configures the shake settings: a shake-action list that drops "Terminal Tab" options for non-pro
 * users, and a 0–100 sensitivity seek bar whose summary shows a text label. init creates the label
 * formatter before bindSensitivity, which needs it for the first summary. The sensitivity value is
 * stored by the seek bar itself, while the action list goes through the shared save logic.
 */
package com.server.auditor.ssh.client.settings.preferences;

import android.content.Context;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import com.mnm.seekbarpreference.SeekBarPreference;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppSettings;

public class ShakePreferences extends ListPreferenceHandler implements
        Preference.OnPreferenceClickListener {

    /**
     * Created in init. It must exist before bindSensitivity or any listener on the seek bar runs.
     */
    private SensitivityLabels formatter;
    private SeekBarPreference sensitivityPreference;

    public ShakePreferences(Context context, PreferenceCategory category) {
        super(context, category);
    }


    private void bindShakeAction() {
        ListPreference shakePreference = (ListPreference) findPreference(
                R.string.settings_key_shake_action
        );

        // Non-pro users lose the Terminal Tab options. A saved value that refers to one is reset
        // to "Disabled", which must be one of the remaining values for the summary to resolve.
        if (!AppSettings.getInstance().isProUser()) {
            shakePreference.setEntries(filterTerminalTabOptions(shakePreference.getEntries()));
            shakePreference.setEntryValues(filterTerminalTabOptions(shakePreference.getEntryValues()));
            if (shakePreference.getValue().contains("Terminal Tab")) {
                shakePreference.setValue("Disabled");
            }
        }

        updateListSummary(shakePreference);
        shakePreference.setOnPreferenceChangeListener(this);
    }

    private void bindSensitivity() {
        sensitivityPreference = (SeekBarPreference) findPreference(
                R.string.settings_key_shake_sensitivity
        );
        sensitivityPreference.setMinValue(0);
        sensitivityPreference.setMaxValue(100);
        sensitivityPreference.setMinText("");
        sensitivityPreference.setMaxText("");

        // 50 is used when no sensitivity has been stored yet.
        int defValue = 50;
        int sensitivity = preferences.getInt(sensitivityPreference.getKey(),
                defValue);
        sensitivityPreference.setSummary(formatter.labelFor(sensitivity));
        sensitivityPreference.setOnPreferenceClickListener(this);
        // Keeps the value text and the summary in step with the bar while it is dragged.
        sensitivityPreference.setOnValueChangedListener(new com.mnm.seekbarpreference.OnValueChangedListener() {
            @Override
            public void onValueChanged(int progress) {
                int currentValue = sensitivityPreference.getCurrentValue();
                sensitivityPreference.setValueText(formatter.labelFor(currentValue));
                sensitivityPreference.setSummary(formatter.labelFor(currentValue));
            }
        });
        sensitivityPreference.setOnPreferenceChangeListener(this);
    }

    @Override
    public void init() {
        formatter = new SensitivityLabels();
        bindShakeAction();
        bindSensitivity();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Returning true lets the seek bar store its own integer. The base handler would cast the
        // value to String, so only the action list goes there.
        if (preference == sensitivityPreference) {
            return true;
        } else {
            return super.onPreferenceChange(preference, newValue);
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Refreshes the value text from the current position when the preference is clicked.
        // Returning false leaves the default click handling in place.
        int currentValue = sensitivityPreference.getCurrentValue();
        sensitivityPreference.setValueText(formatter.labelFor(currentValue));
        return false;
    }

    /**
     * Reads the label array from resources once, when init constructs it.
     */
    class SensitivityLabels {
        private final String[] labels = context.getResources().getStringArray(R.array.shake_sensitivity);
        private final int labelCount = labels.length;

        // 0 and 100 get the first and last labels; values in between are split evenly over the rest.
        public String labelFor(int sensitivity) {
            if (sensitivity == 0) {
                return labels[0];
            } else if (sensitivity == 100) {
                return labels[labelCount - 1];
            } else {
                // The array needs at least three labels, or this divides by zero. With six labels,
                // diff is 100 / 4 = 25: sensitivity 1 gives labels[1], 50 gives labels[3], and 99
                // gives labels[4].
                int diff = 100 / (labelCount - 2);
                return labels[1 + sensitivity / diff];
            }
        }
    }
}

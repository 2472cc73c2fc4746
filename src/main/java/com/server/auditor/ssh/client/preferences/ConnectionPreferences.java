/*
 * Wires up the connection section of the settings screen. init looks up each preference in the
 * category, fills its summary from the shared preferences and registers this object as its click
 * or change listener. Clicks on the keep-alive interval or SSH timeout open an
 * IntegerPreferenceDialog, which reports back through onPreferenceChange, where the value is
 * passed to validateAndSave with its range. onPreferenceChange finds the source by reference
 * equality with the stored fields, applies the value itself and returns false. init must run
 * before any handler fires, because the fields stay null until then.
 */
package com.server.auditor.ssh.client.preferences;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.text.InputType;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.settings.IntegerPreferenceDialog;
import com.server.auditor.ssh.client.settings.PreferenceController;

public class ConnectionPreferences extends PreferenceController implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
    private Preference keepAliveIntervalPreference;
    private EditTextPreference keepAliveMaxCountPreference;
    private Preference sshTimeoutPreference;
    private ListPreference compressionLevelPreference;
    private CheckBoxPreference detectOsPreference;
    private CheckBoxPreference parseHistoryPreference;
    private ListPreference backgroundTimeoutPreference;

    public ConnectionPreferences(Context context, PreferenceCategory category) {
        super(context, category);
    }

    private void setupKeepAliveInterval() {
        keepAliveIntervalPreference = findPreference(R.string.settings_key_keep_alive_interval);
        // The stored seconds are read as a string with default "60" and put into the seconds
        // format, so a stored "30" shows that format filled with 30.
        keepAliveIntervalPreference.setSummary(String.format(context.getString(R.string.settings_summary_format_seconds),
                preferences.getString("keep_alive_interval", String.valueOf(60))));
        keepAliveIntervalPreference.setOnPreferenceClickListener(this);
    }

    private void setupKeepAliveMaxCount() {
        keepAliveMaxCountPreference = (EditTextPreference) findPreference(R.string.settings_key_keep_alive_max_count);
        keepAliveMaxCountPreference.setSummary(preferences.getString("keep_alive_max_count", String.valueOf(1)));
        // Limits the edit field to a numeric keyboard. The range check on the number still happens
        // in onPreferenceChange.
        keepAliveMaxCountPreference.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
        keepAliveMaxCountPreference.setOnPreferenceClickListener(this);
        keepAliveMaxCountPreference.setOnPreferenceChangeListener(this);
    }

    private void setupSshTimeout() {
        sshTimeoutPreference = findPreference(R.string.settings_key_ssh_connection_timeout);
        sshTimeoutPreference.setSummary(String.format(context.getString(R.string.settings_summary_format_seconds),
                preferences.getString("ssh_connection_timeout", String.valueOf(60))));
        sshTimeoutPreference.setOnPreferenceClickListener(this);
    }

    private void setupCompressionLevel() {
        compressionLevelPreference = (ListPreference) findPreference(R.string.settings_key_compression_level);
        updateListSummary(compressionLevelPreference);
        compressionLevelPreference.setOnPreferenceChangeListener(this);
    }

    private void setupDetectOs() {
        detectOsPreference = (CheckBoxPreference) findPreference(R.string.settings_key_detect_os);
        detectOsPreference.setOnPreferenceChangeListener(this);
    }

    private void setupParseHistory() {
        parseHistoryPreference = (CheckBoxPreference) findPreference(R.string.settings_key_parse_history);
        parseHistoryPreference.setOnPreferenceClickListener(this);

        // Parse history is kept in the category only when pro features are present and is removed
        // otherwise. Its click listener is set in both cases.
        if (AppSettings.getInstance().hasProFeatures()) {
            category.addPreference(parseHistoryPreference);
        } else {
            category.removePreference(parseHistoryPreference);
        }

    }

    private void setupBackgroundTimeout() {
        backgroundTimeoutPreference = (ListPreference) findPreference(R.string.settings_key_background_timeout);
        updateListSummary(backgroundTimeoutPreference);
        backgroundTimeoutPreference.setOnPreferenceChangeListener(this);
    }

    @Override
    public void init() {
        setupKeepAliveInterval();
        setupKeepAliveMaxCount();
        setupSshTimeout();
        setupCompressionLevel();
        setupDetectOs();
        setupParseHistory();
        setupBackgroundTimeout();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Each numeric case passes its own lower bound, an upper bound of Integer.MAX_VALUE and a
        // summary format to validateAndSave. The keep-alive interval starts at 0, while the max
        // count and the timeout start at 1.
        if (preference == keepAliveIntervalPreference) {
            validateAndSave(keepAliveIntervalPreference, newValue, 0, Integer.MAX_VALUE, R.string.settings_summary_format_seconds);
        } else if (preference == keepAliveMaxCountPreference) {
            validateAndSave(keepAliveMaxCountPreference, newValue, 1, Integer.MAX_VALUE, R.string.settings_summary_default);
        } else if (preference == sshTimeoutPreference) {
            validateAndSave(sshTimeoutPreference, newValue, 1, Integer.MAX_VALUE, R.string.settings_summary_format_seconds);
        } else if (preference == compressionLevelPreference) {
            // List values are written to shared preferences here. setValue then syncs the list's
            // selection, so getEntry returns the readable label of the new value for the summary.
            preferences.edit().putString(preference.getKey(), (String) newValue).apply();
            ListPreference listPreference = (ListPreference) preference;
            listPreference.setValue((String) newValue);
            CharSequence selected = listPreference.getEntry();
            preference.setSummary(selected);
        } else if (preference == detectOsPreference) {
            // The box is set by hand because returning false below keeps the framework from
            // applying the new state.
            detectOsPreference.setChecked((Boolean) newValue);
        } else if (preference == backgroundTimeoutPreference) {
            preferences.edit().putString(preference.getKey(), (String) newValue).apply();
            ListPreference listPreference = (ListPreference) preference;
            listPreference.setValue((String) newValue);
            CharSequence selected = listPreference.getEntry();
            preference.setSummary(selected);
        }

        // Returning false tells the framework not to apply or persist newValue, so every branch
        // above does its own update.
        return false;
    }


    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference == keepAliveIntervalPreference || preference == sshTimeoutPreference) {
            // One dialog type serves both seconds settings. Passing this as its change listener
            // routes the entered value into onPreferenceChange for the matching preference.
            IntegerPreferenceDialog dialog = new IntegerPreferenceDialog(context, preference, R.string.settings_seconds, 1, Integer.MAX_VALUE, 60);
            dialog.setChangeListener(this);
            dialog.show();
        } else if (preference == keepAliveMaxCountPreference) {
            loadEditTextValue(keepAliveMaxCountPreference, 1);
        }
        return false;
    }
}

package com.server.auditor.ssh.client.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;

/**
 * Drives one category of the settings screen: finds its preferences, keeps their summaries and saves their values.
 */
public abstract class PreferenceController {

    protected final Context context;
    protected final PreferenceCategory category;
    /**
     * The default preferences file, the one the framework preferences persist to.
     */
    protected final SharedPreferences preferences;

    public PreferenceController(Context context, PreferenceCategory category) {
        this.context = context;
        this.category = category;
        // Same file the preferences of the screen write to, so values saved here are the ones they
        // show.
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** Binds the category's preferences; called once the screen holds them. */
    protected abstract void init();

    protected Preference findPreference(int keyResId) {
        return category.findPreference(context.getString(keyResId));
    }

    protected void updateListSummary(ListPreference listPreference) {
        if (listPreference != null) {
            // A value that is unset, or not among the entry values, has no entry, and the summary
            // becomes empty.
            listPreference.setSummary(listPreference.getEntry());
        }
    }

    /**
     * Saves a whole number typed for a preference when it lies in [min, max] and shows it in the summary.
     *
     * @return whether the value was saved
     */
    protected boolean validateAndSave(Preference preference, Object newValue, int min, int max, int summaryFormatResId) {
        if (newValue == null) {
            return false;
        }
        int value;
        try {
            // Surrounding spaces are allowed. Decimals and numbers beyond int range fail to parse
            // and are rejected. Example: " 030" is saved as "30".
            value = Integer.parseInt(newValue.toString().trim());
        } catch (NumberFormatException e) {
            return false;
        }
        if (value < min || value > max) {
            return false;
        }
        // Saved as a string, as the readers of these keys call getString.
        preferences.edit().putString(preference.getKey(), String.valueOf(value)).apply();
        // The edit field shows the cleaned value, not what was typed.
        if (preference instanceof EditTextPreference) {
            ((EditTextPreference) preference).setText(String.valueOf(value));
        }
        // The format gets the number as a string, so it must use %s.
        preference.setSummary(String.format(context.getString(summaryFormatResId), String.valueOf(value)));
        return true;
    }

    /** Puts the stored value into the edit field of a text preference before its dialog opens. */
    protected void loadEditTextValue(EditTextPreference preference, int defaultValue) {
        // Falls back to the default when the key has never been saved.
        String value = preferences.getString(preference.getKey(), String.valueOf(defaultValue));
        preference.getEditText().setText(value);
        // Cursor at the end of the value.
        preference.getEditText().setSelection(value.length());
    }
}

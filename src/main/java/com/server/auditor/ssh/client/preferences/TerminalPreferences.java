/*
 * Builds the terminal section of the settings screen and reacts to edits in it. init runs one
 * setup step per preference, and each step looks the preference up, derives its summary from the
 * shared preferences and registers this object as listener. Font settings and shortcuts open
 * fragments in content_frame on the back stack, bell settings open a dialog, and the back buffer
 * size opens an IntegerPreferenceDialog that reports back through onPreferenceChange. Handlers
 * match the source by reference equality with the fields, apply values themselves and return
 * false. Font changes are also pushed to the sync service.
 */
package com.server.auditor.ssh.client.preferences;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import com.valmenex.terminal.attr.ColorSchemes;
import com.mnm.seekbarpreference.SeekBarPreference;
import com.mnm.seekbarpreference.OnValueChangedListener;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.fragments.dialogs.FontSettingsFragment;
import com.server.auditor.ssh.client.fragments.shortcuts.ShortcutsFragment;
import com.server.auditor.ssh.client.onboarding.OnboardingActivity;
import com.server.auditor.ssh.client.settings.IntegerPreferenceDialog;
import com.server.auditor.ssh.client.settings.PreferenceController;
import com.server.auditor.ssh.client.synchronization.api.models.SASettings;
import com.server.auditor.ssh.client.utils.dialogs.BellSettingsDialog;

import java.util.Arrays;

public class TerminalPreferences extends PreferenceController implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
    /**
     * Used to place the font picker and the shortcuts screen into the view with id content_frame.
     */
    private final FragmentManager fragmentManager;
    private PreferenceScreen fontSettingsScreen;
    private ListPreference emulationTypePreference;
    private ListPreference terminalStylePreference;
    private Preference backBufferSizePreference;
    private ListPreference hotkeysPreference;
    private Preference shortcutsPreference;
    private PreferenceScreen bellSettingsScreen;
    private CheckBoxPreference pinchToZoomPreference;
    private CheckBoxPreference autocompletePreference;
    private SeekBarPreference cursorSpeedPreference;
    private CheckBoxPreference preventSleepPreference;

    public TerminalPreferences(Context context, FragmentManager fragmentManager, PreferenceCategory category) {
        super(context, category);
        this.fragmentManager = fragmentManager;
    }

    /**
     * Maps a stored font path to its display name through two parallel resource arrays: the
     * position of the path in FontValues picks the entry at the same position in FontArray. The
     * path has to be one of the FontValues entries.
     */
    private String lookupFontName(String path) {
        Resources res = context.getResources();
        String[] map_font = res.getStringArray(R.array.FontArray);
        String[] map_font_value = res.getStringArray(R.array.FontValues);
        int index = Arrays.asList(map_font_value).indexOf(path);

        return map_font[index];
    }

    private void showFontPicker(final Preference preference) {
        FontSettingsFragment.FontSettingsListener listener = new FontSettingsFragment.FontSettingsListener() {
            @Override
            public void onSettingsSaved(Integer fontSize, String colorScheme, FontSettingsFragment.FontChoice fontChoice) {
                String fontSizeValue = preference.getSharedPreferences().getString("fontSize", "8");
                String colorSchemeValue = preferences.getString("color_scheme_settings", ColorSchemes.getFallbackName());

                if (fontSize != null) {
                    fontSizeValue = Integer.toString(fontSize);
                }
                if (!TextUtils.isEmpty(colorScheme)) {
                    colorSchemeValue = colorScheme;
                }
                // store color scheme, font size and font path
                preference.getEditor()
                        .putString(preference.getKey(), colorSchemeValue)
                        .putString("fontSize", fontSizeValue)
                        .putString("fontTerminal", fontChoice.fontPath)
                        .apply();

                // Uses the same scheme/size/font layout as setupFontSettings, for example a scheme
                // name, "8" and the font name joined by slashes.
                preference.setSummary(String.format("%s/%s/%s", colorSchemeValue, fontSizeValue, fontChoice.fontName));

                // After the local write, the settings are also sent to the sync service.
                saveSettings();
            }
        };

        FontSettingsFragment fontPicker = FontSettingsFragment.newInstance(true);
        fontPicker.setListener(listener);

        // Replaces the content with the picker and adds the transaction to the back stack, so
        // pressing back returns to these settings.
        fragmentManager.beginTransaction().replace(R.id.content_frame, fontPicker).addToBackStack((String) null).commit();
    }

    private void setupFontSettings() {
        String colorScheme = preferences.getString("color_scheme_settings", ColorSchemes.getFallbackName());
        String fontSize = preferences.getString("fontSize", "8");
        // The defaults match the picker listener: size "8" and the SourceCodePro path, whose
        // display name comes from lookupFontName.
        String fontName = lookupFontName(preferences.getString("fontTerminal", "fonts/SourceCodePro-Medium.ttf"));

        fontSettingsScreen = (PreferenceScreen) findPreference(R.string.settings_key_font_settings);
        fontSettingsScreen.setSummary(String.format("%s/%s/%s", colorScheme, fontSize, fontName));
        fontSettingsScreen.setOnPreferenceClickListener(this);
    }

    private void showBellDialog(final Preference preference) {
        BellSettingsDialog.Listener listener = new BellSettingsDialog.Listener() {
            @Override
            public void onSave(boolean isEnabled, boolean isVibrationEnabled, boolean isSoundEnabled) {
                // commit writes the three flags synchronously before the summary is rebuilt from
                // the same values.
                preference.getEditor()
                        .putBoolean("bell_settings", isEnabled)
                        .putBoolean("bell_vibration", isVibrationEnabled)
                        .putBoolean("bell_sound", isSoundEnabled)
                        .commit();

                if (isEnabled) {
                    // For an enabled bell, vibration and sound together give the combined text,
                    // either one alone gives its own text, and neither gives the none text. This
                    // matches setupBellSettings.
                    int summary = isVibrationEnabled & isSoundEnabled ? R.string.settings_bell_vibration_and_sound :
                            isVibrationEnabled ? R.string.settings_bell_vibration :
                                    isSoundEnabled ? R.string.settings_bell_sound : R.string.settings_bell_none;
                    preference.setSummary(summary);
                } else {
                    preference.setSummary(R.string.settings_bell_disabled);
                }
            }
        };

        BellSettingsDialog settingsDialog = new BellSettingsDialog(context);
        settingsDialog.setListener(listener);
        settingsDialog.create().show();
    }

    private void setupEmulationType() {
        emulationTypePreference = (ListPreference) findPreference(R.string.settings_key_emulation_type);
        // The summary shows the raw stored value, with default xterm-256color, and not a label
        // from the list entries.
        emulationTypePreference.setSummary(preferences.getString(context.getString(R.string.settings_key_emulation_type), "xterm-256color"));
        emulationTypePreference.setOnPreferenceChangeListener(this);
    }

    private void setupTerminalStyle() {
        terminalStylePreference = (ListPreference) findPreference(R.string.settings_key_terminal_style);
        terminalStylePreference.setSummary(preferences.getString("terminal_style_setting", "Material Light"));
        terminalStylePreference.setOnPreferenceChangeListener(this);
    }

    private void setupHotkeys() {
        hotkeysPreference = (ListPreference) findPreference(R.string.settings_key_hotkeys_settings);

        String key = context.getString(R.string.settings_key_hotkeys_settings);
        String defValue = context.getString(R.string.settings_hotkeys_default_value);
        String value = preferences.getString(key, defValue);

        String[] keys = context.getResources().getStringArray(R.array.terminal_hotkeys_setting_value);
        String[] values = context.getResources().getStringArray(R.array.terminal_hotkeys_setting_array);

        // keys and values are parallel arrays, so the stored value's position in
        // terminal_hotkeys_setting_value selects the label at the same position: a value at index
        // 2 shows values[2]. The stored value has to be one of keys.
        int index = Arrays.asList(keys).indexOf(value);

        hotkeysPreference.setSummary(values[index]);
        hotkeysPreference.setOnPreferenceChangeListener(this);
    }

    private void setupShortcuts() {
        shortcutsPreference = findPreference(R.string.shortcuts_title);
        shortcutsPreference.setOnPreferenceClickListener(this);
    }

    private void setupBackBufferSize() {
        backBufferSizePreference = findPreference(R.string.settings_key_back_buffer_size);
        backBufferSizePreference.setSummary(String.format(context.getString(R.string.settings_summary_format_lines),
                preferences.getString("sizeBackBuffer", "1000")));
        backBufferSizePreference.setOnPreferenceClickListener(this);
    }

    private void setupBellSettings() {
        // All three flags default to true, so without stored values the summary reads vibration
        // and sound.
        boolean bellEnabled = preferences.getBoolean("bell_settings", true);
        boolean bellVibration = preferences.getBoolean("bell_vibration", true);
        boolean bellSound = preferences.getBoolean("bell_sound", true);

        bellSettingsScreen = (PreferenceScreen) findPreference(R.string.settings_key_bell_settings);
        int summary;
        // A disabled bell overrides the other two flags in the summary.
        if (!bellEnabled) {
            summary = R.string.settings_bell_disabled;
        } else {
            summary = bellVibration & bellSound ? R.string.settings_bell_vibration_and_sound :
                    bellVibration ? R.string.settings_bell_vibration :
                            bellSound ? R.string.settings_bell_sound : R.string.settings_bell_none;
        }
        bellSettingsScreen.setSummary(summary);
        bellSettingsScreen.setOnPreferenceClickListener(this);
    }

    private void setupPinchToZoom() {
        pinchToZoomPreference = (CheckBoxPreference) findPreference(R.string.settings_key_pinch_to_zoom);
        pinchToZoomPreference.setOnPreferenceChangeListener(this);
    }

    private void setupAutocomplete() {
        autocompletePreference = (CheckBoxPreference) findPreference(R.string.settings_key_enable_ac_for_new_connection);
        autocompletePreference.setOnPreferenceChangeListener(this);
        // Without pro features the option is shown greyed out, its summary becomes an italic grey
        // upgrade hint with part of it underlined, and it is forced unchecked. With pro features
        // it mirrors the autocompleteEnable flag, which defaults to true.
        if (!AppSettings.getInstance().hasProFeatures()) {
            SpannableString title = new SpannableString(context.getString(R.string.enable_autocomplete_on_each_connect_title));
            title.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.gray)), 0, title.length(), 0);
            autocompletePreference.setTitle(title);

            SpannableString spannableString = new SpannableString(context.getString(R.string.settings_upgrade_to_pro));
            spannableString.setSpan(new UnderlineSpan(), 0, 18, 0);
            spannableString.setSpan(new StyleSpan(Typeface.ITALIC), 0, spannableString.length(), 0);
            spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.gray)), 0, spannableString.length(), 0);
            autocompletePreference.setSummary(spannableString);
            autocompletePreference.setChecked(false);
        } else {
            boolean autocompleteEnabled = preferences.getBoolean("autocompleteEnable", true);
            autocompletePreference.setChecked(autocompleteEnabled);
        }
    }

    private void setupCursorSpeed() {
        cursorSpeedPreference = (SeekBarPreference) findPreference(R.string.settings_key_cursor_speed);
        // The stored speed is an index into the cursor_speed array. It defaults to 2, and the seek
        // bar bounds it to 0..4, so the array needs at least five entries; a stored 2 shows
        // speeds[2].
        int cur = preferences.getInt(cursorSpeedPreference.getKey(), 2);
        cursorSpeedPreference.setDefaultValue(2);
        cursorSpeedPreference.setMaxValue(4);
        cursorSpeedPreference.setMinValue(0);
        cursorSpeedPreference.setMaxText(context.getResources().getString(R.string.max_value_cursor_speed));
        cursorSpeedPreference.setMinText(context.getResources().getString(R.string.min_value_cursor_speed));
        final String[] speeds = context.getResources().getStringArray(R.array.cursor_speed);
        cursorSpeedPreference.setSummary(speeds[cur]);
        cursorSpeedPreference.setOnPreferenceClickListener(this);
        cursorSpeedPreference.setOnPreferenceChangeListener(this);

        // Keeps the value text and the summary in step with the seek bar while it moves, using the
        // slider position as the array index.
        cursorSpeedPreference.setOnValueChangedListener(new OnValueChangedListener() {
            @Override
            public void onValueChanged(int progress) {
                cursorSpeedPreference.setValueText(speeds[progress]);
                cursorSpeedPreference.setSummary(speeds[progress]);
            }
        });
    }

    private void setupPreventSleep() {
        preventSleepPreference = (CheckBoxPreference) findPreference(R.string.settings_key_prevent_sleep);
        preventSleepPreference.setOnPreferenceChangeListener(this);
    }

    /**
     * Builds SASettings from the context and hands it to the sync service helper. In this class it
     * is called only after font changes.
     */
    private void saveSettings() {
        SASettings settings = new SASettings(context);
        AdapterRegistry.getInstance().getSyncServiceHelper().putSettings(settings);
    }

    @Override
    public void init() {
        setupFontSettings();
        setupEmulationType();
        setupTerminalStyle();
        setupHotkeys();
        setupShortcuts();
        setupBackBufferSize();
        setupBellSettings();
        setupPinchToZoom();
        setupAutocomplete();
        setupCursorSpeed();
        setupPreventSleep();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        // List changes are saved here because the method returns false. setValue then updates the
        // list's own selection.
        if (preference == emulationTypePreference) {
            preferences.edit().putString(preference.getKey(), (String) newValue).apply();
            ListPreference listPreference = (ListPreference) preference;
            listPreference.setValue((String) newValue);
            emulationTypePreference.setSummary((String) newValue);
        } else if (preference == terminalStylePreference) {
            preferences.edit().putString(preference.getKey(), (String) newValue).apply();
            ListPreference listPreference = (ListPreference) preference;
            listPreference.setValue((String) newValue);
            terminalStylePreference.setSummary((String) newValue);
        } else if (preference == hotkeysPreference) {
            preferences.edit().putString(preference.getKey(), (String) newValue).apply();
            ListPreference listPreference = (ListPreference) preference;
            listPreference.setValue((String) newValue);

            String[] keys = context.getResources().getStringArray(R.array.terminal_hotkeys_setting_value);
            String[] values = context.getResources().getStringArray(R.array.terminal_hotkeys_setting_array);
            // Same key-to-label mapping as setupHotkeys, applied to the new value.
            int index = Arrays.asList(keys).indexOf(newValue);
            hotkeysPreference.setSummary(values[index]);
        } else if (preference == backBufferSizePreference) {
            // The back buffer accepts 50 to 10000 lines, the same bounds given to the dialog in
            // onPreferenceClick.
            validateAndSave(backBufferSizePreference, newValue, 50, 10000, R.string.settings_summary_format_lines);
        } else if (preference == pinchToZoomPreference) {
            pinchToZoomPreference.setChecked((Boolean) newValue);
        } else if (preference == cursorSpeedPreference) {
            context.getResources().getStringArray(R.array.cursor_speed);
        } else if (preference == preventSleepPreference) {
            preventSleepPreference.setChecked((Boolean) newValue);
        } else if (preference == autocompletePreference) {
            // Without pro features the flag cannot change. The tap starts OnboardingActivity
            // instead, which requires context to be an AppCompatActivity, and the box keeps its
            // state.
            if (AppSettings.getInstance().hasProFeatures()) {
                autocompletePreference.setChecked((Boolean) newValue);
                preferences.edit().putBoolean("autocompleteEnable", (Boolean) newValue).apply();
            } else {
                OnboardingActivity.start((AppCompatActivity) context, 104);
            }
        }
        // Returning false keeps the framework from persisting newValue, so each branch above
        // applies its own change.
        return false;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference == fontSettingsScreen) {
            showFontPicker(preference);
        } else if (preference == backBufferSizePreference) {
            // A lines dialog with bounds 50 and 10000 and a last argument of 1000, which is also
            // the default in setupBackBufferSize. Its result arrives in onPreferenceChange.
            IntegerPreferenceDialog dialog = new IntegerPreferenceDialog(context, preference, R.string.settings_lines, 50, 10000, 1000);
            dialog.setChangeListener(this);
            dialog.show();
        } else if (preference == bellSettingsScreen) {
            showBellDialog(preference);
        } else if (preference == cursorSpeedPreference) {
            // On a tap, reapplies the label for the seek bar's current value, using the same index
            // mapping as setupCursorSpeed.
            int value = cursorSpeedPreference.getCurrentValue();

            String[] speeds = context.getResources().getStringArray(R.array.cursor_speed);
            cursorSpeedPreference.setValueText(speeds[value]);
            cursorSpeedPreference.setSummary(speeds[value]);
        } else if (preference == shortcutsPreference) {
            ShortcutsFragment fragment = new ShortcutsFragment();
            // The shortcuts screen replaces the content and goes on the back stack, like the font
            // picker.
            fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).addToBackStack((String) null).commit();
        }

        return false;
    }
}

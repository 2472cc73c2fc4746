/*
 * onCreate builds the whole screen in code, one category at a time in display order. Each category
 * is filled through addPreference or addList, with keys from string resources, before its
 * controller is made, and every controller's init runs only after all categories exist.
 * KEY_ACTIONS is shared by the fingerprint, shake and volume key lists. Activity results with the
 * accessibility request code refresh the fingerprint category. All other results go to the
 * security controller, and the security and fingerprint controllers start activities through
 * launch, so their results come back to this fragment.
 */
package com.server.auditor.ssh.client.settings;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import com.mnm.seekbarpreference.SeekBarPreference;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.help.KeyboardActivity;
import com.server.auditor.ssh.client.preferences.AboutPreferenceController;
import com.server.auditor.ssh.client.preferences.AccountPreferenceController;
import com.server.auditor.ssh.client.preferences.ConnectionPreferences;
import com.server.auditor.ssh.client.preferences.NotificationPreferenceController;
import com.server.auditor.ssh.client.preferences.SecurityPreferenceController;
import com.server.auditor.ssh.client.preferences.TerminalPreferences;
import com.server.auditor.ssh.client.settings.preferences.FingerprintPreferences;
import com.server.auditor.ssh.client.settings.preferences.ShakePreferences;
import com.server.auditor.ssh.client.settings.preferences.VolumePreferences;
import com.server.auditor.ssh.client.utils.FingerprintGesturesService;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings screen: one category per {@link PreferenceController}, each filled with its preferences
 * and handed to its controller. A framework preference fragment: hosted through the activity's
 * {@code getFragmentManager()}, in an activity based on the support library's FragmentActivity.
 */
public class PreferencesFragment extends PreferenceFragment
        implements FingerprintPreferences.ActivityLauncher, SecurityPreferenceController.ActivityLauncher {

    /**
     * Tells the return from the accessibility settings apart from every other result, which goes
     * to the security controller.
     */
    private static final int REQUEST_ACCESSIBILITY_SETTINGS = 1007;

    /**
     * Used as both labels and stored values, so the stored value is the label text itself. A value
     * saved under a label that is later changed matches no entry.
     */
    private static final String[] KEY_ACTIONS = {"Disabled", "Increase font size", "Decrease font size", "Close",
            "Hide", "Terminal Scroll Up", "Terminal Scroll Down", "Next Terminal Tab", "Previous Terminal Tab",
            "Key_UpArrow", "Key_DownArrow", "Key_LeftArrow", "Key_RightArrow", "Key_Return", "Key_BackSpace",
            "Tab", "Space"};

    /**
     * Filled in category order, which is also the order in which init runs.
     */
    private final List<PreferenceController> controllers = new ArrayList<>();
    private SecurityPreferenceController securityController;
    private FingerprintPreferences fingerprintPreferences;

    /**
     * Whether the app's fingerprint gestures accessibility service is switched on in the system settings.
     */
    public static boolean isFingerprintGestureEnabled(Context context) {
        // The setting holds flattened component names separated by ':', and is null or empty when
        // no service is enabled.
        String enabledServices = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (TextUtils.isEmpty(enabledServices)) {
            return false;
        }
        // Matching is by component, so both the package and the class name must match.
        ComponentName service = new ComponentName(context, FingerprintGesturesService.class);
        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
        splitter.setString(enabledServices);
        while (splitter.hasNext()) {
            // unflattenFromString returns null for an entry it cannot parse. equals then returns
            // false, so such an entry is skipped.
            ComponentName enabled = ComponentName.unflattenFromString(splitter.next());
            if (service.equals(enabled)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getActivity();
        // The cast requires a FragmentActivity host. Its support fragment manager goes only to the
        // account and terminal controllers.
        FragmentManager fragmentManager = ((FragmentActivity) getActivity()).getSupportFragmentManager();

        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(context);
        setPreferenceScreen(screen);

        PreferenceCategory account = addCategory(screen, "Account");
        addPreference(account, new Preference(context), R.string.settings_key_login, "Log in");
        addPreference(account, new Preference(context), R.string.settings_key_create_account, "Create account");
        addPreference(account, new Preference(context), R.string.settings_key_logout, "Log out");
        controllers.add(new AccountPreferenceController(context, fragmentManager, account));

        PreferenceCategory terminal = addCategory(screen, "Terminal");
        // A PreferenceScreen rather than a plain Preference, so it appears as an entry leading to
        // a screen of its own.
        addPreference(terminal, getPreferenceManager().createPreferenceScreen(context), R.string.settings_key_font_settings, "Font and color scheme");
        addList(terminal, R.string.settings_key_emulation_type, "Emulation",
                new String[]{"xterm", "xterm-256color", "vt100", "vt102", "vt220", "ansi"}, "xterm");
        addList(terminal, R.string.settings_key_terminal_style, "Keyboard style",
                new String[]{"Material Light", "Material Dark"}, "Material Light");
        addPreference(terminal, new Preference(context), R.string.settings_key_back_buffer_size, "Scrollback lines");
        // The stored values come from one array and the labels from another. setEntries replaces
        // the labels that addList set, so the two arrays must match in length and order. With no
        // default, an unset value matches no entry.
        ListPreference hotkeys = addList(terminal, R.string.settings_key_hotkeys_settings, "Hotkeys",
                context.getResources().getStringArray(R.array.terminal_hotkeys_setting_value), null);
        hotkeys.setEntries(context.getResources().getStringArray(R.array.terminal_hotkeys_setting_array));
        addPreference(terminal, new Preference(context), R.string.shortcuts_title, context.getString(R.string.shortcuts_title));
        addPreference(terminal, getPreferenceManager().createPreferenceScreen(context), R.string.settings_key_bell_settings, "Bell");
        addPreference(terminal, new CheckBoxPreference(context), R.string.settings_key_pinch_to_zoom, "Pinch to zoom");
        addPreference(terminal, new CheckBoxPreference(context), R.string.settings_key_enable_ac_for_new_connection, "Autocomplete for new connections");
        addPreference(terminal, new SeekBarPreference(context), R.string.settings_key_cursor_speed, "Cursor speed");
        addPreference(terminal, new CheckBoxPreference(context), R.string.settings_key_prevent_sleep, "Keep screen on");
        controllers.add(new TerminalPreferences(context, fragmentManager, terminal));

        PreferenceCategory connection = addCategory(screen, "Connection");
        addPreference(connection, new Preference(context), R.string.settings_key_keep_alive_interval, "Keep-alive interval");
        addPreference(connection, new EditTextPreference(context), R.string.settings_key_keep_alive_max_count, "Keep-alive max count");
        addPreference(connection, new Preference(context), R.string.settings_key_ssh_connection_timeout, "Connection timeout");
        addList(connection, R.string.settings_key_compression_level, "Compression level",
                new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"}, "6");
        // checked gives these check boxes a default of on.
        addPreference(connection, checked(context), R.string.settings_key_detect_os, "Detect OS");
        addPreference(connection, checked(context), R.string.settings_key_parse_history, "Parse history");
        // The values are seconds, and -1 means Always. For example, the default 1800 is shown as
        // "30 minutes".
        ListPreference background = addList(connection, R.string.settings_key_background_timeout, "Keep sessions in background",
                new String[]{"300", "900", "1800", "3600", "-1"}, "1800");
        background.setEntries(new String[]{"5 minutes", "15 minutes", "30 minutes", "1 hour", "Always"});
        controllers.add(new ConnectionPreferences(context, connection));

        PreferenceCategory security = addCategory(screen, "Security");
        addPreference(security, new CheckBoxPreference(context), R.string.settings_key_pin_code, "PIN code");
        addPreference(security, new CheckBoxPreference(context), R.string.settings_key_lockpattern, "Lock pattern");
        addPreference(security, new Preference(context), R.string.settings_key_change_code, "Change code");
        addPreference(security, new SeekBarPreference(context), R.string.settings_key_pin_code_timer, "Lock after");
        addPreference(security, new CheckBoxPreference(context), R.string.settings_key_touch_id, "Fingerprint unlock");
        addPreference(security, new CheckBoxPreference(context), R.string.settings_key_sync_identities, "Sync identities");
        addPreference(security, new CheckBoxPreference(context), R.string.settings_key_enable_sending_ga, "Send usage statistics");
        // This fragment becomes the launcher, so activities the controller starts report back to
        // onActivityResult here.
        securityController = new SecurityPreferenceController(context, security);
        securityController.setActivityLauncher(this);
        controllers.add(securityController);

        PreferenceCategory notifications = addCategory(screen, "Notifications");
        addPreference(notifications, checked(context), R.string.settings_key_notification, "Show notification");
        addPreference(notifications, checked(context), R.string.settings_key_expanded_notification, "Expanded notification");
        controllers.add(new NotificationPreferenceController(context, notifications));

        PreferenceCategory fingerprint = addCategory(screen, "Fingerprint gestures");
        addPreference(fingerprint, new CheckBoxPreference(context), R.string.settings_key_fingerprint_enable,
                context.getString(R.string.settings_fingerprint_swipe_enable_title));
        addList(fingerprint, R.string.settings_key_fingerprint_swipe_up, "Swipe up", KEY_ACTIONS, "Disabled");
        addList(fingerprint, R.string.settings_key_fingerprint_swipe_down, "Swipe down", KEY_ACTIONS, "Disabled");
        addList(fingerprint, R.string.settings_key_fingerprint_swipe_left, "Swipe left", KEY_ACTIONS, "Disabled");
        addList(fingerprint, R.string.settings_key_fingerprint_swipe_right, "Swipe right", KEY_ACTIONS, "Disabled");
        // The fingerprint controller also launches through this fragment. Its accessibility result
        // is handled by request code in onActivityResult.
        fingerprintPreferences = new FingerprintPreferences(context, fingerprint);
        fingerprintPreferences.setLauncher(this);
        controllers.add(fingerprintPreferences);

        PreferenceCategory shake = addCategory(screen, "Shake");
        addList(shake, R.string.settings_key_shake_action, "Shake action", KEY_ACTIONS, "Disabled");
        addPreference(shake, new SeekBarPreference(context), R.string.settings_key_shake_sensitivity, "Shake sensitivity");
        controllers.add(new ShakePreferences(context, shake));

        PreferenceCategory volume = addCategory(screen, "Volume keys");
        addList(volume, R.string.settings_key_volume_up, "Volume up", KEY_ACTIONS, "Disabled");
        addList(volume, R.string.settings_key_volume_down, "Volume down", KEY_ACTIONS, "Disabled");
        controllers.add(new VolumePreferences(context, volume));

        PreferenceCategory about = addCategory(screen, "About");
        addPreference(about, new Preference(context), R.string.settings_key_rate_it, "Rate the app");
        addPreference(about, new Preference(context), R.string.settings_key_send_email, "Send feedback");
        addPreference(about, new Preference(context), R.string.settings_key_visit_site, "Visit the web site");
        controllers.add(new AboutPreferenceController(context, about));
        // Added after the About controller was built, with no key. Its intent alone opens the
        // keyboard help screen when it is tapped.
        Preference keyboardHelp = new Preference(context);
        keyboardHelp.setTitle(R.string.keyboard_issue);
        keyboardHelp.setIntent(new Intent(context, KeyboardActivity.class));
        about.addPreference(keyboardHelp);

        // init runs only after every category is on the screen, so a controller can look up its
        // preferences.
        for (PreferenceController controller : controllers) {
            controller.init();
        }
    }

    // A check box that is on until changed, as the code reading its value takes it when unset.
    private CheckBoxPreference checked(Context context) {
        CheckBoxPreference preference = new CheckBoxPreference(context);
        preference.setDefaultValue(true);
        return preference;
    }

    private PreferenceCategory addCategory(PreferenceScreen screen, String title) {
        PreferenceCategory category = new PreferenceCategory(getActivity());
        category.setTitle(title);
        screen.addPreference(category);
        return category;
    }

    /**
     * The key is set before the preference joins its category. setPersistent stores changes under
     * that key. The generic return type hands back the caller's own subtype.
     */
    private <T extends Preference> T addPreference(PreferenceCategory category, T preference, int keyResId, String title) {
        preference.setKey(getString(keyResId));
        preference.setTitle(title);
        preference.setPersistent(true);
        category.addPreference(preference);
        return preference;
    }

    private ListPreference addList(PreferenceCategory category, int keyResId, String title,
                                   String[] values, String defaultValue) {
        // The same array serves as labels and stored values. A caller that needs other labels
        // replaces them afterwards, as the hotkeys and background lists do.
        ListPreference preference = new ListPreference(getActivity());
        preference.setEntries(values);
        preference.setEntryValues(values);
        preference.setDialogTitle(title);
        // A null default leaves the list without one.
        if (defaultValue != null) {
            preference.setDefaultValue(defaultValue);
        }
        return addPreference(category, preference, keyResId, title);
    }

    @Override
    public void launch(Intent intent, int requestCode) {
        // Started through the fragment, so the result arrives at this fragment's onActivityResult
        // and not only at the activity.
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ACCESSIBILITY_SETTINGS) {
            // The state is read again from the system setting rather than from resultCode, so it
            // reflects what is actually switched on.
            fingerprintPreferences.applyFingerprintState(isFingerprintGestureEnabled(getActivity()));
        } else if (securityController != null) {
            securityController.handleActivityResult(requestCode, resultCode, data);
        }
    }
}

/*
 * Decides whether a key event matches the terminal hotkey modifier chosen in settings. The stored
 * preference value, or the resource default when none is stored, is looked up in the resource
 * array of setting values. Its position in that array picks the modifier combination the event
 * must carry.
 */
package com.server.auditor.ssh.client.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.TermiusApplication;

import java.util.Arrays;

public class HotkeyMatcher {

    public static boolean isHotkeyPressed(KeyEvent event) {
        Context context = TermiusApplication.getAppContext();

        String hotkeyPrefKey = context.getString(R.string.settings_key_hotkeys_settings);
        String hotkeyPrefDefaultValue = context.getString(R.string.settings_hotkeys_default_value);
        SharedPreferences sharedPreferences = AdapterRegistry.getInstance().getSharedPreferences();
        String hotkeyPrefValue = sharedPreferences.getString(hotkeyPrefKey, hotkeyPrefDefaultValue);

        String[] hotkeySettingValues = context.getResources().getStringArray(R.array.terminal_hotkeys_setting_value);

        // Position 1 needs Ctrl alone and position 2 needs Ctrl with Shift, with Alt up in both.
        // Position 0, or a stored value absent from the array (indexOf gives -1), matches no
        // event.
        switch (Arrays.asList(hotkeySettingValues).indexOf(hotkeyPrefValue)) {
            case 1:
                return event.isCtrlPressed() && !event.isShiftPressed() && !event.isAltPressed();
            case 2:
                return event.isCtrlPressed() && event.isShiftPressed() && !event.isAltPressed();
            default:
                return false;
        }
    }
}

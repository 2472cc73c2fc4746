// Stand-in for haibison lockpattern's Settings (com.haibison.android.lockpattern.util), which no registry serves:
// only the security settings the app sets (auto-saving of the created pattern).
package com.haibison.android.lockpattern.util;

import android.content.Context;
import android.content.SharedPreferences;

public final class Settings {

    static final String PREFS_NAME = "haibison_lockpattern_settings";

    private Settings() {
    }

    public static final class Security {

        static final String KEY_AUTO_SAVE_PATTERN = "auto_save_pattern";
        static final String KEY_PATTERN = "pattern";

        private Security() {
        }

        public static void setAutoSavePattern(Context context, boolean autoSave) {
            prefs(context).edit().putBoolean(KEY_AUTO_SAVE_PATTERN, autoSave).apply();
        }

        public static boolean isAutoSavePattern(Context context) {
            return prefs(context).getBoolean(KEY_AUTO_SAVE_PATTERN, false);
        }

        public static void setPattern(Context context, char[] pattern) {
            prefs(context).edit().putString(KEY_PATTERN, pattern == null ? null : new String(pattern)).apply();
        }

        public static char[] getPattern(Context context) {
            String pattern = prefs(context).getString(KEY_PATTERN, null);
            return pattern == null ? null : pattern.toCharArray();
        }

        private static SharedPreferences prefs(Context context) {
            return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }
    }
}

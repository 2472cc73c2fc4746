package com.server.auditor.ssh.client.synchronization.api;

import android.text.TextUtils;

import com.valmenex.terminal.attr.ColorSchemes;

import java.util.Locale;

/**
 * Translates values between their local form and the form the sync API uses.
 * Color schemes travel in lower case ("solarized dark") and are stored locally
 * under their display name ("Solarized Dark").
 */
public class VariablesConverter {

    /**
     * Null and empty input is returned unchanged; the English locale keeps the lower-casing
     * independent of the device language.
     */
    public static String deconvertToAPIColorScheme(String colorScheme) {
        if (TextUtils.isEmpty(colorScheme)) {
            return colorScheme;
        }
        return colorScheme.toLowerCase(Locale.ENGLISH);
    }

    public static String convertFromApiColorScheme(String colorScheme) {
        if (TextUtils.isEmpty(colorScheme)) {
            return colorScheme;
        }
        // The default scheme is matched ignoring case and returned under its own spelling.
        if (ColorSchemes.getDefaultName().equalsIgnoreCase(colorScheme)) {
            return ColorSchemes.getDefaultName();
        }
        String canonicalName = ColorSchemes.toCanonicalName(colorScheme);
        // A name the lookup does not know is kept as received, not dropped.
        return canonicalName != null ? canonicalName : colorScheme;
    }
}

/*
 * Maps a keyboard style name to light or dark key colours and backgrounds, and fills key views
 * with a key's label, a numbered blank or an icon. The style only chooses between two colour sets,
 * so callers pass a key view through applyStyle for the look and bindKey (or its two aliases) for
 * the content; setKeyIcon replaces the text with a top drawable.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard;

import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;

/**
 * Gives key views the look of a keyboard style ("Material Light", "Material Dark", "Non Terminal Light")
 * and shows a key on them.
 */
public final class KeyTextViewStyler {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private KeyTextViewStyler() {
    }

    /**
     * Only the two light names match; any other name, including null or the dark one, falls to the
     * dark set.
     */
    private static boolean isLight(String styleName) {
        return "Material Light".equals(styleName) || "Non Terminal Light".equals(styleName);
    }

    /**
     * Sets colours and background but not the text, so it can run before or after bindKey.
     */
    public static void applyStyle(String styleName, TextView view) {
        if (isLight(styleName)) {
            view.setTextColor(ContextCompat.getColor(view.getContext(), R.color.additional_keyboard_btn_text_color_light));
            view.setBackgroundResource(R.drawable.additional_keyboard_key_selector_light);
        } else {
            view.setTextColor(ContextCompat.getColor(view.getContext(), R.color.additional_keyboard_btn_text_color_dark));
            view.setBackgroundResource(R.drawable.additional_keyboard_key_selector_dark);
        }
        // Removes an icon left by setKeyIcon, so a restyled view never shows a stale drawable.
        view.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    }

    /**
     * Despite its name, this changes no colours; it only shows the key, exactly like applyKey and
     * bindKey.
     */
    public static void applyStyle(String styleName, KeyTextView view, String key, int position) {
        bindKey(styleName, view, key, position);
    }

    public static void applyKey(String styleName, KeyTextView view, String key, int position) {
        bindKey(styleName, view, key, position);
    }

    /**
     * Shows a key on the view; an empty key leaves a blank slot marked with its (1-based) number.
     */
    public static void bindKey(String styleName, KeyTextView view, String key, int position) {
        // Clears any icon first, so a slot that used to hold an icon shows only text.
        view.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        if (TextUtils.isEmpty(key)) {
            view.setText("");
            // For example, an empty key at position 3 shows the hint "3"; position 0 or below
            // leaves the hint empty.
            view.setHint(position > 0 ? String.valueOf(position) : "");
            view.setContentDescription(null);
        } else {
            view.setHint("");
            // The label may be a symbol, while the content description keeps the raw key name for
            // accessibility.
            view.setText(KeyboardLayouts.getLabel(key));
            view.setContentDescription(key);
        }
    }

    public static void setKeyIcon(TextView view, int iconRes) {
        Drawable icon = ContextCompat.getDrawable(view.getContext(), iconRes);
        view.setText("");
        if (icon != null) {
            // setCompoundDrawables uses the drawable's own bounds, so without this the icon would
            // have zero size; a null icon just leaves the top slot empty.
            icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        }
        view.setCompoundDrawables(null, icon, null, null);
    }
}

/*
 * Builds the dialog in code on each show call. It pre-fills the field with the stored string, or
 * with defaultValue when none is stored. On OK, the trimmed text goes to the change listener. The
 * bounds are only shown as a hint: the range check, the saving and the summary are left to the
 * listener, and its return value is ignored, so the dialog closes either way.
 */
package com.server.auditor.ssh.client.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Asks for a whole number for a preference (e.g. a timeout in seconds) and hands it to the change listener,
 * which validates and saves it.
 */
public class IntegerPreferenceDialog {

    private final Context context;
    private final Preference preference;
    private final int unitResId;
    private final int minValue;
    private final int maxValue;
    private final int defaultValue;
    private Preference.OnPreferenceChangeListener changeListener;

    public IntegerPreferenceDialog(Context context, Preference preference, int unitResId,
                                   int minValue, int maxValue, int defaultValue) {
        this.context = context;
        this.preference = preference;
        this.unitResId = unitResId;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.defaultValue = defaultValue;
    }

    public void setChangeListener(Preference.OnPreferenceChangeListener listener) {
        this.changeListener = listener;
    }

    public void show() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The preference is read as a string. A value stored as an int under this key would make
        // getString throw.
        String current = preferences.getString(preference.getKey(), String.valueOf(defaultValue));

        // 24dp converted to pixels. At a display density of 2, this gives 48 px on the sides, 24
        // px at the top and 16 px before the unit label.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24,
                context.getResources().getDisplayMetrics());
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding / 2, padding, 0);

        final EditText editText = new EditText(context);
        // The number class without the signed flag gives a keyboard for digits only.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.setText(current);
        editText.setSelection(editText.getText().length());
        editText.setHint(minValue + " - " + maxValue);
        // A width of 0 with weight 1 lets the field take all the width that the unit label leaves.
        layout.addView(editText, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        TextView unitView = new TextView(context);
        unitView.setText(unitResId);
        unitView.setPadding(padding / 3, 0, 0, 0);
        layout.addView(unitView);

        new AlertDialog.Builder(context)
                .setTitle(preference.getTitle())
                .setView(layout)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    String value = editText.getText().toString().trim();
                    // Empty input is dropped silently, and with no listener set, OK only closes
                    // the dialog.
                    if (changeListener != null && !value.isEmpty()) {
                        changeListener.onPreferenceChange(preference, value);
                    }
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss())
                .show();
    }
}

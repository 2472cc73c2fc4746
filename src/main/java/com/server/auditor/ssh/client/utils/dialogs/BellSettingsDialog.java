/*
 * Builds a dialog that edits three bell settings (enabled, vibration, sound) and hands the chosen
 * values to a Listener when OK is pressed. create inflates the layout, wires the buttons and binds
 * the checkboxes. It then loads the stored values, which default to true when absent. The checkbox
 * listeners copy each change into three boolean fields, and the OK button passes those fields to
 * onSave. This class only reads preferences; saving the values is left to the listener.
 */
package com.server.auditor.ssh.client.utils.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.server.auditor.ssh.client.R;

public class BellSettingsDialog {

    private Context context;

    /**
     * Values reported to onSave; they change through the checkbox listeners, not by reading
     * preferences directly.
     */
    private boolean enabled = false;
    private boolean vibration = false;
    private boolean sound = false;

    private Listener listener;
    private CheckBox enabledCheckBox;
    private CheckBox vibrationCheckBox;
    private CheckBox soundCheckBox;
    private SharedPreferences preferences;
    private LayoutInflater inflater;

    public BellSettingsDialog(Context context) {
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Only the positive button reports; cancel has no action beyond the dialog's own dismissal.
     * The listener field is read at click time, so setListener must have been called before OK is
     * pressed.
     */
    private void setupButtons(AlertDialog.Builder builder) {
        DialogInterface.OnClickListener onButtonClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        listener.onSave(enabled, vibration, sound);
                        break;
                }
            }
        };
        builder
                .setPositiveButton(R.string.ok, onButtonClickListener)
                .setNegativeButton(R.string.cancel, onButtonClickListener);
    }

    private void initViews(View view) {
        enabledCheckBox = (CheckBox) view.findViewById(R.id.checkBoxForEnabled);
        vibrationCheckBox = (CheckBox) view.findViewById(R.id.checkBoxForVibration);
        soundCheckBox = (CheckBox) view.findViewById(R.id.checkBoxForSound);

        // Turning the bell off greys out vibration and sound but keeps their ticks, and their
        // current states are copied into the fields in both cases.
        enabledCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                enabled = isChecked;
                vibrationCheckBox.setEnabled(isChecked);
                soundCheckBox.setEnabled(isChecked);
                vibration = vibrationCheckBox.isChecked();
                sound = soundCheckBox.isChecked();
            }
        });

        vibrationCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                vibration = isChecked;
            }
        });

        soundCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sound = isChecked;
            }
        });
    }

    /**
     * Must run after initViews, because it uses the checkbox fields, and setChecked fires the
     * listeners installed there whenever a state changes.
     */
    private void loadSettings() {

        boolean isBellEnabled = preferences.getBoolean("bell_settings", true);
        boolean isBellVibration = preferences.getBoolean("bell_vibration", true);
        boolean isBellSound = preferences.getBoolean("bell_sound", true);

        enabledCheckBox.setChecked(isBellEnabled);
        vibrationCheckBox.setEnabled(isBellEnabled);
        soundCheckBox.setEnabled(isBellEnabled);
        vibrationCheckBox.setChecked(isBellVibration);
        soundCheckBox.setChecked(isBellSound);
    }

    /**
     * Order matters here: initViews must assign the checkboxes before loadSettings sets them. Each
     * call inflates a fresh view and rebinds the fields to it.
     */
    public AlertDialog create() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        View bellSettingsDialogView = inflater.inflate(R.layout.bell_settings_dialog, null);

        setupButtons(builder);
        initViews(bellSettingsDialogView);
        loadSettings();

        builder
                .setView(bellSettingsDialogView)
                .setTitle(context.getString(R.string.bell_title));

        return builder.create();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Receives the three values when OK is pressed.
     */
    public interface Listener {
        void onSave(boolean enabled, boolean vibration, boolean sound);
    }
}

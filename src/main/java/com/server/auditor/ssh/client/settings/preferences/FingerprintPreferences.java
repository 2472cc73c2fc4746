/*
 * Controls the fingerprint-gesture settings: one enable checkbox and four swipe-direction lists.
 * The checkbox listener always returns false, so a click never stores the value itself. Instead,
 * handleFingerprintToggle picks a path by SDK level and pro status, and only applyFingerprintState
 * sets the checked state and shows or hides the swipe lists. The swipe lists are saved and
 * summarised by the shared ListPreferenceHandler logic. setLauncher must be called before the
 * accessibility dialog's agree button is used, because openAccessibilitySettings goes through that
 * launcher.
 */
package com.server.auditor.ssh.client.settings.preferences;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceCategory;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.settings.PreferencesFragment;
import com.server.auditor.ssh.client.onboarding.OnboardingActivity;

public class FingerprintPreferences extends ListPreferenceHandler {

    private CheckBoxPreference fingerprintToggle;
    private ListPreference swipeUp, swipeDown, swipeLeft, swipeRight;
    /**
     * The same context passed to the superclass, kept for dialogs, string and color lookups. It
     * must be an AppCompatActivity for the onboarding path, because it is cast to one there.
     */
    private Context context2;
    private ActivityLauncher launcher;

    public FingerprintPreferences(Context context, PreferenceCategory category
    ) {
        super(context, category);
        context2 = context;
    }

    /**
     * There are three outcomes. On SDK O or later with pro, it applies the state if gestures are
     * already enabled, or asks the user to visit accessibility settings. On SDK O or later without
     * pro, it opens onboarding with request code 106. Below SDK O nothing happens, and the
     * checkbox keeps its old state.
     */
    private void handleFingerprintToggle(boolean isChecked) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && AppSettings.getInstance().isProUser()) {
            if (PreferencesFragment.isFingerprintGestureEnabled(context2)) {
                applyFingerprintState(isChecked);
            } else {
                // Agreeing opens the accessibility settings and declining does nothing. In both
                // cases the checkbox is left unchanged here.
                new android.support.v7.app.AlertDialog.Builder(context2)
                        .setTitle(R.string.settings_alert_dialog_fingerprint_title)
                        .setMessage(R.string.settings_alert_dialog_fingerprint_message)
                        .setPositiveButton(R.string.settings_alert_dialog_fingerprint_agree, (dialog, which) -> openAccessibilitySettings())
                        .setNegativeButton(R.string.settings_alert_dialog_fingerprint_disagree, (dialog, which) -> {
                        }).show();
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            OnboardingActivity.start((android.support.v7.app.AppCompatActivity) context2, 106);
        }
    }


    private void bindPreferences() {
        fingerprintToggle = (CheckBoxPreference) findPreference(R.string.settings_key_fingerprint_enable);
        fingerprintToggle.setOnPreferenceChangeListener(this);

        swipeUp = (ListPreference) findPreference(R.string.settings_key_fingerprint_swipe_up);
        swipeDown = (ListPreference) findPreference(R.string.settings_key_fingerprint_swipe_down);
        swipeLeft = (ListPreference) findPreference(R.string.settings_key_fingerprint_swipe_left);
        swipeRight = (ListPreference) findPreference(R.string.settings_key_fingerprint_swipe_right);

        // Shows each list's saved choice as its summary before the user changes anything.
        updateListSummary(swipeUp);
        updateListSummary(swipeDown);
        updateListSummary(swipeLeft);
        updateListSummary(swipeRight);

        // Replaces the listener set above. Returning false rejects the framework's own update, so
        // the checked state changes only through applyFingerprintState.
        fingerprintToggle.setOnPreferenceChangeListener((preference, o) -> {
            boolean isChecked = (boolean) o;
            handleFingerprintToggle(isChecked);
            return false;
        });

        // The swipe lists use the inherited onPreferenceChange, which saves the chosen value and
        // refreshes the summary.
        swipeUp.setOnPreferenceChangeListener(this);
        swipeDown.setOnPreferenceChangeListener(this);
        swipeLeft.setOnPreferenceChangeListener(this);
        swipeRight.setOnPreferenceChangeListener(this);
    }

    private void openAccessibilitySettings() {
        Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        // The intent is started through the host's ActivityLauncher with request code 1007, so the
        // host receives the result.
        launcher.launch(intent, 1007);
    }

    @Override
    public void init() {
        bindPreferences();
    }

    public void setLauncher(ActivityLauncher launcher) {
        this.launcher = launcher;
    }

    /**
     * The checked state is set first, so isChecked below reflects the new value. Pro users see the
     * four swipe lists only while the toggle is on. Non-pro users never see them and get a grey
     * title and an italic grey summary instead.
     */
    public void applyFingerprintState(boolean enabled) {
        fingerprintToggle.setChecked(enabled);
        if (AppSettings.getInstance().isProUser()) {
            if (fingerprintToggle.isChecked()) {
                addSwipePreferences();
            } else {
                removeSwipePreferences();
            }
        } else {
            removeSwipePreferences();
            SpannableString title = new SpannableString(context2.getString(R.string.settings_fingerprint_swipe_enable_title));
            title.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context2, R.color.gray)), 0, title.length(), 0);
            fingerprintToggle.setTitle(title);

            SpannableString summary = new SpannableString(context2.getString(R.string.settings_upgrade_to_pro));
            // Underlines the first 18 characters, so the settings_upgrade_to_pro string must be at
            // least 18 characters long or setSpan throws.
            summary.setSpan(new UnderlineSpan(), 0, 18, 0);
            summary.setSpan(new StyleSpan(Typeface.ITALIC), 0, summary.length(), 0);
            summary.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context2, R.color.gray)), 0, summary.length(), 0);

            fingerprintToggle.setSummary(summary);
        }
    }

    /**
     * Unlike removeSwipePreferences, this also removes the enable checkbox.
     */
    public void removeAllPreferences() {
        category.removePreference(fingerprintToggle);
        category.removePreference(swipeUp);
        category.removePreference(swipeDown);
        category.removePreference(swipeLeft);
        category.removePreference(swipeRight);
    }

    public void removeSwipePreferences() {
        category.removePreference(swipeUp);
        category.removePreference(swipeDown);
        category.removePreference(swipeLeft);
        category.removePreference(swipeRight);
    }

    public void addSwipePreferences() {
        category.addPreference(swipeUp);
        category.addPreference(swipeDown);
        category.addPreference(swipeLeft);
        category.addPreference(swipeRight);
    }


    /**
     * Lets the host start an activity for a result on this controller's behalf.
     */
    public interface ActivityLauncher {
        void launch(Intent intent, int requestCode);
    }
}

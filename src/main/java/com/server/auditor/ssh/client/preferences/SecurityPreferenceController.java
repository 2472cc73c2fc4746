/*
 * Runs the security section of the settings screen: app lock by PIN or lock pattern, fingerprint
 * unlock, the lock delay slider, identity sync and the enable-GA switch. init loads the delay
 * labels and sets up the entries, showing pro-only ones greyed with an upgrade summary on free
 * accounts. Turning a lock on or off launches a PIN or pattern screen through the ActivityLauncher
 * with a request code. handleActivityResult reads the outcome back by that code, stores or clears
 * the code in shared preferences, then re-decides which follow-up entries to show. The host must
 * call setActivityLauncher before the user can change a lock, and context must be an
 * AppCompatActivity for the upgrade screens.
 */
package com.server.auditor.ssh.client.preferences;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.hardware.fingerprint.FingerprintManager;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import com.haibison.android.lockpattern.LockPatternActivity;
import com.mnm.seekbarpreference.SeekBarPreference;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.onboarding.OnboardingActivity;
import com.server.auditor.ssh.client.pincode.PinScreenActivity;
import com.server.auditor.ssh.client.settings.PreferenceController;
import com.server.auditor.ssh.client.synchronization.api.models.SASettings;

public class SecurityPreferenceController extends PreferenceController implements Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener {

    private CheckBoxPreference touchIdPreference;
    private CheckBoxPreference pinCodePreference;
    private Preference changeCodePreference;
    private CheckBoxPreference syncIdentitiesPreference;
    private CheckBoxPreference enableGaPreference;
    private CheckBoxPreference lockPatternPreference;
    private SeekBarPreference pinCodeTimerPreference;
    /**
     * Labels for the delay slider, indexed by its value from 0 to 21, so the array needs at least
     * 22 entries. It is loaded in init before setupPinPreferences reads it.
     */
    private String[] timeOptions;
    /**
     * Becomes true only on API 23 and later, when the fingerprint permission is granted and the
     * hardware has enrolled fingerprints; nothing in this class sets it back to false.
     */
    private boolean fingerprintAvailable = false;
    /**
     * Supplied by the host through setActivityLauncher and used for every lock screen launch; all
     * results return through handleActivityResult.
     */
    private ActivityLauncher activityLauncher;

    public SecurityPreferenceController(Context context, PreferenceCategory category) {
        super(context, category);
    }

    /**
     * Only the set-lock-pattern action opens LockPatternActivity in create mode. Any other action,
     * the change-code one included, opens PinScreenActivity with the set-code action, because the
     * action argument is not forwarded. The resultCode parameter is passed on as the request code.
     */
    private void launchPinScreen(String action, int resultCode) {
        if (action.equals("pin_screen_action_set_lock_pattern")) {
            Intent intent = new Intent(LockPatternActivity.ACTION_CREATE_PATTERN, null, context, LockPatternActivity.class);
            activityLauncher.launch(intent, resultCode);
        } else {
            Intent intent = new Intent(context, PinScreenActivity.class);
            intent.setAction("pin_screen_action_set_code");
            activityLauncher.launch(intent, resultCode);
        }
    }

    private void setupPinPreferences() {
        touchIdPreference = (CheckBoxPreference) findPreference(R.string.settings_key_touch_id);
        pinCodePreference = (CheckBoxPreference) findPreference(R.string.settings_key_pin_code);
        lockPatternPreference = (CheckBoxPreference) findPreference(R.string.settings_key_lockpattern);
        changeCodePreference = findPreference(R.string.settings_key_change_code);
        pinCodeTimerPreference = (SeekBarPreference) findPreference(R.string.settings_key_pin_code_timer);

        setupTouchIdPreference();
        // The PIN box stays checked only if it was checked and a PIN is stored. Unchecked boxes
        // then clear their stored PIN or pattern, so a code never outlives its switch being off.
        pinCodePreference.setChecked(isPinCodeSet() && pinCodePreference.isChecked());
        updateChangeCodePreference();

        if (!pinCodePreference.isChecked()) {
            preferences.edit().putString("pin_screen_intent_code", "").apply();
        }

        if (!lockPatternPreference.isChecked()) {
            preferences.edit().putString("pin_screen_lock_code", "").apply();
        }

        // On non-pro accounts the lock-pattern entry stays listed but greyed with an upgrade
        // summary, and the change listener refuses to turn it on.
        if (AppSettings.getInstance().isProEnabled()) {
            category.addPreference(lockPatternPreference);
        } else {
            SpannableString lockPatternText = new SpannableString(context.getString(R.string.settings_use_lock_pattern_title));
            lockPatternText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.gray)),
                    0, lockPatternText.length(), 0);
            lockPatternPreference.setTitle(lockPatternText);

            SpannableString lockPattern = new SpannableString(context.getString(R.string.settings_upgrade_to_pro));
            lockPattern.setSpan(new UnderlineSpan(), 0, 18, 0);
            lockPattern.setSpan(new StyleSpan(Typeface.ITALIC),
                    0, lockPattern.length(), 0);
            lockPattern.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.gray)),
                    0, lockPattern.length(), 0);
            lockPatternPreference.setSummary(lockPattern);
        }

        touchIdPreference.setOnPreferenceChangeListener(this);
        pinCodePreference.setOnPreferenceChangeListener(this);
        lockPatternPreference.setOnPreferenceChangeListener(this);
        pinCodeTimerPreference.setOnPreferenceChangeListener(this);
        changeCodePreference.setOnPreferenceClickListener(this);
        pinCodeTimerPreference.setOnPreferenceClickListener(this);

        // The delay is a slider index from 0 to 21 with default 5, read back from the slider's own
        // key. The two ends are labelled with the immediately and never strings.
        int selectedTimeIndex = preferences
                .getInt(pinCodeTimerPreference.getKey(), 5);
        pinCodeTimerPreference.setDefaultValue(5);
        pinCodeTimerPreference.setMaxValue(21);
        pinCodeTimerPreference.setMinValue(0);
        pinCodeTimerPreference.setMaxText(context.getString(R.string.settings_never));
        pinCodeTimerPreference.setMinText(context.getString(R.string.settings_immediately));

        updateTimeSummary(selectedTimeIndex);

        // Each slider move relabels the value and the summary from timeOptions at the new index.
        pinCodeTimerPreference.setOnValueChangedListener(index -> {
            pinCodeTimerPreference.setValueText(timeOptions[index]);
            updateTimeSummary(index);
        });
        com.haibison.android.lockpattern.util.Settings.Security.setAutoSavePattern(context, true);
    }

    /**
     * Shows the fingerprint entry only when fingerprintAvailable is true; free accounts see it
     * greyed with an upgrade summary. This also runs from updateChangeCodePreference each time a
     * lock is on.
     */
    private void setupTouchIdPreference() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
            boolean permissionGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) ==
                    PackageManager.PERMISSION_GRANTED;

            if (permissionGranted && fingerprintManager != null) {
                fingerprintAvailable = fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints();
            }
        }

        if (fingerprintAvailable) {
            category.addPreference(touchIdPreference);
            if (AppSettings.getInstance().isFreeAccount()) {
                SpannableString touchIdTitle = new SpannableString(context.getString(R.string.settings_use_touch_id_title));
                touchIdTitle.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.gray)),
                        0, touchIdTitle.length(), 0);
                touchIdPreference.setTitle(touchIdTitle);

                SpannableString touchIdSummary = new SpannableString(context.getString(R.string.settings_upgrade_to_pro));
                touchIdSummary.setSpan(new UnderlineSpan(), 0, 18, 0);
                touchIdSummary.setSpan(new StyleSpan(Typeface.ITALIC),
                        0, touchIdSummary.length(), 0);
                touchIdSummary.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.gray)),
                        0, touchIdSummary.length(), 0);
                touchIdPreference.setSummary(touchIdSummary);
            }
        } else {
            category.removePreference(touchIdPreference);
        }
    }

    private void updateTimeSummary(int timeIndex) {
        // the slider ends (0 and 21) show their label without the format
        if (timeIndex != 21 && timeIndex != 0) {
            // For example, index 5 gives the time-summary format filled with timeOptions[5].
            pinCodeTimerPreference.setSummary(String.format(context.getString(R.string.settings_pin_code_time_summary_format),
                    timeOptions[timeIndex]));
        } else {
            pinCodeTimerPreference.setSummary(timeOptions[timeIndex]);
        }
    }

    /**
     * While either lock is on, this shows the change-code entry and the delay slider, titled for
     * the PIN when its box is checked and for the pattern otherwise. With both locks off they are
     * removed and their titles reset to the PIN wording. It is called after every lock toggle and
     * every activity result, so the list matches the boxes.
     */
    private void updateChangeCodePreference() {
        if (pinCodePreference.isChecked() || lockPatternPreference.isChecked()) {
            setupTouchIdPreference();
            category.addPreference(changeCodePreference);
            category.addPreference(pinCodeTimerPreference);
            if (pinCodePreference.isChecked()) {
                changeCodePreference.setTitle(R.string.settings_change_pin_code_title);
                pinCodeTimerPreference.setTitle(R.string.pin_code_time);
            } else {
                changeCodePreference.setTitle(R.string.change_lock_pattern);
                pinCodeTimerPreference.setTitle(R.string.lock_pattern_time);
            }
        } else {
            changeCodePreference.setTitle(R.string.settings_change_pin_code_title);
            pinCodeTimerPreference.setTitle(R.string.pin_code_time);
            category.removePreference(changeCodePreference);
            category.removePreference(pinCodeTimerPreference);
        }
    }

    /**
     * A lock counts as set when its stored string is non-empty; disabling a lock writes an empty
     * string to mark it unset.
     */
    private boolean isPinCodeSet() {
        return !TextUtils.isEmpty(preferences.getString("pin_screen_intent_code", ""));
    }

    private boolean isLockPatternSet() {
        return !TextUtils.isEmpty(preferences.getString("pin_screen_lock_code", ""));
    }

    private void setupSyncIdentitiesPreference() {
        syncIdentitiesPreference = (CheckBoxPreference) findPreference(R.string.settings_key_sync_identities);
        // Defaults to on when nothing is stored. A free account forces it unchecked, and the
        // change listener sends non-pro users to the upgrade screen instead.
        boolean isRsaSyncSwitchOn = preferences.getBoolean(context
                .getString(R.string.settings_key_sync_identities), true);
        syncIdentitiesPreference.setChecked(isRsaSyncSwitchOn);
        syncIdentitiesPreference.setOnPreferenceChangeListener(this);

        if (!AppSettings.getInstance().isFreeAccount()) {
            category.addPreference(syncIdentitiesPreference);
        } else {
            SpannableString syncIdentitiesText = new SpannableString(context.getString(R.string.title_prefs_sync_key));
            syncIdentitiesText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.gray)),
                    0, syncIdentitiesText.length(), 0);
            syncIdentitiesPreference.setTitle(syncIdentitiesText);

            SpannableString syncIdentities = new SpannableString(context.getString(R.string.settings_upgrade_to_pro));
            syncIdentities.setSpan(new UnderlineSpan(), 0, 18, 0);
            syncIdentities.setSpan(new StyleSpan(Typeface.ITALIC),
                    0, syncIdentities.length(), 0);
            syncIdentities.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.gray)),
                    0, syncIdentities.length(), 0);
            syncIdentitiesPreference.setSummary(syncIdentities);

            syncIdentitiesPreference.setChecked(false);
        }
    }

    private void setupGaPreference() {
        enableGaPreference = (CheckBoxPreference) findPreference(R.string.settings_key_enable_sending_ga);
        boolean isEnabledGaSending = preferences.getBoolean(context
                .getString(R.string.settings_key_enable_sending_ga), true);
        enableGaPreference.setChecked(isEnabledGaSending);
        enableGaPreference.setOnPreferenceChangeListener(this);
        category.addPreference(enableGaPreference);
    }

    @Override
    public void init() {
        // timeOptions must be loaded before setupPinPreferences, which formats the delay summary
        // from it.
        timeOptions = context.getResources().getStringArray(R.array.time_pin_code);
        setupPinPreferences();
        setupSyncIdentitiesPreference();
        setupGaPreference();
    }

    /**
     * Request codes pair with the launches in this class: 1001 and 1002 create a pattern (from the
     * toggle and from change-code), 1003 compares the pattern to turn it off, 1004 sets a PIN, and
     * 1006 confirms the PIN to turn it off.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1001 || requestCode == 1002) {
            if (resultCode == Activity.RESULT_OK) {
                // A new pattern from either create request is stored as its characters in one
                // string, and data must be non-null on RESULT_OK. A cancelled create from the
                // toggle unchecks the box, while a cancelled change keeps the old pattern.
                char[] pattern = data.getCharArrayExtra(
                        LockPatternActivity.EXTRA_PATTERN);
                preferences.edit()
                        .putString("pin_screen_lock_code",
                                String.valueOf(pattern)).apply();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                if (requestCode == 1001) {
                    lockPatternPreference.setChecked(false);
                }
            }
        } else if (requestCode == 1003) {
            // Only a matched pattern turns the lock off and clears it; a cancelled comparison
            // leaves it on.
            if (resultCode == Activity.RESULT_OK) {
                lockPatternPreference.setChecked(false);
                preferences.edit().putString("pin_screen_lock_code", "").apply();
            }
        } else if (requestCode == 1004) {
            // if the user aborted the PIN setting then the pin code should be unchecked
            if (resultCode == Activity.RESULT_CANCELED) {
                // make sure the PIN check is unchecked
                pinCodePreference.setChecked(false);
            }
        } else if (requestCode == 1006) {
            // Only a confirmed PIN turns the PIN lock off and clears the stored code. Other
            // results, including the 1005 change-code request, just fall through to the refresh.
            if (resultCode == Activity.RESULT_OK) {
                pinCodePreference.setChecked(false);
                preferences.edit().putString("pin_screen_intent_code", "").apply();
            }
        }
        updateChangeCodePreference();
    }

    public void setActivityLauncher(ActivityLauncher launcher) {
        activityLauncher = launcher;
    }

    /**
     * Returns false at the end, so each checkbox is set here by hand; this lets a toggle be
     * refused, or deferred until a lock screen answers.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object value) {
        if (preference == touchIdPreference) {
            if (AppSettings.getInstance().isProEnabled()) {
                touchIdPreference.setChecked((Boolean) value);
            } else {
                OnboardingActivity.start((AppCompatActivity) context, 106);
            }
        } else if (preference == pinCodePreference) {
            // Turning the PIN on checks the box at once and opens PIN setup only when no PIN is
            // stored; a cancelled setup later unchecks it through request 1004. The two locks
            // exclude each other, so an enabled pattern box is cleared.
            if ((Boolean) value) {
                if(!isPinCodeSet()) {
                    launchPinScreen("pin_screen_action_set_code", 1004);
                }
                pinCodePreference.setChecked(true);
                if (lockPatternPreference.isEnabled()) {
                    lockPatternPreference.setChecked(false);
                }
            } else {
                // Turning the PIN off does not uncheck the box yet; it changes only after the user
                // confirms the PIN under request 1006.
                Intent intent = new Intent(context, PinScreenActivity.class);
                intent.setAction("pin_screen_action_confirm");
                activityLauncher.launch(intent, 1006);
            }
            updateChangeCodePreference();
        } else if (preference == lockPatternPreference) {
            // Pro users get the same scheme for the pattern, with 1001 to create it and 1003 to
            // confirm removal. Non-pro users get the box cleared and the upgrade screen.
            if (AppSettings.getInstance().isProEnabled()) {
                if ((Boolean) value) {
                    if (!isLockPatternSet()) {
                        launchPinScreen("pin_screen_action_set_lock_pattern", 1001);
                    }
                    lockPatternPreference.setChecked(true);
                    pinCodePreference.setChecked(false);
                } else {
                    Intent intent = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN, null, context,
                            LockPatternActivity.class);
                    activityLauncher.launch(intent, 1003);
                }
                updateChangeCodePreference();
            } else {
                lockPatternPreference.setChecked(false);
                OnboardingActivity.start((AppCompatActivity) context, 106);
            }
        } else if (preference == pinCodeTimerPreference) {
        } else if (preference == syncIdentitiesPreference) {
            // For pro users, the new state is pushed to the sync service as SASettings built from
            // context. Turning sync on also calls markTableAsUpdateFailed on the SSH config
            // adapter.
            if (AppSettings.getInstance().isProEnabled()) {
                Boolean state = (Boolean) value;
                syncIdentitiesPreference.setChecked(state);
                SASettings settings = new SASettings(context);
                AdapterRegistry.getInstance().getSyncServiceHelper().putSettings(settings);

                if (state) {
                    new ContentValues().put("status", Integer.valueOf(1));
                    AdapterRegistry.getInstance().getSshConfigDbAdapter().markTableAsUpdateFailed();
                }
            } else {
                OnboardingActivity.start((AppCompatActivity) context, 105);
            }
        } else if (preference == enableGaPreference) {
            if ((Boolean) value) {
                enableGaPreference.setChecked(true);
            } else {
                enableGaPreference.setChecked(false);
            }
        }
        return false;
    }

    /**
     * Change-code opens the setup screen for whichever lock is on, checking the PIN first. A click
     * on the slider refreshes its label and summary from its current value.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference == changeCodePreference) {
            if (pinCodePreference.isChecked()) {
                launchPinScreen("pin_screen_action_change_code", 1005);
            } else if (lockPatternPreference.isChecked()) {
                launchPinScreen("pin_screen_action_set_lock_pattern", 1002);
            }
        } else if (preference == pinCodeTimerPreference) {
            int selectedTimeIndex = pinCodeTimerPreference.getCurrentValue();
            pinCodeTimerPreference.setValueText(timeOptions[selectedTimeIndex]);
            updateTimeSummary(selectedTimeIndex);
        }
        return false;
    }

    /**
     * Lets the host start the lock screens for a result, so the outcome can be passed to
     * handleActivityResult.
     */
    public interface ActivityLauncher {
        void launch(Intent intent, int requestCode);
    }
}

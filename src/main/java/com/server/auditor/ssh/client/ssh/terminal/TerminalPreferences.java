/*
 * Reads terminal settings from SharedPreferences once, in the constructor, into fields that no
 * method changes afterwards. Gesture and key actions for fingerprint swipes, volume keys and shake
 * are wrapped as KeyBinding values, each defaulting to "Disabled" when unset. Bell flags default
 * to true, and the style and tabs settings have string defaults. The stored shake sensitivity is
 * turned into an acceleration threshold that callers read through getShakeThreshold.
 */
package com.server.auditor.ssh.client.ssh.terminal;

import android.content.SharedPreferences;

import com.valmenex.terminal.KeyBinding;

public class TerminalPreferences {

    private KeyBinding fingerprintUpAction;
    private KeyBinding fingerprintDownAction;
    private KeyBinding fingerprintLeftAction;
    private KeyBinding fingerprintRightAction;
    private KeyBinding volumeUpAction;
    private KeyBinding volumeDownAction;
    private boolean preventSleeping = false;
    private boolean additionalPopupShowing = false;

    private boolean bellSettings = false;
    private boolean bellVibration = false;
    private boolean bellSound = false;
    private String styleSetting;

    private double shakeThreshold;
    private KeyBinding shakeAction;
    private String tabsSetting;

    public TerminalPreferences(SharedPreferences sharedPreferences) {

        // The stored string, or "Disabled" when the key is absent, is passed to the KeyBinding
        // constructor.
        fingerprintUpAction = new KeyBinding(
                sharedPreferences.getString("fingerprintUp", "Disabled"));
        fingerprintDownAction = new KeyBinding(
                sharedPreferences.getString("fingerprintDown", "Disabled"));
        fingerprintLeftAction = new KeyBinding(
                sharedPreferences.getString("fingerprintLeft", "Disabled"));
        fingerprintRightAction = new KeyBinding(
                sharedPreferences.getString("fingerprintRight", "Disabled"));
        volumeUpAction = new KeyBinding(
                sharedPreferences.getString("volumeUp", "Disabled"));
        volumeDownAction = new KeyBinding(
                sharedPreferences.getString("volumeDown", "Disabled"));
        shakeAction = new KeyBinding(
                sharedPreferences.getString("shake_action", "Disabled"));
        // Stored as an int with default 50; widening to double keeps the later division from
        // truncating.
        double sensitivity = sharedPreferences.getInt("shake_sensitivity", 50);
        // Values below 1 are raised to 1 so the formula's largest input is 120.
        if (sensitivity < 1) sensitivity = 1;
        // Maps sensitivity 1..100 to 120..21 and then scales by 5.4/100. Default 50 gives 71, so
        // 71/100*5.4 = 3.834; sensitivity 1 gives 6.48 and 100 gives 1.134.
        sensitivity = (101 - sensitivity) + 20;
        // higher sensitivity gives a lower threshold
        shakeThreshold = sensitivity / 100 * 5.4;

        // Defaults to false when unset, unlike the bell flags.
        preventSleeping =
                sharedPreferences.getBoolean("preventSleeping", false);

        additionalPopupShowing =
                sharedPreferences.getBoolean("additional_popup_showing_settings", true);

        // All three bell flags default to true when the keys are absent.
        bellSettings = sharedPreferences.getBoolean("bell_settings", true);
        bellVibration = sharedPreferences.getBoolean("bell_vibration", true);
        bellSound = sharedPreferences.getBoolean("bell_sound", true);

        tabsSetting = sharedPreferences.getString("terminal_tabs_settings", "show_always");
        styleSetting = sharedPreferences.getString("terminal_style_setting", "Material Light");
    }

    public KeyBinding getFingerprintUpAction() {
        return fingerprintUpAction;
    }

    public KeyBinding getFingerprintDownAction() {
        return fingerprintDownAction;
    }

    public KeyBinding getFingerprintLeftAction() {
        return fingerprintLeftAction;
    }

    public KeyBinding getFingerprintRightAction() {
        return fingerprintRightAction;
    }

    public KeyBinding getVolumeUpAction() {
        return volumeUpAction;
    }

    public KeyBinding getVolumeDownAction() {
        return volumeDownAction;
    }

    public KeyBinding getShakeAction() {
        return shakeAction;
    }

    /**
     * Fixed at construction; a new instance is needed to pick up a changed sensitivity.
     */
    public double getShakeThreshold() {
        return shakeThreshold;
    }

    public boolean isPreventSleeping() {
        return preventSleeping;
    }

    public boolean isBellSettings() {
        return bellSettings;
    }

    public boolean isBellVibration() {
        return bellVibration;
    }

    public boolean isBellSound() {
        return bellSound;
    }

    public String getStyleSetting() {
        return styleSetting;
    }

}

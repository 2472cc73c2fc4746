package com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard;

import java.util.HashMap;
import java.util.Map;

/**
 * The keys of the additional keyboard: what the panels and the shortcut editor offer, and the default trains.
 * A key is named by the string stored in the shortcuts train ("Esc", "Ctrl", "Up", "F5", "|", ...).
 */
public final class KeyboardLayouts {

    /**
     * These strings are the names stored in the shortcuts train. Changing a value stops saved
     * trains from matching it.
     */
    public static final String CTRL = "Ctrl";
    public static final String ALT = "Alt";
    public static final String AUTOCOMPLETE = "AC";
    public static final String ARROWS = "Arrows";
    public static final String FUNCTION_KEYS = "F1-F12";

    /** Keys that change the next key sent. */
    public static final String[] modifierKeys = {CTRL, ALT};

    /** Keys that switch a mode on and off. */
    public static final String[] toggleKeys = {AUTOCOMPLETE};

    /** Left, Right, Up, Down, Home, End, PgUp, PgDn. */
    public static final String[] arrowPanelKeys = {"Left", "Right", "Up", "Down", "Home", "End", "PgUp", "PgDn"};

    public static final String[] commonKeys = {"Esc", "Tab", CTRL, ALT, "Space", "Enter", "Backspace", "Del", "Ins"};

    public static final String[] firstSectionKeys = {"Esc", "Tab", CTRL, ALT, AUTOCOMPLETE, "Enter", "Backspace", "Del", "Ins", "Space"};

    public static final String[] secondSectionKeys = {"Left", "Right", "Up", "Down", "Home", "End", "PgUp", "PgDn", ARROWS};

    public static final String[] thirdSectionKeys = {"F1", "F2", "F3", "F4", "F5", "F6", "F7", "F8", "F9", "F10", "F11", "F12", FUNCTION_KEYS};

    public static final String[] fourthSectionKeys = {"|", "~", "/", "\\", "-", "_"};

    public static final String[] fifthSectionKeys = {":", ";", "\"", "'", "`", "^"};

    public static final String[] sixthSectionKeys = {"(", ")", "[", "]", "{", "}", "<", ">"};

    public static final String[] seventhSectionKeys = {"$", "#", "%", "&", "*", "!", "?", "@", "=", "+"};

    public static final String[] eighthSectionKeys = {".", ",", "^C", "^D", "^Z", "^L"};

    public static final String[] extendedKeys = {"^A", "^E", "^K", "^R", "^U", "^W"};

    /**
     * Holds all of thirdSectionKeys, all of extendedKeys, and ARROWS.
     */
    public static final String[] proOnlyKeys = {ARROWS, FUNCTION_KEYS, "F1", "F2", "F3", "F4", "F5", "F6", "F7", "F8",
            "F9", "F10", "F11", "F12", "^A", "^E", "^K", "^R", "^U", "^W"};

    /** Default train, four keys a group. */
    public static final String[] defaultShortcuts = {
            "Esc", "Tab", CTRL, ALT,
            "Left", "Up", "Down", "Right",
            AUTOCOMPLETE, "Home", "End", "Del",
            "|", "~", "/", "-",
            "^C", "^D", "^Z", "^L"
    };

    /** Groups put before the default train for premium users. */
    public static final String[] proDefaultShortcuts = {
            ARROWS, FUNCTION_KEYS, "PgUp", "PgDn"
    };

    /**
     * Only keys with a short label or symbol are listed here. Every other key shows its own name.
     */
    private static final Map<String, String> labels = new HashMap<>();

    static {
        labels.put("Left", "\u2190");
        labels.put("Right", "\u2192");
        labels.put("Up", "\u2191");
        labels.put("Down", "\u2193");
        labels.put("Backspace", "\u232B");
        labels.put("Enter", "\u21B5");
        labels.put(ARROWS, "\u2195");
        labels.put(FUNCTION_KEYS, "Fn");
        labels.put("Space", "\u2423");
    }

    private KeyboardLayouts() {
    }

    /** What a key view shows for a key. */
    public static String getLabel(String key) {
        // An unknown key returns the key itself, so a null key gives back null.
        String label = labels.get(key);
        return label != null ? label : key;
    }
}

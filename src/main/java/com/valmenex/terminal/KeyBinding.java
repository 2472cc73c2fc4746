/*
 * Turns a key name string into one of three binding kinds by looking it up in three static name
 * tables. The tables are checked in a fixed order: control actions, then terminal keys, then
 * shortcut keys. The constructor classifies the name once and keeps the kind in keyType. classify
 * also stores the matched enum value in the field for that kind, and each getter returns its field
 * only when keyType matches, otherwise null. A name found in none of the tables becomes a control
 * key with the Disable action.
 */
package com.valmenex.terminal;

import java.util.HashMap;

/**
 * KeyBinding classifies the key in to control, tremial or key shortcut group
 */
public class KeyBinding {

    /**
     * Different Shortcut keys
     */
    public enum ShortcutKey {
        Tab,
        Space,
        CtrlC,
        CtrlX,
        CtrlZ,
        CtrlL,
        Dot,
        Slash,
        Colon,
        Question,
        Minus,
        Dollar
    }

    /**
     *  Group of supported control keys actions
     */
    public enum ControlAction {
        Disable,
        IncreaseFontSize,
        DecreaseFontSize,
        Close,
        Hide,
        ScrollUp,
        ScrollDown,
        SwipeRight,
        SwipeLeft
    }

    /**
     * Three supported group of the keys
     */
    public enum BindingType {
        /**
         * Besides names in controlActions, every unrecognised name is also classified as
         * Control_Key.
         */
        Control_Key,
        Terminal_Key,
        Other_Key
    }

    /**
     * Map with selected control keys actions
     */
    private static final HashMap<String, ControlAction> controlActions = new HashMap<String, ControlAction>();

    /**
     * Map with terminal keys actions
     */
    private static final HashMap<String, TerminalKey> terminalKeys;

    /**
     * Map with other keyboard shortcuts
     */
    private static final HashMap<String, ShortcutKey> otherKeys;

    /**
     * At most one of these three fields is set by a single classify call, and only the one
     * matching keyType is returned by the getters.
     */
    private TerminalKey terminalKey;
    private ControlAction controlAction;
    private ShortcutKey otherKey;
    private String keyName;
    private BindingType keyType;

    static {
        // Control bindings
        controlActions.put("Disabled", ControlAction.Disable);
        controlActions.put("Increase font size", ControlAction.IncreaseFontSize);
        controlActions.put("Decrease font size", ControlAction.DecreaseFontSize);
        controlActions.put("Close", ControlAction.Close);
        controlActions.put("Hide", ControlAction.Hide);
        controlActions.put("Terminal Scroll Up", ControlAction.ScrollUp);
        controlActions.put("Terminal Scroll Down", ControlAction.ScrollDown);
        controlActions.put("Next Terminal Tab", ControlAction.SwipeRight);
        controlActions.put("Previous Terminal Tab", ControlAction.SwipeLeft);

        terminalKeys = new HashMap<String, TerminalKey>();

        terminalKeys.put("Key_BackSpace", TerminalKey.Key_BackSpace);
        terminalKeys.put("", TerminalKey.Key_Esc);
        terminalKeys.put("Key_Return", TerminalKey.Key_Return);
        terminalKeys.put("", TerminalKey.Key_Ctrl);
        terminalKeys.put("", TerminalKey.Key_Alt);
        terminalKeys.put("Key_UpArrow", TerminalKey.Key_UpArrow);
        terminalKeys.put("Key_DownArrow", TerminalKey.Key_DownArrow);
        terminalKeys.put("Key_RightArrow", TerminalKey.Key_RightArrow);
        terminalKeys.put("Key_LeftArrow", TerminalKey.Key_LeftArrow);



        otherKeys = new HashMap<String, ShortcutKey>();

        otherKeys.put("Tab", ShortcutKey.Tab);
        otherKeys.put("Space", ShortcutKey.Space);
        otherKeys.put("", ShortcutKey.CtrlC);
        otherKeys.put("", ShortcutKey.CtrlX);
        otherKeys.put("", ShortcutKey.CtrlZ);
        otherKeys.put("", ShortcutKey.CtrlL);
        otherKeys.put(".", ShortcutKey.Dot);
        otherKeys.put("/", ShortcutKey.Slash);
        otherKeys.put(":", ShortcutKey.Colon);
        otherKeys.put("?", ShortcutKey.Question);
        otherKeys.put("-", ShortcutKey.Minus);
        otherKeys.put("$", ShortcutKey.Dollar);
    }

    /**
     * keyName must be assigned before detectType runs, because classification reads it; isEnabled
     * later calls equals on it, so a null name is not accepted there.
     */
    public KeyBinding(String keyName) {
        this.keyName = keyName;
        this.keyType = detectType();
    }

    /**
     * Calling this again re-runs classify and may rewrite the stored enum field, but it does not
     * change keyType, which is set only in the constructor.
     */
    public BindingType detectType() {
        return classify(keyName);
    }

    /**
     * The first table containing the name wins, so the order of the three checks decides the kind:
     * "Close" is found in controlActions and yields Control_Key with Close, and terminalKeys is
     * never consulted.
     */
    public BindingType classify(String key) {
        if (controlActions.containsKey(key)) {
            controlAction = controlActions.get(key);
            return BindingType.Control_Key;
        }

        if (terminalKeys.containsKey(key)) {
            terminalKey = terminalKeys.get(key);
            return BindingType.Terminal_Key;
        }

        if (otherKeys.containsKey(key)) {
            otherKey = otherKeys.get(key);
            return BindingType.Other_Key;
        }

        // Fallback for unknown names: for example "F13" gives Control_Key with Disable, so
        // getControlAction returns Disable rather than null.
        controlAction = ControlAction.Disable;
        return BindingType.Control_Key;
    }

    /**
     * Compares the stored name, not the classified action, so this is true for every name except
     * exactly "Disabled".
     */
    public boolean isEnabled() {
        return !keyName.equals("Disabled");
    }

    public ControlAction getControlAction() {
        // Returns null for Terminal_Key and Other_Key bindings even if controlAction holds a value
        // from an extra classify call.
        if (keyType == BindingType.Control_Key) {
            return controlAction;
        }

        return null;
    }

    public TerminalKey getTerminalKey() {
        if (keyType == BindingType.Terminal_Key) {
            return terminalKey;
        }

        return null;
    }

    /**
     * The same pattern as the other getters: null unless the binding was classified as Other_Key.
     */
    public ShortcutKey getOtherKey() {
        if (keyType == BindingType.Other_Key) {
            return otherKey;
        }

        return null;
    }
}

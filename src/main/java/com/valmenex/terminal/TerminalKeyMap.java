package com.valmenex.terminal;

import java.util.HashMap;

import static com.valmenex.terminal.TerminalKey.*;

/**
 * Key mapping class allows to translate key index in to the TerminalKey for dirrent
 * terminal types
 */
public class TerminalKeyMap {

    /**
     * Keys list for default terminal
     */
    private static final TerminalKey[] defaultKeys = {
            Key_Ctrl,
            Key_Alt,
            Key_Return,
            Key_BackSpace,
            Key_UpArrow,
            Key_DownArrow,
            Key_RightArrow,
            Key_LeftArrow,
            Key_Esc,
            Key_F1,
            Key_F2,
            Key_F3,
            Key_F4,
            Key_F5_VT100,
            Key_F6_VT100,
            Key_F7_VT100,
            Key_F8_VT100,
            Key_F9_VT100,
            Key_F10_VT100,
            Key_F10_VT100,
            Key_F10_VT100
    };

    /**
     * Keys list for xterm terminal
     */
    private static final TerminalKey[] xtermKeys = {
            Key_Ctrl,
            Key_Alt,
            Key_Return,
            Key_BackSpace,
            Key_UpArrow,
            Key_DownArrow,
            Key_RightArrow,
            Key_LeftArrow,
            Key_Esc,
            Key_F1,
            Key_F2,
            Key_F3,
            Key_F4,
            Key_F5_XTERM,
            Key_F6_XTERM,
            Key_F7_XTERM,
            Key_F8_XTERM,
            Key_F9_XTERM,
            Key_F10_XTERM,
            Key_F11_XTERM,
            Key_F12_XTERM
    };

    /**
     * Map with associations between termianl key map and terminal type
     */
    private static final HashMap<String, TerminalKey[]> keysByTerminal = new HashMap<String, TerminalKey[]>();

    static {
        populateTables();
    }

    /**
     * Method fills the map with the keys lists by terminal type
     */
    private static void populateTables() {
        keysByTerminal.put("", defaultKeys);
        keysByTerminal.put("xterm", xtermKeys);
        keysByTerminal.put("", xtermKeys);
    }

    public static TerminalKey findKey(int index, String terminal) {
        if (keysByTerminal.containsKey(terminal) && index >= 0 && index < xtermKeys.length) {
            return keysByTerminal.get(terminal)[index];
        }

        return null;
    }
}

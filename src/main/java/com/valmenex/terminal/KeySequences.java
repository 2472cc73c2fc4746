/*
 * Holds a static table from TerminalKey to the characters a terminal expects for that key, plus
 * two helpers that turn Android key input into characters. The table is filled once when the class
 * loads. getSequence reads the table. toControlChar maps a symbol to the code it has when combined
 * with Ctrl. charFromKeyEvent resolves the character of a KeyEvent through the device's
 * KeyCharacterMap with Ctrl and Meta removed, so its result can be passed on to toControlChar.
 * Key_Ctrl and Key_Alt get no entry, so looking them up yields null.
 */
package com.valmenex.terminal;

import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import static com.valmenex.terminal.TerminalKey.*;

/**
 * KeySequence class allows to get escape sequece for a terminal key and
 * to get characters from key events.
 */
public class KeySequences {

    /**
     * Hashmap with sequnces for known terminal keys.
     */
    private static HashMap<TerminalKey, char[]> sequences = new HashMap<TerminalKey, char[]>();

    static {
        // Class initialisation runs this before any static method can be called, so getSequence
        // sees the full table on its first call.
        populateSequences();
    }

    /**
     * Fills the map with escape sequences of the known terminal keys
     */
    private static void populateSequences() {
        // Value 27 is the ASCII escape character: Esc sends it alone, and nearly every other
        // sequence below starts with it; Return sends a bare carriage return.
        addSequence(Key_Esc,
                new char[]{27});

        addSequence(Key_Return,
                new char[]{'\r'});

        // Cursor keys in normal mode use ESC [ followed by A, B, C or D for up, down, right and
        // left.
        addSequence(Key_UpArrow,
                new char[]{
                        27, '[', 'A'
                });

        addSequence(Key_DownArrow,
                new char[]{
                        27, '[', 'B'
                });

        addSequence(Key_RightArrow,
                new char[]{
                        27, '[', 'C'
                });

        addSequence(Key_LeftArrow,
                new char[]{
                        27, '[', 'D'
                });

        // The _APP variants send ESC O instead of ESC [, the VT100 application cursor-key form of
        // the same four keys.
        addSequence(Key_UpArrow_APP,
                new char[]{
                        27, 'O', 'A'
                });

        addSequence(Key_DownArrow_APP,
                new char[]{
                        27, 'O', 'B'
                });

        addSequence(Key_RightArrow_APP,
                new char[]{
                        27, 'O', 'C'
                });

        addSequence(Key_LeftArrow_APP,
                new char[]{
                        27, 'O', 'D'
                });

        // Ctrl chords use xterm's parameterised form ESC [ 1 ; m letter, where modifier 5 means
        // Ctrl; the Mac variants below send 9 (Meta) and the Alt up and down entries send 3 (Alt).
        addSequence(Key_CtrlRightArrow,
                new char[]{
                        27, '[', '1', ';', '5', 'C'
                });

        addSequence(Key_CtrlLeftArrow,
                new char[]{
                        27, '[', '1', ';', '5', 'D'
                });

        addSequence(Key_CtrlUpArrow,
                new char[]{
                        27, '[', '1', ';', '5', 'A'
                });

        addSequence(Key_CtrlDownArrow,
                new char[]{
                        27, '[', '1', ';', '5', 'B'
                });

        addSequence(Key_CtrlRightArrowMac,
                new char[]{
                        27, '[', '1', ';', '9', 'C'
                });

        addSequence(Key_CtrlLeftArrowMac,
                new char[]{
                        27, '[', '1', ';', '9', 'D'
                });

        addSequence(Key_CtrlUpArrowMac,
                new char[]{
                        27, '[', '1', ';', '9', 'A'
                });

        addSequence(Key_CtrlDownArrowMac,
                new char[]{
                        27, '[', '1', ';', '9', 'B'
                });

        // Alt left and right send ESC f and ESC b, the word-forward and word-backward keys of
        // readline-style line editing, rather than a modifier sequence.
        addSequence(Key_AltRightArrow,
                new char[]{
                        27, 'f'
                });

        addSequence(Key_AltLeftArrow,
                new char[]{
                        27, 'b'
                });

        addSequence(Key_AltUpArrow,
                new char[]{
                        27, '[', '1', ';', '3', 'A'
                });

        addSequence(Key_AltDownArrow,
                new char[]{
                        27, '[', '1', ';', '3', 'B'
                });

        // F1 to F4 use ESC O followed by P, Q, R or S, and both terminal key lists share these
        // four entries.
        addSequence(Key_F1,
                new char[]{
                        27, 'O', 'P'
                });

        addSequence(Key_F2,
                new char[]{
                        27, 'O', 'Q'
                });

        addSequence(Key_F3,
                new char[]{
                        27, 'O', 'R'
                });

        addSequence(Key_F4,
                new char[]{
                        27, 'O', 'S'
                });

        // xterm F5 to F12 send ESC [ n ~ with n running 15, 17, 18, 19, 20, 21, 23, 24, skipping
        // 16 and 22 as xterm does.
        addSequence(Key_F5_XTERM,
                new char[]{
                        27, '[', '1', '5', '~'
                });

        addSequence(Key_F6_XTERM,
                new char[]{
                        27, '[', '1', '7', '~'
                });

        addSequence(Key_F7_XTERM,
                new char[]{
                        27, '[', '1', '8', '~'
                });

        addSequence(Key_F8_XTERM,
                new char[]{
                        27, '[', '1', '9', '~'
                });

        addSequence(Key_F9_XTERM,
                new char[]{
                        27, '[', '2', '0', '~'
                });

        addSequence(Key_F10_XTERM,
                new char[]{
                        27, '[', '2', '1', '~'
                });

        addSequence(Key_F11_XTERM,
                new char[]{
                        27, '[', '2', '3', '~'
                });

        addSequence(Key_F12_XTERM,
                new char[]{
                        27, '[', '2', '4', '~'
                });

        // F13 to F24 add ;2, the xterm Shift modifier, to tilde codes 11 to 14 and then the F5 to
        // F12 numbers, so F13 is ESC [ 11 ; 2 ~ and F17 is ESC [ 15 ; 2 ~.
        addSequence(Key_F13_XTERM,
                new char[]{
                        27, '[', '1', '1', ';', '2', '~'
                });

        addSequence(Key_F14_XTERM,
                new char[]{
                        27, '[', '1', '2', ';', '2', '~'
                });

        addSequence(Key_F15_XTERM,
                new char[]{
                        27, '[', '1', '3', ';', '2', '~'
                });

        addSequence(Key_F16_XTERM,
                new char[]{
                        27, '[', '1', '4', ';', '2', '~'
                });

        addSequence(Key_F17_XTERM,
                new char[]{
                        27, '[', '1', '5', ';', '2', '~'
                });

        addSequence(Key_F18_XTERM,
                new char[]{
                        27, '[', '1', '7', ';', '2', '~'
                });

        addSequence(Key_F19_XTERM,
                new char[]{
                        27, '[', '1', '8', ';', '2', '~'
                });

        addSequence(Key_F20_XTERM,
                new char[]{
                        27, '[', '1', '9', ';', '2', '~'
                });

        addSequence(Key_F21_XTERM,
                new char[]{
                        27, '[', '2', '0', ';', '2', '~'
                });

        addSequence(Key_F22_XTERM,
                new char[]{
                        27, '[', '2', '1', ';', '2', '~'
                });

        addSequence(Key_F23_XTERM,
                new char[]{
                        27, '[', '2', '3', ';', '2', '~'
                });

        addSequence(Key_F24_XTERM,
                new char[]{
                        27, '[', '2', '4', ';', '2', '~'
                });

        // VT100 F5 to F10 use ESC O followed by a single letter instead of a numbered tilde
        // sequence.
        addSequence(Key_F5_VT100,
                new char[]{
                        27, 'O', 't'
                });

        addSequence(Key_F6_VT100,
                new char[]{
                        27, 'O', 'u'
                });

        addSequence(Key_F7_VT100,
                new char[]{
                        27, 'O', 'v'
                });

        addSequence(Key_F8_VT100,
                new char[]{
                        27, 'O', 'I'
                });

        addSequence(Key_F9_VT100,
                new char[]{
                        27, 'O', 'w'
                });

        addSequence(Key_F10_VT100,
                new char[]{
                        27, 'O', 'x'
                });

        // Page Up and Page Down, like Insert and Delete further down, use the ESC [ n ~ form, with
        // n as 5, 6, 2 and 3.
        addSequence(Key_Page_Up,
                new char[]{
                        27, '[', '5', '~'
                });

        addSequence(Key_Page_Down,
                new char[]{
                        27, '[', '6', '~'
                });

        // Home and End have a normal form with ESC [ and an application form with ESC O, mirroring
        // the arrow keys.
        addSequence(Key_Home,
                new char[]{
                        27, '[', 'H'
                });

        addSequence(Key_End,
                new char[]{
                        27, '[', 'F'
                });

        addSequence(Key_Home_APP,
                new char[]{
                        27, 'O', 'H'
                });

        addSequence(Key_End_APP,
                new char[]{
                        27, 'O', 'F'
                });

        addSequence(Key_Insert,
                new char[]{
                        27, '[', '2', '~'
                });

        addSequence(Key_Delete,
                new char[]{
                        27, '[', '3', '~'
                });

        // Backspace sends 127 (DEL) rather than 8, the byte most terminal programs treat as erase.
        addSequence(Key_BackSpace,
                new char[]{127});
    }

    /**
     * Add sequnce to the hash map
     *
     * @param key key
     * @param chars array of sequence symbols
     */
    private static void addSequence(TerminalKey key, char... chars) {
        // The varargs array is copied into a fresh array of the same length. The copy is what the
        // table stores and what getSequence later hands out, so callers must not modify the
        // returned array.
        char data[] = new char[chars.length];

        int i = 0;

        for (char symbol : chars) {
            data[i] = symbol;
            i++;
        }

        sequences.put(key, data);
    }

    /**
     * Get control char code for a symbol: '@'..'_' (case insensitive) give 0..31,
     * ' ' and '2' give 0, '7' and '?' give 127, '`' and '~' give 30,
     * other symbols are returned as is.
     *
     * @param ch symbol char
     * @return terminal symbol char
     */
    public static char toControlChar(char ch) {
        // Uppercasing first moves a to z into the '@'..'_' range: 'c' becomes 'C' (67), and 67 -
        // 64 = 3, the code Ctrl+C sends; '[' (91) gives 27, the escape character.
        char upper = Character.toUpperCase(ch);

        if (upper <= '_' && upper >= '@') {
            return (char) (upper - '@');
        } else if (ch == ' ' || ch == '2') {
            return 0;
        } else if (ch == '7' || ch == '?') {
            return 127;
        } else if (ch == '`' || ch == '~') {
            return 30;
        }

        // Any other symbol, such as '1' or a non-ASCII letter, is returned in its original case
        // and unchanged.
        return ch;
    }

    /**
     * Method for getting char from key code
     *
     * @param keyCode is a payload from onKey(KeyCode)
     * @param event is a KeyEvent returned from onKey(Event)
     * @return character
     * @throws UnsupportedEncodingException if ASCII encoding is not supported
     */
    public static char charFromKeyEvent(int keyCode, KeyEvent event) throws UnsupportedEncodingException {
        // Uses the character map of the device that produced the event, so each key resolves as
        // that keyboard's layout defines it.
        KeyCharacterMap kmap = KeyCharacterMap.load(event.getDeviceId());
        int meta = event.getMetaState();

        // left Alt drops all Alt state; Ctrl and Meta state are always dropped
        if ((meta & KeyEvent.META_ALT_LEFT_ON) != 0)
            meta = meta & (~KeyEvent.META_ALT_MASK);
        // Without Ctrl and Meta in the meta state, a chord such as Ctrl+C resolves to its base
        // character 'c', which is the input toControlChar expects.
        meta = meta & ~(KeyEvent.META_CTRL_MASK);
        meta = meta & ~(KeyEvent.META_META_MASK);

        // The map gives 0 when this key and meta state produce no character; only a nonzero result
        // is returned directly.
        char ch = (char) kmap.get(keyCode, meta);
        if ((byte) ch != 0) {
            return ch;
        }

        // fall back to the characters of the event
        String str = new String(event.getCharacters().getBytes(), "ASCII");
        // Only the first character of the event's text is used; an empty string falls through to
        // 0.
        if (str.length() > 0) {
            return str.toCharArray()[0];
        }

        // Zero tells the caller that no character could be found for the event.
        return 0;
    }

    /**
     * Returns null for keys with no entry, such as Key_Ctrl and Key_Alt.
     */
    public static char[] getSequence(TerminalKey key) {
        return sequences.get(key);
    }
}

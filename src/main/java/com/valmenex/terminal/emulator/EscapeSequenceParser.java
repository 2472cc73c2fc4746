/*
 * Turns a character stream into TerminalEmulator calls using a small state machine. Plain
 * characters go straight to the emulator, and ESC starts a sequence whose progress is kept in
 * state between calls, so a sequence split across two write calls carries on in the next one.
 * Numeric parameters after ESC [ (and private-mode ones after '?') collect in params until a final
 * character applies them, after which resetSequence clears them and returns to state 0. OSC
 * characters are handed one by one to an EscapeSequenceHandler, whose return value becomes the
 * next state. Inside a sequence, characters that match no case go to handleControlCode, and many
 * known final characters are accepted and dropped.
 */
package com.valmenex.terminal.emulator;

import com.valmenex.terminal.emulator2.TerminalEmulator;

public class EscapeSequenceParser {

    private int state = 0;
    /**
     * Index of the parameter being filled; ';' advances it, and it is clamped at 29, the last slot
     * of params.
     */
    private int paramIndex = 0;
    /**
     * Parameters of the current CSI sequence. Slots above paramIndex are always 0, so a parameter
     * that was not sent reads as 0; for example ESC[5H leaves params[1] at 0.
     */
    private int[] params = new int[30];

    /**
     * Receives every character while state is 3, along with the emulator, and returns the state to
     * continue in.
     */
    private final EscapeSequenceHandler stringParser = new EscapeSequenceHandler();
    private TerminalEmulator emulator;

    public EscapeSequenceParser(TerminalEmulator emulator) {
        this.emulator = emulator;
    }

    /**
     * Processes a raw string sequence
     *
     * @param data characters to process
     */
    public void write(String data) {
        // Characters are fed one at a time and nothing is reset here, so a sequence cut between
        // two calls continues in the next; a null data throws NullPointerException.
        char[] dataChars = data.toCharArray();
        int dataLength = data.length();
        for (int i = 0; i < dataLength; i++) {
            char c = dataChars[i];
            processChar(c);
        }
    }

    // States: 0 normal, 1 after ESC, 2 CSI, 3 OSC string, 4/5 charset selection,
    // 6 after ESC #, 7 CSI with '?' (private modes)
    private void processChar(char c) {
        switch (state) {
            case 0:
                // Only ESC starts a sequence; every other character, control characters included,
                // goes to emulator.processChar unchanged.
                if (c == '\u001b') {
                    state = 1;
                } else {
                    emulator.processChar(c);
                }
                break;

            case 1:
                // Each case either moves to a deeper state or acts on the emulator and returns to
                // state 0.
                switch (c) {
                    case '[':
                        state = 2;
                        break;
                    case '#':
                        state = 6;
                        break;
                    case '6':
                        state = 0;
                        resetSequence();
                        break;
                    case 'D':
                        // IND (ESC D) moves cursor down
                        emulator.moveCursorVertical(false);
                        state = 0;
                        resetSequence();
                        break;
                    case 'M':
                        // RI (ESC M) moves cursor up
                        emulator.moveCursorVertical(true);
                        state = 0;
                        resetSequence();
                        break;
                    case '7':
                        // DECSC (ESC 7) save cursor position
                        emulator.saveCursor();
                        state = 0;
                        break;
                    case '8':
                        // recall cursor
                        emulator.restoreCursor();
                        state = 0;
                        break;
                    case 'E':
                        // Cursor next line and scroll
                        emulator.reverseIndex();
                        state = 0;
                        resetSequence();
                        break;
                    case '\\':
                        // String Terminator ESC \
                        state = 0;
                        resetSequence();
                        break;
                    case ']':
                        // OSC ESC ]
                        state = 3;
                        break;
                    case '(':
                        state = 4;
                        break;
                    case ')':
                        state = 5;
                        break;
                    // ESC ? goes straight to private-mode handling without '[', so ESC ?25l ends
                    // in the same setPrivateMode(25, false) call as ESC [?25l.
                    case '?':
                        state = 7;
                        break;
                    case 'H':
                        // tab set
                        emulator.setTabStop();
                        state = 0;
                        break;
                    case 'W':
                        emulator.setBufferAutoWrap(false);
                        state = 0;
                        break;
                    case 'V':
                        emulator.setBufferAutoWrap(true);
                        state = 0;
                        break;
                    // These characters end the sequence without any emulator call.
                    case '=':
                    case '>':
                        state = 0;
                        break;
                    case 'l':
                    case 'm':
                        state = 0;
                        break;
                    // unsupported, do nothing
                    case 'c':
                        // reset terminal
                    case 'N':
                        // single shift 2
                    case 'O':
                        // single shift 3
                    case '~':
                        // invoke G1
                    case '}':
                        // invoke G2 as gl
                    case '|':
                        // invoke G3 as gl
                    case 'n':
                    case 'o':
                        // invoke G2, G3
                    case 'F':
                        // cursor lower left
                    case 'P':
                        // DCS
                    case 'X':
                        // SOS
                    case 'Z':
                        // DECID - terminal ID query
                    default:
                        // Every character listed above, and any unknown one, ends the sequence
                        // with no call. Params need no reset here because they are only filled in
                        // states 2 and 7.
                        state = 0;
                        break;
                }
                break;

            case 6:
                // Handles the character after ESC #.
                switch (c) {
                    case '8':
                        emulator.fillWithTestPattern();
                        state = 0;
                        break;
                    case '6':
                    case '5':
                    case '4':
                    case '3':
                        // unsupported, do nothing
                        state = 0;
                        break;
                    default:
                        // Any other character after ESC # is passed to handleControlCode, and the
                        // sequence ends.
                        emulator.handleControlCode(c);
                        state = 0;
                        break;
                }
                break;

            case 2:
                switch (c) {
                    // ';' starts the next parameter at 0. Past 30 parameters the index stays on
                    // the last slot without zeroing it, so later digits are appended to that
                    // slot's value and the array is never overrun.
                    case ';':
                        paramIndex++;
                        if (paramIndex < params.length) {
                            params[paramIndex] = 0;
                        } else {
                            paramIndex = params.length - 1;
                        }
                        break;
                    case 'm':
                        // Passes the whole array and the index of the last parameter filled;
                        // ESC[1;31m calls applySgrParams(params, 1) with params[0]=1 and
                        // params[1]=31.
                        emulator.applySgrParams(params, paramIndex);
                        resetSequence();
                        break;
                    // Keeps the parameters gathered so far and switches to private-mode handling.
                    case '?':
                        state = 7;
                        break;
                    case 'i':
                        // printer
                        resetSequence();
                        break;
                    case 'n':
                        emulator.handleStatusReport(params[0], false);
                        resetSequence();
                        break;
                    case ' ':
                        // A space is an intermediate character. A value above 6 abandons the
                        // sequence; otherwise the state stays 2 and the parameters are kept until
                        // a final character such as 'q', which the ignored group below resets.
                        if (params[paramIndex] > 6) {
                            resetSequence();
                        }
                        // Cursor shape
                        break;
                    // The count cases read only params[0] and treat 0 or a missing parameter as 1,
                    // so ESC[L and ESC[0L both pass 1.
                    case 'L':
                        // Insert lines
                        emulator.deleteLines(params[0] != 0 ? params[0] : 1);
                        resetSequence();
                        break;
                    case 'M':
                        // delete lines
                        emulator.insertLines(params[0] != 0 ? params[0] : 1);
                        resetSequence();
                        break;
                    case 'P':
                        // Delete chars in current row
                        emulator.clearCharacters(params[0] != 0 ? params[0] : 1);
                        resetSequence();
                        break;

                    case 'X':
                        // erase (replace with space) N characters
                        emulator.deleteCharacters(params[0] != 0 ? params[0] : 1);
                        resetSequence();
                        break;

                    case 'c':
                        // terminal id request
                        emulator.writeToHost(emulator.getTerminalId());
                        resetSequence();
                        break;

                    // params[0] is passed as given here and in the 'g' and 'e' cases, so a missing
                    // count reaches the emulator as 0, not 1.
                    case 'b':
                        // repeat the last char n times
                        emulator.repeatLastChar(params[0]);
                        resetSequence();
                        break;

                    case 'g':
                        // clear tabs
                        emulator.clearTabStops(params[0]);
                        resetSequence();
                        break;

                    case 'e':
                        // row relative
                        emulator.moveCursorRowBy(params[0]);
                        resetSequence();
                        break;

                    // unsupported, do nothing
                    case 'a':
                        //column relative
                    case 's':
                        //save cursor Position (SCO)
                    case 'u':
                        //restore cursor Position (SCO)
                    case 'x':
                    case 'w':
                    case 'z':
                    case '{':
                    case '|':
                    case '}':
                    case '~':
                    case 'v':
                    case 'q':
                    case 't':
                    case 'p':
                    case 'y':
                        resetSequence();
                        break;

                    // Converts a 1-based column to 0-based, reading 0 as 1: ESC[5` moves to column
                    // 4, and ESC[` moves to column 0.
                    case '`':
                        //character position absolute (column)
                        emulator.moveToColumn((params[0] == 0 ? 1 : params[0]) - 1);
                        resetSequence();
                        break;

                    case 'd':
                        // params[0] is passed as given, with no default or offset.
                        emulator.moveCursorToRow(params[0]);
                        resetSequence();
                        break;

                    case 'S':
                        emulator.scrollUpLines(params[0] != 0 ? params[0] : 1);
                        resetSequence();
                        break;

                    case 'T':
                        emulator.scrollDownLines(params[0] != 0 ? params[0] : 1);
                        resetSequence();
                        break;

                    case 'G':
                        // Uses the same column conversion as '`' but goes through
                        // setCursorPosition and keeps the current row; ESC[10G puts the cursor at
                        // column 9.
                        emulator.setCursorPosition(
                                (params[0] == 0 ? 1 : params[0]) - 1,
                                emulator.getCursorY(),
                                1
                        );
                        resetSequence();
                        break;

                    case '@':
                        emulator.eraseCharacters(params[0] != 0 ? params[0] : 1);
                        resetSequence();
                        break;

                    case 'Z':
                        emulator.reverseFeedLines(params[0] != 0 ? params[0] : 1);
                        resetSequence();
                        break;

                    case 'I':
                        emulator.feedLines(params[0] != 0 ? params[0] : 1);
                        resetSequence();
                        break;

                    case 'F':
                        // Moves up n rows (default 1) and goes to column 0; 'E' below does the
                        // same moving down.
                        emulator.setCursorPosition(
                                0,
                                emulator.getCursorY() - (params[0] != 0 ? params[0] : 1),
                                1
                        );
                        resetSequence();
                        break;

                    case 'E':
                        emulator.setCursorPosition(
                                0,
                                emulator.getCursorY() + (params[0] != 0 ? params[0] : 1),
                                1
                        );
                        resetSequence();
                        break;

                    case 'J':
                        // A missing parameter reads as 0, so ESC[J passes mode 0.
                        emulator.eraseDisplay(params[0]);
                        resetSequence();
                        break;

                    case 'K':
                        emulator.eraseLine(params[0]);
                        resetSequence();
                        break;

                    case 'l':
                        // Only the first parameter is applied, so ESC[4;20h sets mode 4 alone.
                        emulator.setAnsiMode(params[0], false);
                        resetSequence();
                        break;

                    case 'h':
                        emulator.setAnsiMode(params[0], true);
                        resetSequence();
                        break;

                    // Both margins are converted from 1-based: ESC[5;20r calls setMargins(4, 19),
                    // and with no parameters both arrive as -1.
                    case 'r':
                        // decstbm
                        emulator.setMargins(params[0] - 1, params[1] - 1);
                        resetSequence();
                        break;

                    case 'A':
                        // Relative moves A to D add or subtract n (default 1) from the current
                        // column or row: ESC[3A moves up three rows, and ESC[C moves one column
                        // right.
                        emulator.setCursorPosition(
                                emulator.getCursorColumn(),
                                emulator.getCursorY() - (params[0] != 0 ? params[0] : 1),
                                1
                        );
                        resetSequence();
                        break;

                    case 'B':
                        emulator.setCursorPosition(
                                emulator.getCursorColumn(),
                                emulator.getCursorY() + (params[0] != 0 ? params[0] : 1),
                                1
                        );
                        resetSequence();
                        break;

                    case 'C':
                        emulator.setCursorPosition(
                                emulator.getCursorColumn() + (params[0] != 0 ? params[0] : 1),
                                emulator.getCursorY(),
                                1
                        );
                        resetSequence();
                        break;

                    case 'D':
                        emulator.setCursorPosition(
                                emulator.getCursorColumn() - (params[0] != 0 ? params[0] : 1),
                                emulator.getCursorY(),
                                1
                        );
                        resetSequence();
                        break;

                    // Row comes first, then column, both 1-based. ESC[5;10H gives column 9 and row
                    // 4, plus the scroll top when the buffer reports its cursor visible; that same
                    // flag picks the last argument, 2 or 0.
                    case 'H':
                    case 'f':
                        // cursor Position
                        emulator.setCursorPosition(
                                params[1] - 1,
                                (emulator.getBuffer().isCursorVisible()
                                        ? emulator.getScrollTop() : 0) + params[0] - 1,
                                emulator.getBuffer().isCursorVisible() ? 2 : 0);
                        resetSequence();
                        break;

                    default:
                        // Digits extend the current parameter. Any other unmatched character goes
                        // to handleControlCode while the sequence stays open, so its parameters
                        // survive.
                        if (c >= '0' && c <= '9') {
                            // accumulate numeric parameters
                            accumulateDigit(c);
                        } else {
                            emulator.handleControlCode(c);
                        }
                        break;
                }
                break;

            case 7:
                switch (c) {
                    case 'J':
                    case 'K':
                        resetSequence();
                        break;

                    case 'i':
                        // print
                        resetSequence();
                        break;

                    case 'n':
                        emulator.handleStatusReport(params[0], false);
                        resetSequence();
                        break;

                    // Only the first parameter is applied: ESC[?25l calls setPrivateMode(25,
                    // false), and ESC[?1;25h sets mode 1 only.
                    case 'h':
                        // private mode on
                        emulator.setPrivateMode(params[0], true);
                        resetSequence();
                        break;

                    case 'l':
                        // private mode off
                        emulator.setPrivateMode(params[0], false);
                        resetSequence();
                        break;

                    case 's':
                        // save DEC Private
                    case 'r':
                        // restore DEC Private
                        resetSequence();
                        break;

                    case ';':
                        // Same separator and clamping as in state 2.
                        paramIndex++;
                        if (paramIndex < params.length) {
                            params[paramIndex] = 0;
                        } else {
                            paramIndex = params.length - 1;
                        }
                        break;

                    default:
                        if (c >= '0' && c <= '9') {
                            // accumulate numeric parameters
                            accumulateDigit(c);
                        } else {
                            emulator.handleControlCode(c);
                        }
                        break;
                }
                break;

            case 3:
                // The parser stays in state 3 until the handler returns a different value.
                state = stringParser.processChar(c, emulator);
                break;

            case 4:
            case 5:
                // '(' and ')' share this handling, so both change the same charset object of the
                // current buffer.
                switch (c) {
                    case '0':
                        emulator.getBuffer().getCharset().setInverse(true);
                        state = 0;
                        break;

                    case 'A':
                    case 'B':
                        emulator.getBuffer().getCharset().setInverse(false);
                        state = 0;
                        break;

                    default:
                        // Any other character here goes to handleControlCode, and the sequence
                        // ends.
                        emulator.handleControlCode(c);
                        state = 0;
                        break;
                }

                break;
        }
    }

    /**
     * Appends one decimal digit to the current parameter and saturates at Integer.MAX_VALUE. From
     * 214748364 the digit 7 gives 2147483647, while 8 fails the check because (2147483647-8)/10 is
     * 214748363, so MAX_VALUE is stored.
     */
    private void accumulateDigit(char c) {
        int digit = c - '0';
        int value = params[paramIndex];
        if (value > (Integer.MAX_VALUE - digit) / 10) {
            params[paramIndex] = Integer.MAX_VALUE;
        } else {
            params[paramIndex] = value * 10 + digit;
        }
    }

    /**
     * Clears only slots 0 to paramIndex, which is enough because higher slots are never written.
     * Then it returns to state 0 so the next ESC starts fresh.
     */
    private void resetSequence() {
        state = 0;
        for (int i = 0; i <= paramIndex; i++) {
            params[i] = 0;
        }
        paramIndex = 0;
    }
}

/*
 * Builds a TerminalEmulator of the given size with the VT100 attribute bytes only for exactly
 * "vt100" (case-sensitive), and the VT102 bytes otherwise.
 */
package com.valmenex.terminal.emulator2;

public class EmulatorFactory {
    public static TerminalEmulator createEmulator(String terminalType, int columns, int rows) {
        if (terminalType.equals("vt100")) {
            return new TerminalEmulator(columns, rows, EscapeCodes.DEVICE_ATTRIBUTES_VT100);
        } else {
            return new TerminalEmulator(columns, rows, EscapeCodes.DEVICE_ATTRIBUTES_VT102);
        }
    }
}

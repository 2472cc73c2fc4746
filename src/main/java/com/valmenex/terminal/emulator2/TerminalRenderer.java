package com.valmenex.terminal.emulator2;

/**
 * Draws the screen of a terminal emulator with its color scheme.
 */
public class TerminalRenderer extends EmulatorRenderer {

    /**
     * All drawing comes from EmulatorRenderer; this class only passes the emulator on.
     */
    public TerminalRenderer(TerminalEmulator emulator) {
        super(emulator);
    }
}

package com.valmenex.terminal.emulator2;

/**
 * Copy of the visible cells of the emulator screen, taken for drawing.
 */
public class ScreenSnapshot extends ScreenBuffer {

    /**
     * The argument order is rows, then columns.
     */
    public ScreenSnapshot(int rows, int columns, long[][] cells) {
        super(columns, rows, cells);
    }
}

/*
 * Holds a grid of long cells with its size; getCells returns the stored array itself, so callers
 * share the same rows.
 */
package com.valmenex.terminal.emulator2;

public class ScreenBuffer {
    private long[][] cells;
    private int columns;
    private int rows;

    public ScreenBuffer(int columns, int rows, long[][] cells) {
        this.cells = cells;
        this.columns = columns;
        this.rows = rows;
    }

    public long[][] getCells() {
        return cells;
    }
}

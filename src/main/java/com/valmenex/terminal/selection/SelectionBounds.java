/*
 * Holds the shared geometry of a terminal selection. It keeps handle positions in pixels inside
 * the view padding, the selection's start and end as buffer cells, and the view, grid and cell
 * sizes used to convert between them. The touch handler writes handle pixels and passes the same
 * pixels to setSelectionStart and setSelectionEnd, which keeps the cells in step. The renderer
 * reads the handles plus padding to draw. setGridSize and the handle size setters must run before
 * the selection setters, because the pixel-to-cell conversion uses them.
 */
package com.valmenex.terminal.selection;

import android.graphics.Point;

import com.valmenex.terminal.util.DisplayUtils;

public class SelectionBounds {
    private int  paddingTop    = 0;
    private int  paddingBottom = 0;
    private int  paddingLeft   = 0;
    private int  paddingRight  = 0;

    /**
     * Handle points are pixel positions inside the padded area. As the touch handler sets them,
     * the left handle's y is the top of its row and the right handle's y is the bottom of its row.
     */
    private Point leftHandle   = new Point(0, 0);
    private Point rightHandle  = new Point(40, 0);
    private Point middleHandle = new Point(0, 0);

    /**
     * Start and end are (column, absolute buffer row) cells. Their y adds the buffer's top row to
     * the visible row.
     */
    private Point selectionStart = new Point();
    private Point selectionEnd   = new Point();

    private int rowCount;
    private int columnCount;

    /**
     * handleHeight and handleWidth are set from the line height and character width, and serve as
     * the cell size in pixel-to-cell conversion.
     */
    private int handleHeight;
    private int handleWidth;
    private int terminalWidth;
    private int terminalHeight;

    public SelectionBounds() {}

    public void setLeftHandle(int x, int y) {
        leftHandle.x = x;
        leftHandle.y = y;
    }

    public void setLeftHandleY(int y) {
        leftHandle.y = y;
    }

    /**
     * Returns the stored Point itself, so the caller sees later setter calls through it.
     */
    public Point getLeftHandle() {
        return leftHandle;
    }

    public void setRightHandle(int x, int y) {
        rightHandle.x = x;
        rightHandle.y = y;
    }

    public void setRightHandleY(int y) {
        rightHandle.y = y;
    }

    public Point getRightHandle() {
        return rightHandle;
    }

    public void setMiddleHandle(int x, int y) {
        middleHandle.x = x;
        middleHandle.y = y;
    }

    public Point getMiddleHandle() {
        return middleHandle;
    }

    /**
     * Converts the pixel to a visible row and column using the current grid size and cell size,
     * then offsets the row by bufferScrollTop. Example: a pixel that maps to visible row 2 with
     * bufferScrollTop 30 gives start row 32.
     */
    public void setSelectionStart(int x, int y, int bufferScrollTop) {
        int row = DisplayUtils.pixelToCell(y, rowCount, handleHeight);
        int column = DisplayUtils.pixelToCellFloat(x, columnCount, handleWidth);

        selectionStart.x = column;
        selectionStart.y = row + bufferScrollTop;
    }

    public Point getSelectionStart() {
        return selectionStart;
    }

    /**
     * Uses the same pixel-to-cell conversion as setSelectionStart and stores the result into
     * selectionEnd.
     */
    public void setSelectionEnd(int x, int y, int bufferScrollTop) {
        selectionEnd.x = x;
        selectionEnd.y = y;

        int row = DisplayUtils.pixelToCell(y, rowCount, handleHeight);
        int column = DisplayUtils.pixelToCellFloat(x, columnCount, handleWidth);

        selectionEnd.x = column;
        selectionEnd.y = row + bufferScrollTop;
    }

    public Point getSelectionEnd() {
        return selectionEnd;
    }

    public void setHandleHeight(int handleHeight) {
        this.handleHeight = handleHeight;
    }

    public int getHandleHeight() {
        return handleHeight;
    }

    public void setHandleWidth(int handleWidth) {
        this.handleWidth = handleWidth;
    }

    public int getHandleWidth() {
        return handleWidth;
    }

    public void setTerminalWidth(int terminalWidth) {
        this.terminalWidth = terminalWidth;
    }

    public int getTerminalWidth() {
        return terminalWidth;
    }

    public void setTerminalHeight(int terminalHeight) {
        this.terminalHeight = terminalHeight;
    }

    public int getTerminalHeight() {
        return terminalHeight;
    }

    /**
     * The row and column counts bound the pixel-to-cell conversions; the touch handler sets them
     * from the emulator in setModel.
     */
    public void setGridSize(int rowCount, int columnCount) {
        this.rowCount = rowCount;
        this.columnCount = columnCount;
    }

    public int getPaddingTop() {
        return paddingTop;
    }

    public void setPaddingTop(int paddingTop) {
        this.paddingTop = paddingTop;
    }

    public void setPaddingBottom(int paddingBottom) {
        this.paddingBottom = paddingBottom;
    }

    public int getPaddingLeft() {
        return paddingLeft;
    }

    public void setPaddingLeft(int paddingLeft) {
        this.paddingLeft = paddingLeft;
    }

    public void setPaddingRight(int paddingRight) {
        this.paddingRight = paddingRight;
    }
}

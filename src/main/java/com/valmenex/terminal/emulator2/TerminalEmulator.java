/*
 * Emulates a character terminal on two screen buffers, a main one and an alternate one, and keeps
 * whichever is active in `buffer` so that every cursor, erase, scroll and print operation acts on
 * that buffer alone. Incoming characters enter through processChar, which either runs a control
 * code or prints with deferred auto-wrap, while the sequence methods change margins, modes,
 * attributes and tab stops. Each change flags the affected visible rows in a per-row dirty array,
 * and notifyRedraw asks the callback to repaint. resize reflows stored lines for a new width and
 * then a new height while input is suspended, and drawing is handed to a TerminalRenderer built
 * around this object.
 */
package com.valmenex.terminal.emulator2;

import android.graphics.Canvas;
import android.graphics.Point;

import com.crashlytics.android.Crashlytics;
import com.valmenex.terminal.TerminalListener;
import com.valmenex.terminal.attr.ColorScheme;
import com.valmenex.terminal.attr.ColorSchemes;
import com.valmenex.terminal.attr.TerminalSettings;
import com.valmenex.terminal.attr.TextAttributes;
import com.valmenex.terminal.completion.CompletionSnapshot;
import com.valmenex.terminal.emulator.CellUtils;
import com.valmenex.terminal.emulator.ScreenBuffer;
import com.valmenex.terminal.util.DisplayUtils;
import com.valmenex.terminal.util.report.ErrorReporter;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import logging.core.Logger2;

import java.util.Arrays;
import java.util.Locale;

/**
 * Terminal emulator interface. Process all sequences, send key events and control
 * terminal by calling methods of this class.
 *
 */
public class TerminalEmulator {

    /**
     * Receives onRefresh from notifyRedraw and onReset from bell; while it is null both calls do
     * nothing.
     */
    private ScreenListener callback;

    /**
     * Slot 0 holds the main screen and slot 1 the alternate screen; setAlternateScreen chooses
     * which one `buffer` refers to.
     */
    private ScreenBuffer[] buffers = new ScreenBuffer[2];
    /**
     * The active buffer; getRows, getColumns and every cursor getter read it, so it must be
     * assigned before anything else runs.
     */
    private ScreenBuffer buffer;
    private boolean alternateScreen;

    /**
     * When false, notifyRedraw returns before reaching the callback; changed only by
     * setOnlineMode.
     */
    private boolean onlineMode = true;

    /**
     * Dirty lines of the display to re-paint.
     */
    private boolean[] tabStops;

    /**
     * Main-screen scroll region as zero-based inclusive visible rows; getScrollTop and
     * getScrollBottom return these only while the alternate screen is off.
     */
    private int marginTop, marginBottom;
    /**
     * Scroll region used while the alternate screen is active; on entering it, setAlternateScreen
     * copies the main margins here, so the alternate screen starts with the same region.
     */
    private int savedMarginTop, savedMarginBottom;

    /**
     * Set by private mode 5 and setReverseVideo, and only read back through isReverseVideo.
     */
    private boolean reverseVideo;

    /**
     * Set by ANSI mode 20 or private mode 20 and only read back through isLineFeedMode.
     */
    private boolean lineFeedMode;
    /**
     * Starts true in initBuffers and is switched by private mode 25.
     */
    private boolean active;

    /**
     * Target for bytes sent back to the host and for the column-mode resize request;
     * setAlternateScreen also resizes only when it is set.
     */
    private TerminalListener listener;
    /**
     * While true, processChar drops input and notifyRedraw does nothing; resize holds it true for
     * the whole reflow.
     */
    private boolean suspended;

    /**
     * Saved cursor positions for the main and the alternate screen.
     */
    private int savedCol, savedRow, altSavedCol, altSavedRow;

    /**
     * Kept exactly as passed to the constructor and handed back by getTerminalId.
     */
    private byte[] terminalId;

    /**
     * Built last in the constructor with a reference to this emulator; it holds the color scheme
     * and does all drawing.
     */
    private final TerminalRenderer renderer;

    /**
     * Set by private mode 1 and exposed through isCursorKeysControlled.
     */
    private boolean cursorControlledByCsi;

    /**
     * Window and icon titles are only stored by the setters here.
     */
    private String windowTitle;
    private String iconTitle;

    /**
     * Starts as a default instance until setRenderSettings replaces it; its line height drives
     * getCursorPixelY and the canvas shift in both draw methods.
     */
    private TerminalSettings renderSettings = new TerminalSettings();
    /**
     * Completion snapshot; while non-null, isCompletionHintEnabled is true and getCursorPoint
     * returns a point.
     */
    private CompletionSnapshot cursor;
    private String pendingText;

    /**
     * Set true by setPendingText and cleared only through setTextPending(false); getPendingText
     * leaves it unchanged.
     */
    private boolean textPending = false;

    /**
     * Buffers, margins and the dirty array are set up first, so they are ready before the renderer
     * is created with a reference to this object. Both saved cursor slots start at the top-left
     * corner.
     */
    public TerminalEmulator(int columns, int rows, byte[] terminalId) {

        initBuffers(columns, rows);

        savedCol = 0;
        savedRow = 0;
        altSavedCol = 0;
        altSavedRow = 0;

        this.terminalId = terminalId;

        renderer = new TerminalRenderer(this);
    }

    /**
     * Init buffers.
     *
     * @param columns Number of columns
     * @param rows    Number of rows
     */

    private void initBuffers(int columns, int rows) {
        // Both screens get the same starting size, so the first switch to the alternate screen
        // finds matching sizes and does not trigger a resize.
        buffers[0] = new ScreenBuffer(columns, rows);
        buffers[1] = new ScreenBuffer(columns, rows);
        // The main screen is active at start, and getRows below reads from it.
        buffer = buffers[0];
        active = true;

        // The dirty array is sized from getRows, so it depends on `buffer` being assigned just
        // above.
        allocateDirtyLines();
        // A fresh screen has never been drawn, so every row starts dirty.
        markAllDirty();

        // resetState takes the bottom margins from getRows, so it too must follow the buffer
        // assignment.
        resetState();
    }

    /**
     * Reset state to default
     */
    private void resetState() {
        lineFeedMode = false;
        reverseVideo = false;
        alternateScreen = false;

        // Clears any suspension, so input is accepted right after construction.
        setSuspended(false);

        marginTop = 0;
        // Margins span the whole screen; for 24 rows they are 0..23, which makes hasScrollRegion
        // false.
        marginBottom = getRows() - 1;
        savedMarginTop = 0;
        savedMarginBottom = getRows() - 1;
    }

    /**
     * BEL is reported to the callback as onReset; with no callback it is ignored.
     */
    protected void bell() {
        if (callback != null)
            callback.onReset();
    }

    /**
     * Rows outside 0..length-1 are ignored, so callers may pass -1; scrollUp and scrollDown do
     * exactly that with top - 1 when top is 0.
     */
    protected void markLineDirty(int row) {
        if (row >= 0 && row < tabStops.length)
            tabStops[row] = true;
    }

    /**
     * The end is exclusive: (3, 6) marks rows 3, 4 and 5, and start >= end marks nothing.
     */
    protected void markLinesDirty(int start, int end) {
        for (int c = start; c < end; c++)
            markLineDirty(c);
    }

    private void clearAllDirty() {
        Arrays.fill(tabStops, false);
    }

    /**
     * The new array is all false, so callers must mark rows afterwards, as resize and initBuffers
     * do.
     */
    private void allocateDirtyLines() {
        tabStops = new boolean[getRows()];
    }

    private void markAllDirty() {
        Arrays.fill(tabStops, true);
    }

    /**
     * Returns true for every value from 0x00 to 0x1F and for the two extra listed values,
     * including ones with no case such as 0x00, which are swallowed silently. False tells
     * processChar the value is printable.
     */
    public boolean handleControlCode(int ch) {
        if (ch >= 0x00 && ch <= 0x1F || ch == 0xFFFD || ch == 0xAFAF) {
            switch (ch) {
                // This value backspaces with a false flag and marks nothing here; processChar
                // marks the cursor line after this method returns.
                case 0xAFAF:
                    buffer.backspace(false);
                    break;
                case 0x07:
                    bell();
                    break;
                // BS backspaces with a true flag and flags the cursor row.
                case 0x08:
                    buffer.backspace(true);
                    markLineDirty(getCursorY());
                    break;
                // TAB moves to the buffer's next tab stop.
                case 0x09:
                    buffer.nextTabStop();
                    markLineDirty(getCursorY());
                    break;
                // LF, VT and FF all go through linefeed.
                case 0x0A:
                case 0x0B:
                case 0x0C:
                    linefeed();
                    break;
                // CR writes '\n' through overwriteChar at the cursor before the cursor returns to
                // column 0.
                case 0x0D:
                    buffer.overwriteChar('\n');
                    buffer.carriageReturn();
                    break;
                // SO and SI turn the inverse flag of the current text attributes on and off.
                case 0x0E:
                    buffer.getCharset().setInverse(true);
                    break;
                case 0x0F:
                    buffer.getCharset().setInverse(false);
                    break;
            }
            return true;
        }
        return false;
    }

    /**
     * Scrolls when the cursor is on the bottom margin, or at or below it on the last screen row;
     * otherwise the cursor moves down one row. With margins 5..10 on 24 rows, a cursor on row 10
     * scrolls rows 5..10 up and stays on row 10, a cursor on row 7 moves to 8, and a cursor on row
     * 15 moves to 16.
     */
    protected void linefeed() {
        int y = getCursorY();
        int scrollBot = getScrollBottom();
        int scrollTop = getScrollTop();


        if (y >= scrollBot && (y >= getRows() - 1 || y <= getScrollBottom())) {
            // With a region, only the region's rows shift and the cursor row stays put.
            if (hasScrollRegion()) {
                scrollUp(hasScrollRegion(), scrollTop, scrollBot);
            } else {
                // if y == mRows - 1 then buffer is expanding
                if (y < getRows() - 1) {
                    return;
                }

                // Add blank line and scroll to bottom

                buffer.lineFeed();
                // Re-applies the visible row against the screen offset as it stands after
                // buffer.lineFeed, then blanks that row.
                setCursorY(y);
                buffer.resetLine(buffer.getScreenOffset() + y);

                // Without a region the whole visible screen shifts, so every row is repainted.
                markAllDirty();
            }
        } else {
            // setCursorY clamps at the last row, so this never leaves the screen.
            setCursorY(++y);
        }
    }

    /**
     * Returns the active buffer, which changes after setAlternateScreen, so callers should not
     * keep the reference across mode switches.
     */
    public ScreenBuffer getBuffer() {
        return buffer;
    }

    /**
     * Synchronized on this emulator, like the two view-scroll methods, so a snapshot never sees a
     * draw offset change halfway through.
     */
    public synchronized ScreenSnapshot getSnapshot() {
        return new ScreenSnapshot(getRows(), getColumns(), buffer.getVisibleLines());
    }

    public long[] getRowAttributes() {
        return buffer.getDrawBufferData();
    }

    public long[][] getCellAttributes() {
        return buffer.getVisibleLines();
    }

    /**
     * This is the screen offset of the live screen, not the scrolled view; getTopRow gives the
     * view.
     */
    public int getScrollOffset() {
        return buffer.getScreenOffset();
    }

    /**
     * Converts the visible cursor row to pixels through DisplayUtils, using the current line
     * height and a zero offset.
     */
    public int getCursorPixelY() {
        return DisplayUtils.scaleAndOffset(getCursorY(), renderSettings.getLineHeight(), 0.0F);
    }

    public int getLineHeight() {
        return renderSettings.getLineHeight();
    }

    /**
     * The draw offset is the first stored line shown by the view; it falls below the screen offset
     * while the user scrolls back.
     */
    public int getTopRow() {
        return buffer.getDrawOffset();
    }

    public long[][] getLineTable() {
        return buffer.getAllLines();
    }

    /**
     * Input is dropped while suspended, such as during resize. Wrapping is deferred: the wrap to a
     * new line happens only when the next printable character arrives while the cursor column
     * equals the column count, for example 80 on an 80-column screen, and auto-wrap is on.
     */
    public void processChar(char ch) {
        if (suspended) {
            return;
        }
        if (!handleControlCode(ch)) {
            // Wrap to the next line when the cursor is past the last column
            if (buffer.cursorColumn == buffer.columns && buffer.isAutoWrap()) {
                // The row being left is flagged before the carriage return and linefeed move the
                // cursor.
                markLineDirty(buffer.cursorRow - buffer.screenOffset);
                buffer.carriageReturn();
                linefeed();
            }
            buffer.printChar(ch);
        }
        // Absolute cursor row minus the screen offset is the visible row, so the row the cursor
        // ends on is flagged on both paths.
        markLineDirty(buffer.cursorRow - buffer.screenOffset);
    }

    /**
     * Snaps a scrolled-back view to the live screen, and only writes when the two offsets differ.
     */
    public void resetViewport() {
        int screenOffset = getScrollOffset();
        int drawOffset = buffer.getDrawOffset();
        if (drawOffset != screenOffset)
            buffer.setDrawOffset(screenOffset);
    }

    public int getCursorColumn() {
        return buffer.getCursorColumn();
    }

    /**
     * Clamps into 0..columns-1, so on 80 columns -3 becomes 0 and 100 becomes 79.
     */
    public void setCursorX(int col) {
        if (col < 0) {
            col = 0;
        }
        if (col >= getColumns()) {
            col = getColumns() - 1;
        }
        buffer.setCursorColumn(col);
    }

    /**
     * The buffer keeps the cursor as an absolute line index that includes scrollback; subtracting
     * the screen offset gives the visible row 0..rows-1.
     */
    public int getCursorY() {
        return buffer.getCursorRow() - buffer.getScreenOffset();
    }

    /**
     * Zero when the view shows the live screen; for example, draw offset 90 and screen offset 100
     * give 10 rows scrolled back.
     */
    public int getRowsScrolled() {
        return buffer.getScreenOffset() - buffer.getDrawOffset();
    }

    /**
     * Clamps into 0..rows-1 and then stores the absolute index, screen offset plus row.
     */
    public void setCursorY(int row) {
        if (row < 0) {
            row = 0;
        }
        int rows = getRows();
        if (row >= rows) {
            row = rows - 1;
        }
        buffer.setCursorRow(buffer.getScreenOffset() + row);
    }

    public boolean isAtBottom() {
        return buffer.getDrawOffset() == getScrollOffset();
    }

    /**
     * Vertical number of viewing lines
     */
    public int getRows() {
        return buffer.getRows();
    }

    /**
     * Number of columns
     */
    public int getColumns() {
        return buffer.getColumns();
    }

    public boolean isLineFeedMode() {
        return lineFeedMode;
    }

    /**
     * Adds delta to the draw offset and caps the result at the screen offset, so the view never
     * passes the live screen; draw 90, screen 100 and delta 15 give 100.
     */
    public synchronized void scrollViewTowardsBottom(int delta) {
        int drawOffset = buffer.getDrawOffset() + delta;
        int screenOffset = buffer.getScreenOffset();
        int newOffset = drawOffset <= screenOffset ? drawOffset : screenOffset;
        buffer.setDrawOffset(newOffset);
    }

    /**
     * Adds delta to the draw offset and floors it at 0, the oldest stored line; draw 5 and delta
     * -8 give 0. There is no upper cap here.
     */
    public synchronized void scrollViewTowardsTop(int delta) {
        int drawOffset = buffer.getDrawOffset() + delta;
        int newOffset = drawOffset < 0 ? 0 : drawOffset;
        buffer.setDrawOffset(newOffset);
    }

    /**
     * The alternate screen reads the saved margins, so each screen keeps its own region.
     */
    public int getScrollTop() {
        if (!alternateScreen) {
            return marginTop;
        } else {
            return savedMarginTop;
        }
    }

    protected int getScrollBottom() {
        if (!alternateScreen) {
            return marginBottom;
        } else {
            return savedMarginBottom;
        }
    }

    /**
     * Request refresh of the screen contents
     */
    public void notifyRedraw() {
        if (!onlineMode)
            return;


        if (isSuspended())
            return;

        if (callback != null)
            callback.onRefresh();
    }

    public boolean isReverseVideo() {
        return reverseVideo;
    }

    public void setReverseVideo(boolean reverseVideo) {
        this.reverseVideo = reverseVideo;
    }

    public boolean isAlternateScreen() {
        return alternateScreen;
    }

    public void setCallback(ScreenListener c) {
        callback = c;
    }

    public void setListener(TerminalListener d) {
        listener = d;
    }

    /**
     * Resets each visible line, using absolute indices from the screen offset through screen
     * offset + rows - 1.
     */
    protected void resetScreenLines() {
        for (int i = getScrollOffset(); i < getScrollOffset() + getRows(); i++) {
            buffer.resetLine(i);
        }
    }

    /**
     * The steps run in this order: suspend input, reflow for the new width, reflow for the new
     * height, clamp the cursor, rebuild the dirty array and resume input. Reflow errors are logged
     * and do not stop the later steps, so the cursor and dirty array always match the new size
     * even if a reflow fails partway.
     */
    public void resize(int rows, int columns) {

        // Keeps processChar and notifyRedraw away from a buffer that is half reflowed.
        setSuspended(true);

        int oldRows = getRows();
        int oldColumns = getColumns();
        int oldOffset = getScrollOffset();

        try {
            // The width reflow runs first, while the buffer still has its old row count, and ends
            // with buffer.setColumns; reflowLines then ends with buffer.setRows.
            reflowWrappedLines(columns, rows, oldRows, oldColumns, oldOffset);
            reflowLines(rows, columns, oldRows, oldColumns, oldOffset);
        } catch (Exception e) {
            // Any reflow exception goes to the crash reporter and is not rethrown.
            Crashlytics.logException(e);
        }

        // The cursor is read after the reflow, which may already have moved it.
        int cursorColumn = getCursorColumn();
        int cursorRow = getCursorY();

        if (cursorRow >= rows) {
            cursorRow = rows - 1;
        }

        if (cursorColumn >= columns) {
            cursorColumn = columns - 1;
        }

        setCursorX(cursorColumn);
        setCursorY(cursorRow);

        // getRows now returns the new count, so the dirty array is reallocated at the new size.
        allocateDirtyLines();
        // On the alternate screen every row is left clean; on the main screen every row is flagged
        // for repaint.
        if (isAlternateScreen()) {
            clearAllDirty();
        } else {
            markAllDirty();
        }

        setSuspended(false);

        // Adjusts only the saved slot of the screen now active. The column is replaced only when
        // it is greater than the new count, so 100 saved on a resize to 80 becomes 79.
        if (getSavedCol() > columns) {
            setSavedCol(columns - 1);
        }
        if (getSavedRow() > rows) {
            setSavedRow(rows - 1);
        }
    }

    /**
     * On the main screen, when the cursor would fall below the new last row, the screen offset
     * rises once per removed row, so top rows move into scrollback and the view follows. For
     * example, 30 to 24 rows with the cursor on row 27 raises the offset by 6, leaving the cursor
     * on visible row 21. Growing adds blank lines only when the width is unchanged or the
     * alternate screen is active.
     */
    private void reflowLines(int rows, int columns, int oldRows, int oldColumns, int oldOffset) {
        // If screen sizeY is increasing we are expand screen buffer due to reflow
        // If new rows quantity less than previous we will pull rows from untouchable area.
        if (rows < oldRows) {
            if (!alternateScreen) {
                if (getCursorY() >= rows) {
                    for (int i = rows; i < oldRows; i++) {
                        buffer.incrementScreenOffset();
                        buffer.setDrawOffset(getScrollOffset());
                    }
                }
            } else {
                // On the alternate screen there is no scrollback to push into, so lines at the
                // listed absolute indices are removed.
                for (int i = rows; i < oldRows; i++) {
                    buffer.removeLine(i + oldOffset);
                }
            }
        }
            else if (rows > oldRows && (columns == oldColumns || isAlternateScreen())) {
                for (int i = oldRows; i < rows; i++)
                    buffer.setLine(i + oldOffset, buffer.copyBlankLine(columns));
            }

        // Margins reset to the full new height, written to the slot of whichever screen is active.
        setTopMarginRaw(0);
        setBottomMarginRaw(rows - 1);
        buffer.setRows(rows);
    }

    /**
     * Cell 0 of a line carries the flag read by CellUtils.isWide; the reflow treats a flagged line
     * as the continuation of the line above it. On the main screen, narrowing cuts every stored
     * line to the new width and moves the cut tail either onto the front of a flagged next line or
     * into a new flagged line; widening pulls flagged lines back up. The alternate screen only
     * truncates or pads its visible rows.
     */
    private void reflowWrappedLines(int columns, int rows, int oldRows, int oldColumns, int oldOffset) {
        if (columns < oldColumns) {
            // screen width sizeX is changing to smaller - should wrap lines that more long.
            // Re-render of all current screen lines should help

            if (!isAlternateScreen()) {
                // Walks every stored line, scrollback included, stopping one short because each
                // step also reads the following line; the last line is handled after the loop.
                for (int row = 0; row < buffer.getLineCount() - 1; row++) {
                    long[] currentLine = buffer.getLine(row);
                    long[] nextLine = buffer.getLine(row + 1);
                    long[] truncatedLine = buffer.copyBlankLine(columns);
                    long[] wrappedLine;
                    // The next line is not a continuation, so the tail may need a line of its own.
                    // Its length is the larger of the tail length and the new width: going from
                    // 100 to 80 columns gives a 20-cell tail in an 80-cell line.
                    if (!CellUtils.isWide(nextLine[0])) {
                        // Current line completion
                        wrappedLine = buffer.copyBlankLine(currentLine.length - columns < columns ? columns : currentLine.length - columns);
                        System.arraycopy(currentLine, 0, truncatedLine, 0, columns);
                        System.arraycopy(currentLine, columns, wrappedLine, 0, currentLine.length - columns);
                        buffer.setLine(row, truncatedLine);

                        // A new line is inserted only when some tail cell is neither a space nor
                        // zero, so blank tails are simply dropped. The insert pushes later lines
                        // down, so the cursor row (unless it is this row), the screen offset and
                        // the view each move by one. The loop reaches the inserted line next, so a
                        // tail longer than the new width is split again: 200 cells to 80 leaves
                        // 80, then a 120-cell line that splits into 80 and 40.
                        for (long cell : wrappedLine) {
                            if (cell != ' ' && cell != 0x00) {
                                wrappedLine[0] = CellUtils.setWide(wrappedLine[0], true);
                                buffer.insertLineAt(row + 1, wrappedLine);
                                if (row != buffer.getCursorRow())
                                    buffer.setCursorRow(buffer.getCursorRow() + 1);
                                buffer.incrementScreenOffset();
                                buffer.setDrawOffset(getScrollOffset());
                                break;
                            }
                        }
                    } else {
                        // next line is a continuation of current consider next one line content
                        nextLine[0] = CellUtils.setWide(nextLine[0], false);
                        wrappedLine = buffer.copyBlankLine(nextLine.length + currentLine.length - columns);
                        System.arraycopy(currentLine, 0, truncatedLine, 0, columns);
                        System.arraycopy(currentLine, columns, wrappedLine, 0, currentLine.length - columns);
                        System.arraycopy(nextLine, 0, wrappedLine, currentLine.length - columns, nextLine.length);
                        wrappedLine[0] = CellUtils.setWide(wrappedLine[0], true);

                        buffer.setLine(row, truncatedLine);
                        buffer.setLine(row + 1, wrappedLine);
                    }
                }

                // The last stored line has no following line, so here it is only cut to the new
                // width.
                long[] currentLine = buffer.getLine(buffer.getLineCount() - 1);
                long[] truncatedLine = buffer.copyBlankLine(columns);
                long[] wrappedLine = buffer.copyBlankLine(currentLine.length - columns < columns ? columns : currentLine.length - columns);
                System.arraycopy(currentLine, 0, truncatedLine, 0, columns);
                System.arraycopy(currentLine, columns, wrappedLine, 0, currentLine.length - columns);
                buffer.setLine(buffer.getLineCount() - 1, truncatedLine);
                for (int i = 0; i < oldColumns - columns; i++) {
                    if (wrappedLine[i] != ' ' && wrappedLine[i] != 0x00) {
                        wrappedLine[0] = CellUtils.setWide(wrappedLine[0], true);
                        if (buffer.getLineCount() - 1 != buffer.getCursorRow())
                            buffer.setCursorRow(buffer.getCursorRow() + 1);
                        buffer.incrementScreenOffset();
                        buffer.setDrawOffset(getScrollOffset());
                        break;
                    }
                }
            } else {
                // Simply truncate lines at the edge
                for (int i = 0; i < oldRows; i++) {
                    // copy
                    long[] currentLine = buffer.getLine(oldOffset + i);
                    // Only the visible rows, starting at the old screen offset, are cut; cells
                    // past the new width are lost.
                    long[] truncatedLine = buffer.copyBlankLine(columns);
                    System.arraycopy(currentLine, 0, truncatedLine, 0, columns);

                    buffer.setLine(oldOffset + i, truncatedLine);
                }
            }
        } else if (oldColumns < columns){
            // Width sizeX is increasing
            // Need to reflow wrapped lines if lines should be pulled together

            if (isAlternateScreen()) {
                // Each visible alternate row is copied into a blank line of the new width, copying
                // the shorter of the two lengths.
                for (int i = 0; i < oldRows; i++) {
                    // copy
                    long[] currentLine = buffer.getLine(oldOffset + i);
                    long[] scaledLine = buffer.copyBlankLine(columns);
                    System.arraycopy(currentLine, 0, scaledLine, 0, currentLine.length < columns ? currentLine.length : columns);

                    buffer.setLine(oldOffset + i, scaledLine);
                }
            } else {
                // Put big line together and reflow it until not pull in end
                for (int row = 0; row < buffer.getLineCount() - 1; row++) {

                    long[] currentLine = buffer.getLine(row);
                    long[] nextLine = buffer.getLine(row + 1);
                    long[] wrappedLine;

                    if (!CellUtils.isWide(nextLine[0])) {
                        long[] scaledLine = buffer.copyBlankLine(columns);
                        System.arraycopy(currentLine, 0, scaledLine, 0, currentLine.length);
                        buffer.setLine(row, scaledLine);
                        continue;
                    }

                    // Finds the last non-blank column of the continuation line, scanning from the
                    // end down to column 1. If the line holds "abc" followed by blanks, offset is
                    // 2 and three cells count as content; a line with nothing after column 0 gives
                    // 0, so one cell still counts.
                    int offset = 0;
                    for (int col = nextLine.length - 1; col > 0; col--) {
                        if (nextLine[col] != ' ' && nextLine[col] != 0x00) {
                            offset = col;
                            break;
                        }
                    }

                    long[] scaledLine = buffer.copyBlankLine(columns);
                    nextLine[0] = CellUtils.setWide(nextLine[0], false);

                    // Going from 80 to 120 columns, 30 cells of continuation content fit, since 80
                    // + 30 <= 120, so the whole continuation joins this row and its line is
                    // removed. The screen offset, the view and the cursor row (unless it is this
                    // row) then step back by one.
                    if (oldColumns + offset + 1 <= columns) {
                        System.arraycopy(currentLine, 0, scaledLine, 0, oldColumns);
                        System.arraycopy(nextLine, 0, scaledLine, oldColumns, offset + 1);
                        buffer.setLine(row, scaledLine);
                        buffer.removeLine(row + 1);
                        if (row != buffer.getCursorRow())
                            buffer.setCursorRow(buffer.getCursorRow() - 1);
                        buffer.decrementScreenOffset();
                        buffer.setDrawOffset(getScrollOffset());
                    } else {
                        // When the content does not fit, for example 50 cells (80 + 50 > 120), the
                        // first 40 cells fill this row and the remaining 10 start a new flagged
                        // line that replaces the continuation.
                        wrappedLine = buffer.copyBlankLine(columns);
                        System.arraycopy(currentLine, 0, scaledLine, 0, oldColumns);
                        System.arraycopy(nextLine, 0, scaledLine, oldColumns, columns - oldColumns);
                        System.arraycopy(nextLine, columns - oldColumns, wrappedLine, 0, offset + 1 - columns + oldColumns);
                        wrappedLine[0] = CellUtils.setWide(wrappedLine[0], true);
                        buffer.setLine(row, scaledLine);
                        buffer.setLine(row + 1, wrappedLine);
                    }
                }

                // Reflow last line
                long[] currentLine = buffer.getLine(buffer.getLineCount() - 1);
                long[] scaledLine = buffer.copyBlankLine(columns);
                System.arraycopy(currentLine, 0, scaledLine, 0, currentLine.length);
                buffer.setLine(buffer.getLineCount() - 1, scaledLine);
            }
        }
        // The column count is updated only after every line has been rebuilt, and it is written
        // even when the width did not change.
        buffer.setColumns(columns);
    }

    /**
     * The value is passed to the active buffer as its scrollback limit; the other buffer is not
     * touched.
     */
    public void setScrollOffset(int scrollback) {
        buffer.setScrollbackLimit(scrollback);
    }

    public String toString() {
        return getClass().getName() + "\r\n" + buffer.toString();
    }

    public boolean isSuspended() {
        return suspended;
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Does nothing when the screen is already in the requested state. The flag flips before any
     * resize, so the resize works on the incoming buffer and resets that screen's margins, which
     * the copy of the main margins then overwrites. The incoming buffer is brought to the outgoing
     * buffer's size only when a listener is set.
     */
    protected final void setAlternateScreen(boolean enabled) {
        if (alternateScreen != enabled) {
            alternateScreen = enabled;
            if (enabled) {
                buffer = buffers[1];
                if (buffer.getColumns() != buffers[0].getColumns() || buffer.getRows() != buffers[0].getRows()) {
                    if (listener != null)
                        resize(buffers[0].getRows(), buffers[0].getColumns());
                }
                savedMarginTop = marginTop;
                savedMarginBottom = marginBottom;
                // On entry the alternate screen starts with every row clean, while returning to
                // the main screen flags every row for repaint.
                clearAllDirty();
            } else {
                buffer = buffers[0];
                if (buffer.getColumns() != buffers[1].getColumns() || buffer.getRows() != buffers[1].getRows()) {
                    if (listener != null)
                        resize(buffers[1].getRows(), buffers[1].getColumns());
                }
                markAllDirty();
            }
        }
    }

    /**
     * True when the margins do not cover the whole screen: on 24 rows, 0..23 gives false and 2..23
     * gives true.
     */
    protected boolean hasScrollRegion() {
        return getScrollTop() != 0 || getScrollBottom() != getRows() - 1;
    }


    /**
     * Mode 0 fills from the cursor to the end of its row and then the rows below it down to the
     * scroll bottom; mode 1 fills from the scroll top through the cursor; mode 2 fills the whole
     * visible screen. Other values do nothing. Blanking goes through buffer.fillAttributes(column,
     * row, width, height).
     */
    public void eraseDisplay(int erasingMode) {
        int cursorColumn = getCursorColumn();
        int cursorRow = getCursorY();
        int scrollTop = getScrollTop();
        int scrollBottom = getScrollBottom();

        try {
            switch (erasingMode) {
                case 0: {
                    buffer.fillAttributes(cursorColumn, cursorRow, getColumns() - cursorColumn, 1);
                    buffer.fillAttributes(0, cursorRow + 1, getColumns(), scrollBottom - cursorRow + 1);
                    markLinesDirty(cursorRow, scrollBottom + 1);
                }
                break;
                case 1: {
                    buffer.fillAttributes(0, cursorRow, cursorColumn + 1, 1);
                    buffer.fillAttributes(0, scrollTop, getColumns(), cursorRow - scrollTop);
                    markLinesDirty(0, cursorRow);
                }
                break;
                case 2: {
                    buffer.fillAttributes(0, 0, getColumns(), getRows());
                    markLinesDirty(0, getRows());
                }
                break;
            }
        } catch (Exception e) {
            ErrorReporter.getInstance().getHandler().reportError(e);
            Logger2.error("args: Cursor: (%d:%d) Scroll regions: %d %d", cursorColumn, cursorRow, scrollTop, scrollBottom);
        }
    }

    /**
     * `length` ends up as an end column, and the filled width is length - start. On 80 columns
     * with the cursor at 10, mode 0 fills 70 cells from column 10, mode 1 fills 11 cells from
     * column 0, and mode 2 fills all 80. Any other mode leaves width 0.
     */
    public void eraseLine(int erasingMode) {
        int cursorX = getCursorColumn();
        int cursorY = getCursorY();

        int start = 0;
        int length = 0;


        switch (erasingMode) {
            case 0:
                start = cursorX;
                length = getColumns();
                break;
            case 1:
                length = cursorX + 1;
                break;
            case 2:
                length = getColumns();
                break;
        }
        buffer.fillAttributes(start, cursorY, length - start, 1);
        markLineDirty(cursorY);
    }

    /**
     * When horizontalMode is non-zero, the row is also kept inside the scroll region. With mode 1
     * the row is clamped to the top only if the old row was at or below the top, and to the bottom
     * only if the old row was at or above the bottom; mode 2 always clamps. With margins 5..10,
     * old row 7, mode 1 and row 2 requested, the result is 5, but from old row 3 the result stays
     * 2. Both the old and the new row are flagged.
     */
    public void setCursorPosition(int col, int row, int horizontalMode) {
        int oldRow = getCursorY();
        int top = getScrollTop();
        int bottom = getScrollBottom();

        if (col < 0) col = 0;
        if (col >= getColumns()) col = getColumns() - 1;
        if (horizontalMode != 0) {
            if ((oldRow >= top || horizontalMode == 2) && row < top) row = top;
            if ((oldRow <= bottom || horizontalMode == 2) && row > bottom) row = bottom;
        }
        if (row < 0) row = 0;
        if (row >= getRows()) row = getRows() - 1;

        setCursorX(col);
        setCursorY(row);

        markLineDirty(oldRow);
        markLineDirty(row);
    }

    /**
     * Returns to column 0 first. On the scroll bottom the region scrolls up; otherwise the cursor
     * moves down one row unless it is already on the last row.
     */
    public void reverseIndex() {
        setCursorX(0);

        int row = getCursorY();
        if (row == getScrollBottom()) {
            scrollUp(hasScrollRegion(), getScrollTop(), getScrollBottom());
        } else if (row < getRows() - 1) {
            markLineDirty(row);
            setCursorY(++row);
            markLineDirty(row);
        }
    }

    /**
     * A negative top becomes 0 and a negative bottom becomes the last row; the pair is then
     * applied only if both are on screen and bottom >= top. On 24 rows, (-1, -1) gives 0..23 and
     * (10, 5) is ignored. After a change the cursor goes to column 0 of the top margin when
     * buffer.isCursorVisible() is true, as private mode 6 sets it, and to row 0 otherwise.
     */
    public void setMargins(int top, int bottom) {
        Logger2.debug("setMargins(int top = %d, int bot = %d)", top, bottom);

        int rows = getRows();

        if (top < 0) top = 0;
        if (bottom < 0) bottom = rows - 1;

        if (top >= 0 && top < rows &&
                bottom >= 0 && bottom < rows &&
                bottom >= top) {

            setTopMarginRaw(top);
            setBottomMarginRaw(bottom);

            if (buffer.isCursorVisible()) {
                setCursorX(0);
                setCursorY(marginTop);
            } else {
                setCursorX(0);
                setCursorY(0);
            }
        }
    }

    /**
     * At the scroll top, moving up scrolls the region down and inserts a blank row at the top; at
     * the scroll bottom, moving down scrolls it up. Otherwise the cursor moves one row with mode
     * 0, so no margin clamp applies.
     */
    public void moveCursorVertical(boolean up) {
        int row = getCursorY();
        if (up)
            if (row == getScrollTop()) {
                scrollDown(hasScrollRegion(), getScrollTop(), getScrollBottom());
            } else {
                setCursorPosition(getCursorColumn(), getCursorY() - 1, 0);
            }
        else if (row == getScrollBottom()) {
            scrollUp(hasScrollRegion(), getScrollTop(), getScrollBottom());
        } else {
            setCursorPosition(getCursorColumn(), getCursorY() + 1, 0);
        }
    }

    protected void scrollDown(boolean partialScroll, int top, int bottom) {
        if (top < bottom) {
            int offset = buffer.getScreenOffset();
            for (int i = bottom - 1; i >= top; i--) {
                long[] temp = buffer.getLine(offset + i);

                buffer.resetLine(offset + i + 1);
                buffer.setLine(offset + i + 1, temp);
            }
            buffer.setLine(offset + top, buffer.createDefaultLine(getColumns()));
            markLinesDirty(top - 1, bottom + 1);
        }
    }

    /**
     * Lines top+1..bottom move up one slot, the old top line is dropped, and the bottom gets a
     * default line. With top equal to bottom no line moves and that single row is just replaced;
     * rows are flagged from top - 1 through bottom.
     */
    protected void scrollUp(boolean partialScroll, int top, int bottom) {
        int offset = buffer.getScreenOffset();
        for (int i = top + 1; i < bottom + 1; i++) {
            long[] temp = buffer.getLine(offset + i);
            buffer.resetLine(offset + i);

            buffer.setLine(offset + i - 1, temp);
        }
        buffer.setLine(offset + bottom, buffer.createDefaultLine(getColumns()));
        markLinesDirty(top - 1, bottom + 1);
    }

    /**
     * An empty array resets all attributes. Parameters are read while the index is at most `mode`,
     * so `mode` caps the last index used: [1, 31] with mode 1 sets bold and then foreground 1,
     * while mode 0 sets only bold.
     */
    public void applySgrParams(int[] params, int mode) {

        TextAttributes attributes = buffer.getCharset();
        if (params.length == 0) {
            attributes.reset();
            return;
        }

        int index = 0;
        while (index <= mode && index < params.length) {
            switch (params[index]) {
                case -1:
                case 0:
                    attributes.reset();
                    break;
                case 1:
                    attributes.setBold(true);
                    break;
                case 6:
                    attributes.setRapidBlink(true);
                    break;
                case 5:
                    attributes.setBlink(true);
                    break;
                case 4:
                    attributes.setUnderline(true);
                    break;
                case 7:
                    attributes.setHighlight(true);
                    break;
                case 10:
                    attributes.setInverse(false);
                    break;
                case 11:
                    attributes.setInverse(true);
                    break;
                case 21:
                case 22:
                    attributes.setBold(false);
                    break;
                case 25:
                    attributes.setRapidBlink(false);
                    attributes.setBlink(false);
                    break;
                case 24:
                    attributes.setUnderline(false);
                    break;
                default:
                    // Any code that is neither a known flag nor a color, such as 3, resets all
                    // attributes.
                    final int nextCode = params[index];

                    final boolean isForeground = isForegroundColorCode(nextCode);
                    final boolean isBackground = isBackgroundColorCode(nextCode);

                    if (!isForeground && !isBackground) {
                        attributes.reset();
                        break;
                    }

                    if (isExtendedColorCode(nextCode)) {
                        // Both ++index steps happen inside the condition, so [38, 5, 196] sets
                        // foreground 196 and consumes three entries. If the entry after 38 or 48
                        // is not 5, that entry is still consumed and no color is set.
                        if (index + 1 < params.length && params[++index] == 5 && index + 1 < params.length) {
                            int colorCode = params[++index];

                            if (isForeground)
                                attributes.setFontColor(colorCode);
                            else {
                                attributes.setBackColor(colorCode);
                            }
                        }
                        break;
                    }

                    // Plain colors are mapped through the helpers, where 39 and 49 give -1.
                    if (isForeground)
                        attributes.setFontColor(toForegroundIndex(nextCode));
                    else
                        attributes.setBackColor(toBackgroundIndex(nextCode));


            }
            index++;
        }
    }

    /**
     * Each screen has its own slot, and the stored row is the visible row, not the absolute one.
     */
    public void saveCursor() {
        if (!alternateScreen) {
            savedCol = getCursorColumn();
            savedRow = getCursorY();
        } else {
            altSavedCol = getCursorColumn();
            altSavedRow = getCursorY();
        }
    }

    /**
     * Reads the slot of the active screen; setCursorX and setCursorY clamp the values to the
     * current size.
     */
    public void restoreCursor() {
        if (!alternateScreen) {
            setCursorX(savedCol);
            setCursorY(savedRow);
        } else {
            setCursorX(altSavedCol);
            setCursorY(altSavedRow);
        }
    }

    /**
     * The private saved-position accessors pick the slot by the active screen; resize uses them to
     * clamp the saved position.
     */
    private void setSavedRow(int row) {
        if (!alternateScreen) {
            savedRow = row;
        } else {
            altSavedRow = row;
        }
    }

    private int getSavedRow() {
        if (!alternateScreen) {
            return savedRow;
        } else {
            return altSavedRow;
        }
    }

    private void setSavedCol(int col) {
        if (!alternateScreen) {
            savedCol = col;
        } else {
            altSavedCol = col;
        }
    }

    private int getSavedCol() {
        if (!alternateScreen) {
            return savedCol;
        } else {
            return altSavedCol;
        }
    }

    /**
     * Mode 20 sets line-feed mode, 4 sets insert mode on the active buffer, and 2 is only logged;
     * other modes are ignored.
     */
    public void setAnsiMode(int mode, boolean enabled) {
        switch (mode) {
            case 20: {
                Logger2.debug("setMode Set line feed to: %s", enabled);
                lineFeedMode = enabled;
            }
            break;
            case 2: {
                Logger2.debug("Switch to V52 mode %s", enabled);
                break;
            }
            case 4: {
                setInsertMode(enabled);
            }
            break;

        }
    }

    /**
     * `i` walks absolute line indices while `offset` counts visible rows from 0, because the dirty
     * array is indexed by visible row.
     */
    public void fillWithTestPattern() {
        int offset = 0;
        for (int i = getScrollOffset(); i < getScrollOffset() + getRows(); i++) {
            buffer.setLine(i, buffer.createAlignmentLine(getColumns()));
            markLineDirty(offset);
            offset++;
        }
    }

    /**
     * Mode 0 clears the stop at the cursor column and mode 3 clears all stops; other modes are
     * ignored. Entries are changed in the array returned by the active buffer's getTabStops.
     */
    public void clearTabStops(int verticalMode) {
        switch (verticalMode) {
            case 0:
                clearTabStopAtCursor();
                break;
            case 3:
                clearAllTabStops();
                break;
        }
    }

    /**
     * Leaves the array alone when the cursor column is outside both the screen width and the
     * array.
     */
    private void clearTabStopAtCursor() {
        int col = getCursorColumn();
        boolean[] stops = buffer.getTabStops();
        if (col >= 0 && col < getColumns() && col < stops.length)
            stops[col] = false;
    }

    private void clearAllTabStops() {
        boolean[] tabStops = buffer.getTabStops();
        for (int i = 0; i < tabStops.length; i++) {
            tabStops[i] = false;
        }
    }

    /**
     * Takes a one-based row, so 1 is the top row; 0 and negative values clamp to row 0.
     */
    public void moveCursorToRow(int row) {
        setCursorY(row - 1);
    }

    /**
     * Relative move, clamped to the screen, so it never scrolls.
     */
    public void moveCursorRowBy(int lines) {
        setCursorY(getCursorY() + lines);
    }

    public void setTabStop() {
        int col = getCursorColumn();
        boolean[] stops = buffer.getTabStops();
        if (col >= 0 && col < stops.length)
            stops[col] = true;
    }

    /**
     * Report 6 replies with the one-based cursor position as ESC [ row ; column R, adding '?' when
     * `question` is set. When buffer.isCursorVisible() is true the row counts from the scroll top:
     * visible row 9, column 4 and top margin 5 give "ESC[5;5R", and "ESC[10;5R" without the flag.
     * Report 5 sends a fixed reply, 0 and 3 get no reply, and other values are ignored.
     */
    public void handleStatusReport(int report, boolean question) {
        switch (report) {
            case 6:
                int x = getCursorColumn() + 1;
                int y = 0;
                if (buffer.isCursorVisible()) {
                    y = getCursorY() - getScrollTop() + 1;
                } else {
                    y = getCursorY() + 1;
                }
                byte[] report1;
                if (question)
                    report1 = String.format(Locale.US, "%c[?%d;%dR", '\u001b', y, x).getBytes();
                else
                    report1 = String.format(Locale.US, "%c[%d;%dR", '\u001b', y, x).getBytes();
                writeToHost(report1);
                break;
            case 5:
                writeToHost(EscapeCodes.DEVICE_STATUS_REPLY);
                break;
            case 3:
            case 0:
                // No reply for these requests
                break;
        }
    }

    /**
     * With no listener the bytes are discarded.
     */
    public void writeToHost(byte[] data) {
        if (listener != null)
            listener.write(data);
    }

    /**
     * Asks the listener to resize to 132 or 80 columns and keeps the current row count; the
     * emulator does not resize itself here.
     */
    private void resizeForColumnMode(boolean use132mode) {
        int rows = getRows();
        int columns;

        if (use132mode) {
            columns = 132;
        } else {
            columns = 80;
        }

        if (listener != null) listener.resize(rows, columns);

    }

    /**
     * Cases 47, 1047 and 1049 switch screens; 1049 also saves and restores the cursor and 1047
     * clears the alternate region when leaving it. Unlisted modes are ignored.
     */
    public void setPrivateMode(int privateMode, boolean enabled) {
        // Private mode
        switch (privateMode) {
            case 1:
                cursorControlledByCsi = enabled;
                Logger2.debug("setMode Control cursor via CSI = %s", enabled);
                break;
            case 2:
                Logger2.debug("Switch to V52 mode %s", enabled);
                break;
            // Resets the main-screen margins directly, homes the cursor, blanks the visible lines
            // and then requests the 132- or 80-column size from the listener.
            case 3:
                marginTop = 0;
                marginBottom = getRows() - 1;
                setCursorPosition(0, 0, 0);
                resetScreenLines();
                if (enabled) {
                    Logger2.debug("setMode Set size to 132");
                } else {
                    Logger2.debug("setMode Set size to 80");
                }

                markLinesDirty(0, getRows());
                resizeForColumnMode(enabled);
                break;
            case 5:
                Logger2.debug("setMode Reverse video = %s", enabled);
                reverseVideo = enabled;
                markLinesDirty(0, getRows());
                break;
            // Changes the flag read back as buffer.isCursorVisible(), which makes setMargins,
            // moveToColumn and the position report work relative to the scroll top, and homes the
            // cursor to match.
            case 6:
                Logger2.debug("setMode Indepent lines on screen = %s", enabled);
                buffer.setCursorVisible(enabled);
                if (enabled) {
                    setCursorY(getScrollTop());
                } else {
                    setCursorY(0);
                }
                setCursorX(0);
                break;
            // Auto-wrap is checked by processChar before each printable character.
            case 7:
                Logger2.debug("setMode SetAutoWrapLineMode = %s", enabled);
                buffer.setAutoWrap(enabled);
                break;
            case 8:
                Logger2.debug("setMode Set auto-repeate mode = %s", enabled);
                break;
            case 20:
                Logger2.debug("setMode Set line feed to: %s", enabled);
                lineFeedMode = enabled;
                break;
            case 25:
                setActive(enabled);
                break;
            case 47:
                Logger2.debug("setMode Alternate screen using = %s", enabled);
                setAlternateScreen(enabled);
                break;
            case 1047:
                Logger2.debug("setMode Alternate screen using with clearing= %s", enabled);
                // The alternate region is blanked while the alternate buffer is still active,
                // before switching back, so its contents are gone on the next entry.
                if (!enabled && alternateScreen) {
                    buffer.fillAttributes(0, getScrollTop(), getColumns(), getScrollBottom() - getScrollTop() + 1);
                    markLinesDirty(0, getRows());
                }
                setAlternateScreen(enabled);
                break;
            case 1049:
                Logger2.debug("setMode Alternate screen using with saving cursor = %s", enabled);
                if (enabled) {
                    // The cursor must be saved before the switch, because saveCursor picks its
                    // slot by the current screen; this keeps the position in the main slot.
                    saveCursor();
                }
                setAlternateScreen(enabled);
                if (enabled) {
                    buffer.fillAttributes(0, getScrollTop(), getColumns(), getScrollBottom() - getScrollTop() + 1);
                }
                // Restored after switching back, so the main-screen slot saved on entry is the one
                // read.
                if (!enabled)
                    restoreCursor();
                break;
        }
    }

    /**
     * With buffer.isCursorVisible() true, mode 2 keeps the row inside the scroll region; otherwise
     * no margin clamp applies.
     */
    public void moveToColumn(int col) {
        setCursorPosition(col, getCursorY(), buffer.isCursorVisible() ? 2 : 0);
        markLineDirty(getCursorY());
    }

    /**
     * Steps to the buffer's next tab stop `count` times, and to the previous one in
     * reverseFeedLines; zero or negative counts move nothing.
     */
    public void feedLines(int count) {
        for (int i = 0; i < count; i++) {
            buffer.nextTabStop();
        }
        markLineDirty(getCursorY());
    }

    public void reverseFeedLines(int count) {
        for (int i = 0; i < count; i++) {
            buffer.previousTabStop();
        }
        markLineDirty(getCursorY());
    }

    /**
     * Builds a blank cell from the current attributes and the buffer's reverse-video flag, shifts
     * the rest of the cursor row right by n = min(columns - cursor, count), and writes the blank
     * into the n cells at the cursor. On 80 columns with the cursor at 10 and count 5, cells
     * 10..74 move to 15..79 and 10..14 become blank; with the cursor at 70 and count 20, n is 10
     * and nothing shifts.
     */
    public void eraseCharacters(int charCount) {
        TextAttributes state = buffer.getCharset();

        int cursorX = getCursorColumn();
        int cursorY = getCursorY();
        int topCursor = buffer.getScreenOffset();
        int bottomSpace = Math.min(buffer.getColumns() - cursorX, charCount);
        long attr = CellUtils.packAttributes(' ',
                state.getFontColor(), state.getBackColor(),
                state.isBold(), false,
                state.isUnderline(),
                state.isInverse(),
                state.isHighlight(),
                state.isBlink(),
                buffer.isReverseVideo(),
                state.isHidden(),
                state.isStrikethrough());


        // Screen offset plus visible row gives the absolute line index.
        long[] line = buffer.getLine(topCursor + cursorY);
        System.arraycopy(line, cursorX, line, cursorX + bottomSpace, line.length - bottomSpace - cursorX);
        for (int i = cursorX; i < cursorX + bottomSpace; i++) {
            line[i] = attr;
        }
        markLineDirty(cursorY);
    }

    /**
     * The shift is done by buffer.moveLineSegment, starting at the cursor.
     */
    public void clearCharacters(int charsCount) {
        buffer.moveLineSegment(getCursorColumn(), getCursorY(), charsCount);
        markLineDirty(getCursorY());
    }

    /**
     * Blanks min(columns - cursor, count) cells starting at the cursor: on 80 columns with the
     * cursor at 75 and count 10, it blanks 5 cells.
     */
    public void deleteCharacters(int charsCount) {
        int cursorColumn = getCursorColumn();
        int bottomSpace = Math.min(getColumns() - cursorColumn, charsCount);
        buffer.fillAttributes(cursorColumn, getCursorY(), bottomSpace, 1);
        markLineDirty(getCursorY());
    }

    public void insertLines(int linesCount) {
        int rawY = getCursorY();
        int topMargin = getScrollTop();
        int bottomMargin = getScrollBottom();
        int screenOffset = getScrollOffset();
        long[] defaultLine = buffer.createDefaultLine(getColumns());

        // Applies only when the cursor is above the bottom margin and cursor + count reaches the
        // top margin. A cursor above the region is raised to the top margin, and the count is
        // capped at the rows left to the bottom: region 0..23 with the cursor at 20 and count 10
        // does 4 iterations.
        if (rawY + linesCount >= topMargin && rawY < bottomMargin) {
            int currentY = Math.max(rawY, topMargin);
            int linesCanBeScrolled = Math.min(linesCount, bottomMargin - currentY + 1);
            for (int i = 0; i < linesCanBeScrolled; i++) {
                // Remove the line at the cursor and insert a blank line at the bottom margin
                buffer.removeLine(screenOffset + currentY);
                // Each inserted line gets its own clone of the default line; inserting the same
                // array would make every such row share storage, so writing to one would change
                // them all.
                buffer.insertLine(screenOffset + bottomMargin, org.apache.commons.lang3.ArrayUtils.clone(defaultLine));
            }
            markLinesDirty(currentY, bottomMargin + 1);
        }
    }

    /**
     * Repeats a one-line scroll of the current region, so the cost grows with the count.
     */
    public void scrollDownLines(int scrollCount) {
        for (int i = 0; i < scrollCount; i++) {
            scrollDown(hasScrollRegion(), getScrollTop(), getScrollBottom());
        }
    }

    public void scrollUpLines(int scrollCount) {
        for (int i = 0; i < scrollCount; i++) {
            scrollUp(hasScrollRegion(), getScrollTop(), getScrollBottom());
        }
    }

    public void setInsertMode(boolean enabled) {
        buffer.setInsertMode(enabled);
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Does nothing at column 0 or when the cell left of the cursor lies past the row's end.
     * Otherwise it copies that cell into up to `repeat` cells of the same visible row, never more
     * than the row's length.
     */
    public void repeatLastChar(int repeat) {
        if (getCursorColumn() == 0) {
            return;
        }

        long[] line = buffer.getVisibleLines()[getCursorY()];
        int column = getCursorColumn() - 1;
        if (column >= line.length) {
            return;
        }
        long savedChar = line[column];

        for (int i = 0; i < repeat && i < line.length; i++) {
            line[i] = savedChar;
        }
    }

    public void deleteLines(int linesCount) {
        int rawY = getCursorY();
        int topMargin = getScrollTop();
        int bottomMargin = getScrollBottom();
        int screenOffset = getScrollOffset();
        long[] defaultLine = buffer.createDefaultLine(getColumns());

        // Uses the same guard and cap as insertLines, but removes at the bottom margin and inserts
        // a blank at the cursor row, so lines from the cursor down move toward the bottom.
        if (rawY + linesCount >= topMargin && rawY < bottomMargin) {
            int currentY = Math.max(rawY, topMargin);
            int linesCanBeScrolled = Math.min(linesCount, bottomMargin - currentY + 1);
            for (int i = 0; i < linesCanBeScrolled; i++) {
                // Remove the line at the bottom margin and insert a blank line at the cursor
                buffer.removeLine(screenOffset + bottomMargin);
                buffer.insertLine(screenOffset + currentY, org.apache.commons.lang3.ArrayUtils.clone(defaultLine));
            }
            markLinesDirty(currentY, bottomMargin + 1);
        }
    }

    public void setBufferAutoWrap(boolean autoWrap) {
        buffer.setReverseVideo(autoWrap);
    }

    public byte[] getTerminalId() {
        return terminalId;
    }

    /**
     * Both raw margin setters write the slot of the active screen and skip all validation;
     * reflowLines uses them after a resize.
     */
    private void setTopMarginRaw(int top) {
        if (!alternateScreen) {
            marginTop = top;
        } else {
            savedMarginTop = top;
        }
    }

    private void setBottomMarginRaw(int bot) {
        if (!alternateScreen) {
            marginBottom = bot;
        } else {
            savedMarginBottom = bot;
        }
    }

    public void setOnlineMode(boolean enable) {
        Logger2.debug("SetOnlineMode = %s", enable);
        onlineMode = enable;
    }

    /**
     * The renderer's style is updated before the field is replaced, so line-height reads and
     * drawing switch to the new settings together.
     */
    public void setRenderSettings(TerminalSettings state) {
        renderer.updateStyle(state);
        renderSettings = state;
    }

    public void setRendererFlag(boolean enableFlag) {
        renderer.setCursorEnabled(enableFlag);
    }

    /**
     * Shifts the canvas down one line height before drawing and back afterward, leaving the
     * caller's canvas transform as it found it.
     */
    public void drawOnCanvas(Canvas canvas, int selectionX1, int selectionX2) {
        canvas.translate(0, renderSettings.getLineHeight());
        renderer.draw(canvas, renderSettings, selectionX1, selectionX2);
        canvas.translate(0, -renderSettings.getLineHeight());
    }

    /**
     * Uses the same one-line shift around the renderer's base drawing.
     */
    public void drawSelection(Canvas canvas, int selectionX1, int selectionX2) {
        canvas.translate(0, renderSettings.getLineHeight());
        renderer.drawBase(canvas, renderSettings, selectionX1, selectionX2);
        canvas.translate(0, -renderSettings.getLineHeight());
    }

    /**
     * The renderer gets scheme.copy(), not the caller's object; if the copy fails the error is
     * reported and the renderer keeps its old scheme.
     */
    public void setColorScheme(ColorScheme scheme) {
        try {
            renderer.setColorScheme(scheme.copy());
        } catch (CloneNotSupportedException e) {
            ErrorReporter.getInstance().getHandler().reportError(e);
        }
    }

    /**
     * Returns the renderer's current scheme object itself, which resizeRender and
     * resizeRenderWidth change in place.
     */
    public ColorScheme getRenderState() {
        return renderer.getColorScheme();
    }

    public boolean isCursorKeysControlled() {
        return cursorControlledByCsi;
    }

    public void setTitles(String title) {
        windowTitle = title;
        iconTitle = title;
    }

    public void setWindowTitle(String title) {
        windowTitle = title;
    }

    public void setIconTitle(String title) {
        iconTitle = title;
    }

    /**
     * Changes the size on the renderer's current scheme, sets it back on the renderer and asks for
     * a repaint.
     */
    public void resizeRender(int maxCenterShift, int maxDistortion) {
        ColorScheme scheme = renderer.getColorScheme();
        scheme.setSize(maxCenterShift, maxDistortion);
        renderer.setColorScheme(scheme);
        notifyRedraw();
    }

    /**
     * The stock scheme with the same id only supplies heightForWidth; the new size is written to
     * the renderer's own scheme object, which is not set again afterward.
     */
    public void resizeRenderWidth(int factorWidth) {

        ColorScheme savedScheme = renderer.getColorScheme();
        ColorScheme newSchema = ColorSchemes.findScheme(savedScheme.getId());

        savedScheme.setSize(factorWidth, newSchema.heightForWidth(factorWidth));
        notifyRedraw();
    }

    /**
     * Replaces the renderer's scheme with a copy of the stock scheme of the same id, dropping
     * earlier size changes. If the copy fails the stack trace is printed and the old scheme stays,
     * and a repaint is requested either way.
     */
    public void resetRenderState() {
        ColorScheme oldScheme = renderer.getColorScheme();
        ColorScheme newScheme = ColorSchemes.findScheme(oldScheme.getId());
        try {
            renderer.setColorScheme(newScheme.copy());
        } catch (CloneNotSupportedException e) {
            ThrowableExtension.printStackTrace(e);
        }
        notifyRedraw();
    }

    /**
     * Passing null clears the completion cursor. Otherwise the cursor is stored as a linear cell
     * index, row * columns + column: on 80 columns, row 3 and column 5 give 245.
     */
    public void setCursorPosition(CompletionSnapshot cursor) {
        this.cursor = cursor;

        if (cursor != null) {
            this.cursor.setCursorPosition(getCursorY() * getBuffer().getColumns() + getCursorColumn());
        }
    }

    /**
     * Gets completion cursor.
     * @return  Return completion cursor, or null if none is set.
     */
    public CompletionSnapshot getCursor() {
        return cursor;
    }

    /**
     * The completion hint is drawn while a completion cursor is set.
     */
    public boolean isCompletionHintEnabled() {
        return cursor != null;
    }

    public TerminalSettings getRenderSettings() {
        return renderSettings;
    }

    /**
     * Turns the snapshot's start position back into column and row using the current width, so 245
     * on 80 columns gives (5, 3). Returns null when no completion cursor is set.
     */
    public Point getCursorPoint() {
        if (cursor != null) {
            int columns = getBuffer().getColumns();
            int cursorPosition = cursor.getStartPosition();
            Point selectionCursor = new Point(cursorPosition % columns, cursorPosition / columns);
            return selectionCursor;
        }
        return null;
    }

    /**
     * Also raises the pending flag; only setTextPending clears it.
     */
    public void setPendingText(String result) {
        this.pendingText = result;
        textPending = true;
    }

    public String getPendingText() {
        return pendingText;
    }

    public void setTextPending(boolean i) {
        textPending = i;
    }

    public boolean isTextPending() {
        return textPending;
    }

    /**
     * Background codes are 40..49 and 100..107; 48 is among them, which lets applySgrParams send
     * 48;5;n to the background.
     */
    private static final boolean isBackgroundColorCode(int code) {
        return (40 <= code && code <= 49) ||
                (100 <= code && code <= 107);
    }

    /**
     * Maps 30..37 to 0..7 and 90..97 to 8..15, so 94 gives 12; 39 and anything else give -1.
     */
    private static final int toForegroundIndex(int code) {
        if (code == 39)
            return -1;
        if (30 <= code && code <= 37)
            return code - 30;
        if (90 <= code && code <= 97)
            return code - 90 + 8;
        return -1;
    }

    /**
     * Maps 40..47 to 0..7 and 100..107 to 8..15, so 103 gives 11; 49 and anything else give -1.
     */
    private static final int toBackgroundIndex(int code) {
        if (code == 49)
            return -1;
        if (40 <= code && code <= 47)
            return code - 40;
        if (100 <= code && code <= 107)
            return code - 100 + 8;
        return -1;
    }

    /**
     * Codes 38 and 48 start an extended color, which applySgrParams handles before any plain
     * mapping.
     */
    private static final boolean isExtendedColorCode(int code) {
        return code == 38 || code == 48;
    }

    /**
     * Foreground codes are 30..39 and 90..97; 38 falls in this range, which is how applySgrParams
     * knows an extended color goes to the font color.
     */
    private static final boolean isForegroundColorCode(int code) {
        return (30 <= code && code <= 39) ||
                (90 <= code && code <= 97);
    }



}

/*
 * Turns touches on a TerminalView into a text selection over the session's cell table and draws it
 * through SelectionRenderer. The first touch while inactive picks a mode: copy, with two draggable
 * handles around the touched text, or paste, with one cursor handle at the emulator cursor. Later
 * touches grab, drag and release handles, keeping positions in a shared SelectionBounds as both
 * pixels and buffer cells. A CountDownTimer auto-scrolls while a handle is held at the top or
 * bottom rows. setModel, setMetrics and setScrollCallback must be called before touches and
 * drawing arrive; copySelectedText turns the cell range into text.
 */
package com.valmenex.terminal.selection;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import com.valmenex.terminal.attr.ColorScheme;
import com.valmenex.terminal.attr.TerminalSettings;
import com.valmenex.terminal.emulator.CellUtils;
import com.valmenex.terminal.emulator2.TerminalEmulator;
import com.valmenex.terminal.session.TerminalSession;
import com.valmenex.terminal.util.DisplayUtils;
import com.valmenex.terminal.view.SelectionListener;
import com.valmenex.terminal.view.TerminalView;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.server.auditor.ssh.client.R;

public class SelectionTouchHandler implements View.OnTouchListener {

    /**
     * True while a selection or paste cursor is showing; while false, the next touch starts one.
     */
    private boolean selectionActive;
    /**
     * The handle being dragged: 1 for left, 2 for right, 0 before any grab.
     */
    private int activeHandle;
    private Bitmap leftHandleBitmap;
    private Bitmap rightHandleBitmap;
    private Bitmap middleHandleBitmap;

    // model
    private TerminalSession model;
    // configuration
    private TerminalSettings metrics;

    // bounds
    private SelectionBounds bounds;

    // display
    private View targetView;
    private SelectionRenderer renderer;

    /**
     * True when the renderer last drew that handle flipped at the view edge; the hit test then
     * looks for the handle on the other side of its point.
     */
    private boolean rightHandleHidden;
    private boolean leftHandleHidden;
    private ScrollCallback scrollCallback;
    /**
     * Auto-scroll timer. scrollTimerRunning keeps it from being restarted while running, and
     * scrollUp gives its direction.
     */
    private CountDownTimer scrollTimer;
    private boolean scrollTimerRunning = false;
    private boolean scrollUp;
    /**
     * Set when a down lands on neither handle, so that an up with no move in between ends the
     * selection. A move in between sets moveCancelled instead, and the rest of that gesture is
     * ignored.
     */
    private boolean awaitingLongPress = false;
    private boolean moveCancelled = false;
    /**
     * Cell table cached by setModel and indexed by visible row.
     */
    private long[][] lines;
    private SelectionListener selectionListener;

    private SelectionMode mode;
    /**
     * Horizontal and vertical distance from the touch to the grabbed handle's point, kept so the
     * handle follows the finger without jumping to it.
     */
    private float dragOffsetX;
    private float dragOffsetY;

    public SelectionTouchHandler(Context context,
                                 ColorScheme schemeattr,
                                 SelectionListener selectionListener) {
        setup(context, schemeattr, selectionListener);
    }

    private void setup(Context context,
                       ColorScheme schemeattr,
                       SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
        activeHandle = 0;
        selectionActive = false;
        rightHandleHidden = false;
        leftHandleHidden = false;

        bounds = new SelectionBounds();
        leftHandleBitmap = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.text_select_handle_left_mtrl_alpha);
        rightHandleBitmap = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.text_select_handle_right_mtrl_alpha);
        middleHandleBitmap = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.text_select_handle_middle_mtrl_alpha);

        // Ticks every 50 ms for up to 100 seconds. Each tick scrolls one line and moves the handle
        // that is not being dragged; the timer cancels itself once scrolling is no longer
        // possible.
        scrollTimer = new CountDownTimer(100000, 50) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (!stepHandle(scrollUp)) {
                    this.cancel();
                }
            }

            @Override
            public void onFinish() {
                scrollTimerRunning = false;
            }
        };

        renderer = new SelectionRenderer(leftHandleBitmap, rightHandleBitmap,
                middleHandleBitmap, schemeattr);
        // The renderer reports flips on every draw. A right handle drawn flipped also disables
        // scrolling, and an unflipped one enables it again, so scrollCallback must be set before
        // the first draw.
        renderer.setVisibilityListener(new HandleVisibilityListener() {
            @Override
            public void onLeftHandleVisibility(boolean visibility) {
                leftHandleHidden = visibility;
            }

            @Override
            public void onRightHandleVisibility(boolean visibility) {
                rightHandleHidden = visibility;
                scrollCallback.setScrollEnabled(!visibility);
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Touches on any other kind of view are not handled.
        if (!(v instanceof TerminalView)) return false;

        TerminalView view = (TerminalView) v;

        TerminalEmulator emulator = model.getBuffer();
        targetView = view;

        // Bounds take the view's current size and padding on every event, so drawing uses the
        // latest layout.
        bounds.setTerminalWidth(view.getTerminalWidth());
        bounds.setTerminalHeight(view.getTerminalHeight());
        bounds.setPaddingTop(view.getPaddingTop());
        bounds.setPaddingBottom(view.getPaddingBottom());
        bounds.setPaddingLeft(view.getPaddingLeft());
        bounds.setPaddingRight(view.getPaddingRight());

        int terminalWidth = view.getTerminalWidth();
        int terminalHeight = view.getTerminalHeight();
        int paddingTop = view.getPaddingTop();
        int paddingLeft = view.getPaddingLeft();

        // eventX holds the vertical coordinate and eventY the horizontal one, both relative to the
        // padding; the code below uses them that way.
        float eventX = event.getY() - paddingTop;
        float eventY = event.getX() - paddingLeft;

        // First touch while inactive, for any action and not only a down: the position becomes
        // pixel and cell coordinates of the touched row and column.
        if (!selectionActive) {
            int pointX = (int) eventY;
            int pointY = (int) eventX;

            int x = DisplayUtils.cellIndexToPixel(pointX,
                    terminalWidth,
                    emulator.getColumns(),
                    metrics.getCharWidth());
            int y = DisplayUtils.cellIndexToPixelWithPadding(pointY,
                    terminalHeight,
                    emulator.getRows(),
                    metrics.getLineHeight(),
                    metrics.getDescent());

            int touchedLineIndex = DisplayUtils.pixelToCell(y,
                        emulator.getRows(),
                        metrics.getLineHeight());
            int touchedColumnIndex = DisplayUtils.pixelToCellFloat(x,
                        emulator.getColumns(),
                        metrics.getCharWidth());


            // Clamps the row into the cached table, so a touch below the last row uses the last
            // row.
            if (touchedLineIndex < 0) touchedLineIndex = 0;
            else if (touchedLineIndex >= lines.length) touchedLineIndex = lines.length - 1;

            long[] touchedLine = lines[touchedLineIndex];


            // clicked also stays true when the touched column is at or past the line length, so
            // touches beyond the text choose paste mode as well.
            boolean clicked = true;
            // Blank from the touched column to the end of the line means paste mode
            for (int i = touchedColumnIndex; i < touchedLine.length; i++) {
                if (CellUtils.getCharValue(touchedLine[i]) != ' ') {
                    clicked = false;
                    break;
                }
            }

            // Copy mode: the handles start three cells either side of the touch, and the right one
            // a row lower because its y marks a row bottom. Example with 10x20 cells and a touch
            // at (100, 40): left (70, 40), right (130, 60).
            if (!clicked) {
                bounds.setLeftHandle(x - metrics.getCharWidth() * 3, y);
                bounds.setSelectionStart(x - metrics.getCharWidth() * 3, y, model.getBuffer().getTopRow());

                bounds.setRightHandle(x + metrics.getCharWidth() * 3, y + metrics.getLineHeight());
                bounds.setSelectionEnd(x + metrics.getCharWidth() * 3, y + metrics.getLineHeight(), model.getBuffer().getTopRow());
                this.setSelectionActive(true);
                mode = SelectionMode.copy;
                if (selectionListener != null) {
                    selectionListener.onCopySelectionStarted(view);
                }
                return true;
            }

            // Paste mode: the middle handle goes to the cursor's column, with its y scaled from
            // the row after the cursor's row.
            int cursorX = model.getBuffer().getCursorColumn();
            int cursorY = model.getBuffer().getCursorY();
            int pixelX = DisplayUtils.multiplyCells(cursorX, metrics.getCharWidth());
            int pixelY = DisplayUtils.scaleAndOffset(cursorY + 1, metrics.getLineHeight(), metrics.getDescent());
            this.setSelectionActive(true);
            bounds.setMiddleHandle(pixelX, pixelY);
            mode = SelectionMode.paste;
            // Posted, so the downward scroll by scrollOffset minus topRow lines runs after this
            // event is handled.
            view.post(new Runnable() {
                @Override
                public void run() {
                    scrollCallback.onScrollRequested(model.getBuffer().getScrollOffset() - model.getBuffer().getTopRow(), false);
                }
            });
            if (selectionListener != null) {
                selectionListener.onPasteSelectionStarted(view);
            }
            return false;
        }

        int dx;
        int dy;
        switch (event.getAction()) {
            // Both drag flags are reset at each new gesture.
            case MotionEvent.ACTION_DOWN:

                awaitingLongPress = false;
                moveCancelled = false;

                // In paste mode, any new down dismisses the cursor.
                if (mode != SelectionMode.copy) {
                    scrollCallback.onSelectionUpdated();
                    this.setSelectionActive(false);
                    return false;
                } else {
                    // Hit test for the left handle. Its bitmap centre is half a width left of its
                    // point, or half a width right when drawn flipped. A touch within one bitmap
                    // width of that centre, and from half a height above to one and a half heights
                    // below the first row's bottom, grabs it. Example with a 40x40 bitmap, handle
                    // (100, 200) and row height 20: the centre is at x 80, and a touch at (90,
                    // 250) gives dx 10 and a vertical offset of 30, so it is grabbed.
                    int leftHandleOffset = leftHandleHidden ?
                            leftHandleBitmap.getWidth() / 2 :
                            -leftHandleBitmap.getWidth() / 2;
                    dx = (int) Math.abs(eventY - (bounds.getLeftHandle().x + leftHandleOffset));

                    int indexUpLeft;
                    if (dx < leftHandleBitmap.getWidth()) {
                        indexUpLeft = (int) (eventX - bounds.getLeftHandle().y - bounds.getHandleHeight());
                        if (indexUpLeft <= 0 && indexUpLeft > -leftHandleBitmap.getHeight() / 2 ||
                            indexUpLeft >= 0 && indexUpLeft < leftHandleBitmap.getHeight() * 3 / 2) {
                            activeHandle = 1;
                            // The offsets keep the finger's place inside the handle, and scrolling
                            // is turned off while dragging.
                            dragOffsetX = eventY - bounds.getLeftHandle().x;
                            dragOffsetY = eventX - bounds.getLeftHandle().y - bounds.getHandleHeight();
                            scrollCallback.setScrollEnabled(false);
                            break;
                        }
                    }

                    // The right handle test is the same, except that it is measured from its y,
                    // already the last row's bottom, and the flip offset is reversed.
                    int rightHandleOffset = rightHandleHidden ?
                        -rightHandleBitmap.getWidth() / 2 :
                        rightHandleBitmap.getWidth() / 2;
                    dx = (int)Math.abs(eventY - (bounds.getRightHandle().x + rightHandleOffset));

                    int indexDownRight;
                    if (dx < rightHandleBitmap.getWidth()) {
                        indexDownRight = (int) (eventX - bounds.getRightHandle().y);
                        if (indexDownRight <= 0 && indexDownRight > -rightHandleBitmap.getHeight() / 2 ||
                            indexDownRight >= 0 && indexDownRight < rightHandleBitmap.getHeight() * 3 / 2) {
                            activeHandle = 2;
                            dragOffsetX = eventY - bounds.getRightHandle().x;
                            dragOffsetY = eventX - bounds.getRightHandle().y;
                            scrollCallback.setScrollEnabled(false);
                            break;
                        }
                    }

                    // Neither handle was hit: the touch is consumed until it turns out to be a tap
                    // or a drag.
                    awaitingLongPress = true;
                    return true;
                }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:

                if (!selectionActive) {
                    return false;
                } else {

                    // Auto-scroll stops when the finger lifts.
                    if (scrollTimerRunning) {
                        scrollTimer.cancel();
                        scrollTimerRunning = false;
                    }

                    // A tap away from both handles ends the selection.
                    if (awaitingLongPress) {
                        awaitingLongPress = false;
                        moveCancelled = false;

                        scrollCallback.onSelectionUpdated();
                        this.setSelectionActive(false);
                        return false;
                    }

                    if (selectionListener != null) {
                        selectionListener.onSelectionCompleted();
                    }
                    return false;
                }
            case MotionEvent.ACTION_MOVE:
                // A drag that began away from the handles is ignored for the rest of the gesture.
                if (awaitingLongPress || moveCancelled) {
                    awaitingLongPress = false;
                    moveCancelled = true;
                    return false;
                }

                // The new handle pixel is the touch minus the grab offset, converted using the
                // view's full size.
                if (activeHandle == 1) {
                    dx = DisplayUtils.cellIndexToPixel((int) (eventY - dragOffsetX),
                            view.getWidth(),
                            emulator.getColumns(),
                            metrics.getCharWidth());
                    dy = DisplayUtils.cellIndexToPixelWithPadding((int) (eventX - dragOffsetY),
                            view.getHeight(),
                            emulator.getRows(),
                            metrics.getLineHeight(),
                            metrics.getDescent());
                } else {
                    dx = DisplayUtils.cellIndexToPixel((int)(eventY - dragOffsetX),
                            view.getWidth(),
                            emulator.getColumns(),
                            metrics.getCharWidth());
                    dy = DisplayUtils.cellIndexToPixelWithPadding((int)(eventX - dragOffsetY),
                            view.getHeight(),
                            emulator.getRows(),
                            metrics.getLineHeight(),
                            metrics.getDescent());
                }

                // Keeps the handles ordered. The left handle may not reach the right handle's
                // bottom edge and is put on that row instead; the right handle stays at least one
                // row below the left handle's top.
                if (activeHandle == 1) {
                    if (dy >= bounds.getRightHandle().y) {
                        dy = bounds.getRightHandle().y - metrics.getLineHeight();
                    }
                } else {
                    if (dy <= bounds.getLeftHandle().y) {
                        dy = bounds.getLeftHandle().y + metrics.getLineHeight();
                    }
                }

                int cellRow = DisplayUtils.pixelToCell(dy,
                        emulator.getRows(),
                        metrics.getLineHeight());

                // The right handle's y is a row bottom, so one is subtracted to get the row it
                // covers; a bottom edge in row 0 is ignored.
                if (activeHandle == 2) {
                    if (cellRow == 0) return false;
                    else cellRow --;
                }

                // Auto-scroll: a handle in the top row starts scrolling up if topRow is not 0, and
                // one in the last three rows starts scrolling down if topRow differs from
                // scrollOffset. The dragged handle on its own side always triggers this; the other
                // handle only does when the selection spans more than two rows. Anywhere else, the
                // timer stops.
                if (cellRow == 0) {
                    if (model.getBuffer().getTopRow() != 0) {
                        if (activeHandle == 1) {
                            if (!scrollTimerRunning) {
                                scrollUp = true;
                                scrollTimer.start();
                                scrollTimerRunning = true;
                            }
                        } else if (bounds.getSelectionStart().y < bounds.getSelectionEnd().y - 2 && !scrollTimerRunning) {
                            scrollUp = true;
                            scrollTimer.start();
                            scrollTimerRunning = true;
                        }
                    }
                } else if (cellRow >= model.getBuffer().getRows() - 3) {
                    if (model.getBuffer().getTopRow() != model.getBuffer().getScrollOffset()) {
                        if (activeHandle == 2) {
                            if (!scrollTimerRunning) {
                                scrollUp = false;
                                scrollTimer.start();
                                scrollTimerRunning = true;
                            }
                        } else if (bounds.getSelectionStart().y < bounds.getSelectionEnd().y - 2 && !scrollTimerRunning) {
                            scrollUp = false;
                            scrollTimer.start();
                            scrollTimerRunning = true;
                        }
                    }
                } else {
                    if (scrollTimerRunning) {
                        scrollTimer.cancel();
                        scrollTimerRunning = false;
                    }
                }

                // Pixel width up to the last non-space cell of the handle's row. A row outside the
                // cached table counts as width 0 after its exception is logged.
                int cellWidth;
                try {
                     cellWidth = getLineWidth(lines[cellRow]);
                } catch (IndexOutOfBoundsException ex) {
                    ThrowableExtension.printStackTrace(ex);
                    cellWidth = 0;
                }
                // The left handle may not pass the right handle on their shared row; such moves
                // are swallowed.
                if (activeHandle == 1) {
                    if ((dy + metrics.getLineHeight() == bounds.getRightHandle().y) &&
                            (dx + metrics.getCharWidth() > bounds.getRightHandle().x)) {
                        return true;
                    }
                    // The horizontal position is limited to one cell past the left edge of the
                    // last non-space cell, and a row of width 0 sends the handle to x 0. Example
                    // with 10-pixel cells and the last non-space at index 5: the width is 50, so a
                    // drag to 200 stops at 60.
                    if (dx <= cellWidth + metrics.getCharWidth()) {
                        bounds.setLeftHandle(dx, dy);
                        bounds.setSelectionStart(dx, dy, model.getBuffer().getTopRow());
                    } else {
                        if (cellWidth != 0) {
                            bounds.setLeftHandle(cellWidth + metrics.getCharWidth(), dy);
                            bounds.setSelectionStart(cellWidth + metrics.getCharWidth(), dy, model.getBuffer().getTopRow());
                        } else {
                            bounds.setLeftHandle(cellWidth, dy);
                            bounds.setSelectionStart(cellWidth, dy, model.getBuffer().getTopRow());
                        }
                    }
                } else if (activeHandle == 2) {
                    // Mirror check for the right handle against the left handle on a shared row.
                    if ((dy - metrics.getLineHeight() == bounds.getLeftHandle().y) &&
                            (dx - metrics.getCharWidth() < bounds.getLeftHandle().x)) {
                        return true;
                    }
                    if (dx <= cellWidth + metrics.getCharWidth()) {
                        bounds.setRightHandle(dx, dy);
                        bounds.setSelectionEnd(dx, dy, model.getBuffer().getTopRow());
                    } else {
                        if (cellWidth != 0) {
                            bounds.setRightHandle(cellWidth + metrics.getCharWidth(), dy);
                            bounds.setSelectionEnd(cellWidth + metrics.getCharWidth(), dy, model.getBuffer().getTopRow());
                        } else{
                            bounds.setRightHandle(cellWidth, dy);
                            bounds.setSelectionEnd(cellWidth, dy, model.getBuffer().getTopRow());
                        }
                    }
                }
                if (selectionListener != null) {
                    selectionListener.onSelectionMoved();
                }
                break;
        }

        return false;
    }

    /**
     * Reads getLineTable from the buffer at call time, collects the characters between selection
     * start and end into out, and returns the number of rows covered.
     */
    private int extractSelectedText(StringBuilder out) {
        long[][] lines = model.getBuffer().getLineTable();
        int startRow = bounds.getSelectionStart().y;
        int endRow = bounds.getSelectionEnd().y;
        int startColumn = bounds.getSelectionStart().x;
        int endColumn = bounds.getSelectionEnd().x;

        // Rows and columns are each put in ascending order, independently of each other.
        if (startRow > endRow) {
            int t = endRow;
            endRow = startRow;
            startRow = t;
        }
        if (startColumn > endColumn) {
            int t = endColumn;
            endColumn = startColumn;
            startColumn = t;
        }

        // endRow is exclusive because the end cell comes from the right handle's y, a row bottom.
        // Rows are appended one after another, and the loop adds no separator.
        for (int i = startRow; i < endRow; ++i) {
            long[] line = lines[i];

            // Single row: only the column span is taken, skipping columns past the line end.
            // Otherwise the first row runs from startColumn, the last row up to endColumn, and
            // middle rows are taken whole.
            if (i == startRow && i == endRow - 1) {
                for (int j = startColumn; j < endColumn; ++j) {
                    if (j < line.length) {
                        out.append(CellUtils.getCharValue(line[j]));
                    }
                }
            } else {
                if (i == startRow) {
                    for (int j = startColumn; j < line.length; ++j) {
                        out.append(CellUtils.getCharValue(line[j]));
                    }
                } else if (i == endRow - 1) {
                    for (int j = 0; j < endColumn; ++j) {
                        out.append(CellUtils.getCharValue(line[j]));
                    }
                } else {
                    for (int j = 0; j < line.length; ++j) {
                        out.append(CellUtils.getCharValue(line[j]));
                    }
                }
            }

            // Drop the trailing spaces collected so far
            int last = out.length() - 1;
            // Works on the whole builder, including any text it held before the call. Example: "ab
            // " trims to "ab". A builder of only spaces keeps them, since firstSpace is then 0,
            // and the final loop below removes them.
            int firstSpace = -1;
            while (last >= 0 && out.charAt(last) == ' ') {
                firstSpace = last;
                last --;
            }
            if (firstSpace > 0) {
                out.delete(firstSpace, out.length());
            }
        }

        // A leading newline is dropped, then all trailing spaces and newlines.
        if (!TextUtils.isEmpty(out)) {
            if (out.charAt(0) == '\n') {
                out.deleteCharAt(0);
            }
        }

        while (out.length() > 0 &&
               (out.charAt(out.length() - 1) == ' ' || out.charAt(out.length() - 1) == '\n')) {
            out.delete(out.length() - 1, out.length());
        }

        return endRow - startRow;
    }

    public void draw(Canvas canvas) {
        // Copy mode draws the range and handles; any other mode, including none before the first
        // touch, draws the cursor handle.
        if (mode == SelectionMode.copy) {
            renderer.drawSelection(canvas, bounds);
        } else {
            renderer.drawCursor(canvas, bounds);
        }
    }

    /**
     * Left pixel edge of the last non-space cell: its index times the character width.
     */
    private int getLineWidth(long[] chars) {
        return DisplayUtils.multiplyCells(findLastNonSpace(chars), metrics.getCharWidth());
    }

    /**
     * Returns 0 both for an all-space line and when the last non-space cell is at index 0.
     */
    private int findLastNonSpace(long[] chars) {
        for (int i = chars.length - 1; i >= 0; --i) {
            if (CellUtils.getCharValue(chars[i]) != ' ') return i;
        }
        return 0;
    }

    /**
     * Last row whose last non-space cell is past index 0, or 0 when there is none.
     */
    private int findLastNonEmptyLine(long[][] lines) {
        for (int i = lines.length - 1; i >= 0; --i) {
            if (findLastNonSpace(lines[i]) != 0) return i;
        }
        return 0;
    }

    /**
     * Returns the right handle bitmap's height, not the row height stored in bounds.
     */
    public int getHandleHeight() {
        return rightHandleBitmap.getHeight();
    }

    /**
     * Caches the cell table and gives bounds the grid size for its pixel-to-cell conversions.
     */
    public void setModel(TerminalSession model) {
        this.model = model;
        lines = model.getBuffer().getCellAttributes();
        bounds.setGridSize(model.getBuffer().getRows(), model.getBuffer().getColumns());
    }

    /**
     * Row height and character width become the cell size used by SelectionBounds.
     */
    public void setMetrics(TerminalSettings display) {
        this.metrics = display;
        bounds.setHandleHeight(metrics.getLineHeight());
        bounds.setHandleWidth(metrics.getCharWidth());
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    /**
     * A null callback is ignored, keeping any earlier one.
     */
    public void setScrollCallback(ScrollCallback scrollCallback) {
        if (scrollCallback != null) {
            this.scrollCallback = scrollCallback;
        }
    }

    public boolean isSelectionActive() {
        return selectionActive;
    }

    public void setSelectionActive(boolean selectionActive) {
        this.selectionActive = selectionActive;
    }

    /**
     * Ends the selection after copying and returns the row count from extractSelectedText.
     */
    public int copySelectedText(StringBuilder destination) {
        int selectedRowCount = extractSelectedText(destination);
        setSelectionActive(false);
        return selectedRowCount;
    }

    /**
     * Scrolls to the buffer bottom, then selects from the buffer start to the end of the last
     * non-empty line. The left handle goes to x 0 at a y scaled from -topRow; the right handle
     * goes just past the last non-space character, at index + 1.
     */
    public void scrollToCursor() {
        scrollCallback.onScrollRequested(
                model.getBuffer().getScrollOffset() - model.getBuffer().getTopRow(),
                false
        );
        int lastLineRow = findLastNonEmptyLine(model.getBuffer().getCellAttributes());
        int lastChar = findLastNonSpace(model.getBuffer().getCellAttributes()[lastLineRow]) + 1;

        int lastCharX = DisplayUtils.multiplyCells(lastChar, metrics.getCharWidth());
        int lastCharY = DisplayUtils.cellIndexToPixelWithPadding(
                DisplayUtils.scaleAndOffset(
                        lastLineRow + 2, metrics.getLineHeight(), metrics.getDescent()), targetView.getHeight(),
                model.getBuffer().getRows(), metrics.getLineHeight(), metrics.getDescent()
        );
        int topX = 0;
        int topY = DisplayUtils.scaleAndOffset(
                -model.getBuffer().getTopRow(), metrics.getLineHeight(), metrics.getDescent()
        );
        bounds.setLeftHandle(topX, topY);
        bounds.setRightHandle(lastCharX, lastCharY);

        int x = 0;
        int y = 0;
        int bufferOffset = 0;
        int selectionStartY = DisplayUtils.scaleAndOffset(
                lastLineRow + 2, metrics.getLineHeight(), metrics.getDescent()
        );

        // The start cell comes from pixel (0, 0) with no buffer offset; the end cell converts the
        // last character's position with topRow added.
        bounds.setSelectionStart(x, y, bufferOffset);
        bounds.setSelectionEnd(lastCharX, selectionStartY, model.getBuffer().getTopRow());

        if (selectionListener != null) {
            selectionListener.onSelectionCompleted();
        }
    }

    /**
     * With left true, returns the rectangle from the left handle's point to the right handle's
     * point. Otherwise it returns a zero-width box one row high, centred on the middle handle.
     * Either way it is offset by padding into view coordinates. Example: middle (50, 100), row
     * height 20 and no padding give (50, 90, 50, 110).
     */
    public Rect getHandleBounds(boolean left) {
        int l = left ? bounds.getLeftHandle().x : bounds.getMiddleHandle().x;
        int r = left ? bounds.getRightHandle().x : bounds.getMiddleHandle().x;
        int t = left ? bounds.getLeftHandle().y : bounds.getMiddleHandle().y - bounds.getHandleHeight() / 2;
        int b = left ? bounds.getRightHandle().y : bounds.getMiddleHandle().y + bounds.getHandleHeight() / 2;
        Rect rect = new Rect(l, t, r, b);
        rect.offset(bounds.getPaddingLeft(), bounds.getPaddingTop());
        return rect;
    }

    /**
     * Unlike setSelectionActive, this also notifies the scroll callback when one is set.
     */
    public void endSelection() {
        setSelectionActive(false);
        if (scrollCallback != null) scrollCallback.onSelectionUpdated();
    }

    /**
     * Timer step; returning false stops the timer. Otherwise it moves the handle not being dragged
     * one row, down for up and up for down, then requests a one-line scroll: -1 up or 1 down.
     */
    private boolean stepHandle(boolean up) {
        if (!canScroll(up)) return false;

        if (activeHandle == 1) {
            if (up) {
                bounds.setRightHandleY(bounds.getRightHandle().y + metrics.getLineHeight());
            } else {
                bounds.setRightHandleY(bounds.getRightHandle().y - metrics.getLineHeight());
            }
        } else {
            if (up) {
                bounds.setLeftHandleY(bounds.getLeftHandle().y + metrics.getLineHeight());
            } else {
                bounds.setLeftHandleY(bounds.getLeftHandle().y - metrics.getLineHeight());
            }
        }

        int k = up ? -1 : 1;
        scrollCallback.onScrollRequested(k, up);
        return true;
    }

    /**
     * Shifts both handles by k rows, capped at the rows left to scroll: topRow going up,
     * scrollOffset minus topRow going down. Example with row height 20, topRow 3 and k 5 upward:
     * delta is 3 x 20 = 60, and both handles move down 60 pixels. A paste-mode selection is ended
     * first.
     */
    public void scrollBy(int k, boolean up) {
        if (!canScroll(up)) return;
        int delta;

        if (mode == SelectionMode.paste) {
            setSelectionActive(false);
            if (scrollCallback != null) {
                scrollCallback.onSelectionUpdated();
            }
        }

        if (up) {
            if (k > model.getBuffer().getTopRow()) {
                delta = model.getBuffer().getTopRow() * metrics.getLineHeight();
            } else {
                delta = k * metrics.getLineHeight();
            }
        } else {
            if (k > model.getBuffer().getScrollOffset() - model.getBuffer().getTopRow()) {
                delta = (model.getBuffer().getScrollOffset() - model.getBuffer().getTopRow()) * metrics.getLineHeight();
            } else {
                delta = k * metrics.getLineHeight();
            }
        }
        
        if (up) {
            bounds.setLeftHandleY(bounds.getLeftHandle().y + delta);
            bounds.setRightHandleY(bounds.getRightHandle().y + delta);
        } else {
            bounds.setLeftHandleY(bounds.getLeftHandle().y - delta);
            bounds.setRightHandleY(bounds.getRightHandle().y - delta);
        }
    }

    /**
     * Up needs topRow above 0; down allows topRow up to and including scrollOffset.
     */
    private boolean canScroll(boolean up) {
        if (up) {
            return model.getBuffer().getTopRow() > 0;
        } else {
            return model.getBuffer().getTopRow() < model.getBuffer().getScrollOffset() + 1;
        }
    }


}

/*
 * Paints a terminal selection onto a Canvas from a SelectionBounds. In copy mode it draws a
 * translucent polygon over the selected rows plus the two end handles; otherwise it draws a single
 * middle handle as a cursor. Handle positions are shifted by the view padding before drawing. When
 * an end handle would run off the left or right edge, the opposite bitmap is drawn on the inner
 * side and the flip is reported to the HandleVisibilityListener. That listener must be set before
 * drawSelection runs.
 */
package com.valmenex.terminal.selection;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.valmenex.terminal.attr.ColorScheme;

public class SelectionRenderer {
    private Bitmap leftHandleBitmap;
    private Bitmap rightHandleBitmap;
    private Bitmap middleHandleBitmap;
    private Paint fillPaint;
    private Paint bitmapPaint;

    private HandleVisibilityListener visibilityListener;

    /**
     * The three bitmaps are kept as given; the colour scheme is read only here, to pick the fill
     * colour.
     */
    public SelectionRenderer(Bitmap leftHandleBitmap, Bitmap rightHandleBitmap, Bitmap middleHandleBitmap, ColorScheme schemeattr) {
        this.leftHandleBitmap = leftHandleBitmap;
        this.rightHandleBitmap = rightHandleBitmap;
        this.middleHandleBitmap = middleHandleBitmap;
        fillPaint = new Paint();
        bitmapPaint = new Paint();

        initPaint(schemeattr);
    }

    private void initPaint(ColorScheme scheme) {
        fillPaint.setStyle(Paint.Style.FILL);

        final int backColor = scheme.getBackgroundColor();
        final int backColorR = Color.red(backColor);
        final int backColorG = Color.green(backColor);
        final int backColorB = Color.blue(backColor);

        final int forColor = scheme.getForegroundColor();
        final int foreColorR = Color.red(forColor);
        final int foreColorG = Color.green(forColor);
        final int foreColorB = Color.blue(forColor);

        // Each channel c solves alpha*c + ralpha*fore = back, so c blended at alpha over the
        // foreground colour yields the background colour. Results are clamped to 0..255. Example:
        // back 128 and fore 64 give (128 - 26.35) / 0.588 = 172.8, stored as 172.
        final float alpha = 0.5882353f;
        final float ralpha = 0.41176468f;   //1.0 - alpha;

        fillPaint.setColor(Color.argb(150,
                clampColor((int) ((backColorR - ralpha * foreColorR) / alpha)),
                clampColor((int) ((backColorG - ralpha * foreColorG) / alpha)),
                clampColor((int) ((backColorB - ralpha * foreColorB) / alpha))));
    }

    /**
     * The highlight is drawn first so the handles are painted over it.
     */
    public void drawSelection(Canvas canvas, SelectionBounds bounds) {
        drawHighlight(canvas, bounds);
        drawHandlesAt(canvas,
                bounds.getLeftHandle().x + bounds.getPaddingLeft(),
                bounds.getLeftHandle().y + bounds.getPaddingTop(),
                bounds.getRightHandle().x + bounds.getPaddingLeft(),
                bounds.getRightHandle().y + bounds.getPaddingTop(),
                bounds);
    }

    public void drawCursor(Canvas canvas, SelectionBounds bounds) {
        // The bitmap's left edge sits one cell width left of the middle handle's x.
        int x = bounds.getMiddleHandle().x + bounds.getPaddingLeft() - bounds.getHandleWidth();
        int y = bounds.getMiddleHandle().y + bounds.getPaddingTop();
        canvas.drawBitmap(middleHandleBitmap, x, y, bitmapPaint);
    }

    private void drawHighlight(Canvas canvas, SelectionBounds bounds) {
        Path selectionPath = createSelectionPath(bounds);
        canvas.drawPath(selectionPath, fillPaint);
    }

    private Path createSelectionPath(SelectionBounds bounds) {
        final int paddingLeft = bounds.getPaddingLeft();
        final int paddingTop = bounds.getPaddingTop();
        // selectionTop takes the left handle's x and selectionLeft its y; selectionRight and
        // selectionBottom take the right handle's x and y. All are shifted by padding.
        final int selectionTop = bounds.getLeftHandle().x + paddingLeft;
        final int selectionLeft = bounds.getLeftHandle().y + paddingTop;
        final int selectionRight = bounds.getRightHandle().x + paddingLeft;
        final int selectionBottom = bounds.getRightHandle().y + paddingTop;
        final int handleHeight = bounds.getHandleHeight();
        final int terminalWidth = bounds.getTerminalWidth();

        // A first row scrolled above the padding is pinned one row above the visible top. A last
        // row past the terminal height is pinned one row below it, so the outline stays near the
        // visible area.
        int top = selectionLeft < paddingTop ? -bounds.getHandleHeight() + paddingTop
                : selectionLeft;
        int bottom = selectionBottom > bounds.getTerminalHeight() + bounds.getPaddingTop() ?
                bounds.getTerminalHeight() + bounds.getPaddingTop() + bounds.getHandleHeight() :
                selectionBottom;

        // Traces the usual multi-row outline: the first row from the left handle to the right
        // edge, full middle rows, and the last row from the left margin to the right handle.
        // Example with no padding, row height 20, width 800, left handle (30, 40) and right handle
        // (50, 100): (30,40) (800,40) (800,80) (50,80) (50,100) (0,100) (0,60) (30,60). On a
        // single row the extra edges collapse, and only the span between the handles is filled.
        Path selectionPath = new Path();
        selectionPath.moveTo(selectionTop, top);
        selectionPath.lineTo(terminalWidth + paddingLeft, top);
        selectionPath.lineTo(terminalWidth + paddingLeft, bottom - handleHeight);
        selectionPath.lineTo(selectionRight, bottom - handleHeight);
        selectionPath.lineTo(selectionRight, bottom);
        selectionPath.lineTo(paddingLeft, bottom);
        selectionPath.lineTo(paddingLeft, top + handleHeight);
        selectionPath.lineTo(selectionTop, top + handleHeight);
        selectionPath.lineTo(selectionTop, top);
        selectionPath.close();
        return selectionPath;
    }

    private void drawHandlesAt(Canvas canvas, int fromX, int fromY, int toX, int toY,
                               SelectionBounds bounds) {
        // The left bitmap hangs left of fromX, just below the first row. If it would cross x 0,
        // the right bitmap is drawn right of fromX instead and the flip is reported as true.
        if (fromX - leftHandleBitmap.getWidth() < 0) {
            canvas.drawBitmap(rightHandleBitmap,
                    fromX, fromY + bounds.getHandleHeight(),
                    bitmapPaint);
            visibilityListener.onLeftHandleVisibility(true);
        } else {
            canvas.drawBitmap(leftHandleBitmap,
                    fromX - leftHandleBitmap.getWidth(), fromY + bounds.getHandleHeight(),
                    bitmapPaint);
            visibilityListener.onLeftHandleVisibility(false);
        }

        // Same test at the right end against the terminal width: if the right bitmap would reach
        // it, the left bitmap is drawn left of toX and the flip is reported as true.
        if (rightHandleBitmap.getWidth() + toX >= bounds.getTerminalWidth()) {
            canvas.drawBitmap(leftHandleBitmap,
                    toX - leftHandleBitmap.getWidth(), toY,
                    bitmapPaint);
            visibilityListener.onRightHandleVisibility(true);
        } else {
            canvas.drawBitmap(rightHandleBitmap,
                    toX, toY,
                    bitmapPaint);
            visibilityListener.onRightHandleVisibility(false);
        }
    }

    /**
     * A null argument is ignored and keeps any earlier listener.
     */
    public void setVisibilityListener(HandleVisibilityListener visibilityListener) {
        if (visibilityListener != null) {
            this.visibilityListener = visibilityListener;
        }
    }

    /**
     * Limits a channel to 0..255; for example 270 becomes 255 and -178 becomes 0.
     */
    private int clampColor(int color) {
        return color < 0 ? 0 : (color > 255) ? 255 : color;
    }
}

/*
 * Converts between screen pixels and terminal cell positions, and reads window and display sizes
 * from an Activity. The size readers report failures through ErrorReporter and return null, so
 * callers must handle a missing Rect. The cell helpers clamp the pixel to 0 through limit minus
 * one. They then turn it into a cell index clamped to 0 through pad and multiply it back by the
 * cell size factor, which gives a pixel on a cell edge.
 */
package com.valmenex.terminal.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.Display;

import com.valmenex.terminal.util.report.ErrorReporter;

public class DisplayUtils {

    /**
     * Returns null when the context is not an Activity, since the failing cast is caught and
     * reported.
     */
    public static Rect getVisibleFrame(Context mContext) {
        Rect visibleFrameSize = new Rect();
        try {
            ((Activity) mContext).getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrameSize);
        } catch (Exception e) {
            ErrorReporter.getInstance().getHandler().reportError(e);
            return null;
        }
        return visibleFrameSize;
    }

    /**
     * Left and top stay 0, so right and bottom hold the display width and height.
     */
    public static Rect getDisplaySize(Context mContext) {
        Rect visibleFrameSize = new Rect();
        try {
            Display display = ((Activity) mContext).getWindowManager().getDefaultDisplay();
            visibleFrameSize.right =  display.getWidth();
            visibleFrameSize.bottom = display.getHeight();
        } catch (Exception e) {
            ErrorReporter.getInstance().getHandler().reportError(e);
            return null;
        }
        return visibleFrameSize;
    }

    public static int pixelToCell(int pixels, int pad, int factor) {
        // integer division: the cell index is truncated before rounding
        int cellIndex = Math.round(pixels / factor - 0f);
        if (cellIndex < 0) {
            return 0;
        } else if (cellIndex > pad) {
            return pad;
        }
        return cellIndex;
    }

    /**
     * Float division lets a half cell round up: 25 pixels with factor 10 gives 2.5, rounded to 3,
     * where pixelToCell gives 2.
     */
    public static int pixelToCellFloat(int pixels, int pad, int factor) {
        int cellIndex = Math.round((float)pixels / (float) factor - 0f);
        if (cellIndex < 0) {
            return 0;
        } else if (cellIndex > pad) {
            return pad;
        }
        return cellIndex;
    }

    public static int cellIndexToPixel(int pixels, int limit, int pad, int factor) {
        if (pixels < 0) {
            pixels = 0;
        }
        pixels = pixels >= limit ? limit - 1 : pixels;
        return multiplyCells(pixelToCellFloat(pixels, pad, factor), factor);
    }

    public static int cellIndexToPixelWithPadding(int pixels, int limit, int pad, int factor, int padding) {
        if (pixels < 0) {
            pixels = 0;
        }
        pixels = pixels >= limit ? limit - 1 : pixels;
        // Example: pixels 25, factor 10, padding 4 gives cell 2, then scaleAndOffset gives 16,
        // plus 4 gives 20.
        return scaleAndOffset(pixelToCell(pixels, pad, factor), factor, padding) + padding;
    }

    public static int scaleAndOffset(int cellIndex, float factor, float offset) {
        return (int) (cellIndex * factor - offset);
    }

    public static int multiplyCells(int cellIndex, int factor) {
        return cellIndex * factor;
    }

}

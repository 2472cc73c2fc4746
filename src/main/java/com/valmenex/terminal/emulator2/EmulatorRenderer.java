/*
 * Paints a TerminalEmulator's screen snapshot onto an Android Canvas in three steps: a full-canvas
 * fill, then each row split into runs of adjacent cells with matching style, each run clipped,
 * filled and drawn as text, then an optional completion hint. Cell colors come from the
 * ColorScheme, and fonts and sizes come from TerminalSettings. They are applied through Paint
 * objects that are created lazily, kept in fields and updated only when a cached value changes.
 * The cursor cell is drawn as a run of its own with the cursor paint. Cells between the emulator's
 * cursor point and the cursor are underlined. setColorScheme must run before cells are drawn,
 * because the run code uses the scheme without a null check.
 */
package com.valmenex.terminal.emulator2;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.valmenex.terminal.attr.ColorScheme;
import com.valmenex.terminal.attr.TerminalSettings;
import com.valmenex.terminal.completion.CompletionSnapshot;
import com.valmenex.terminal.completion.Suggestion;
import com.valmenex.terminal.emulator.CellUtils;
import com.valmenex.terminal.util.DisplayUtils;

public class EmulatorRenderer {
    private final TerminalEmulator emulator;
    private Paint textPaint;
    private Paint backgroundPaint;
    /**
     * Last color used to fill the whole canvas; drawBackground recomputes it each frame from the
     * scheme and reverse video.
     */
    private int backgroundColor = 0xFF000000;
    private Typeface regularTypeface;
    private Typeface boldTypeface;
    private ColorScheme colorScheme;
    /**
     * Integer.MIN_VALUE marks a cache as unset, so the first prepare call always applies the
     * setting; the cached fields let prepare methods skip Paint setters when a value has not
     * changed.
     */
    private int cachedTextColor = Integer.MIN_VALUE;
    private int cachedTextSize = Integer.MIN_VALUE;
    private Paint cursorPaint;
    private Typeface cursorTypeface;
    private int cachedCursorColor = Integer.MIN_VALUE;
    private int cachedCursorTextSize = Integer.MIN_VALUE;
    private int cachedBackgroundColor = Integer.MIN_VALUE;
    private int cachedBackgroundTextSize = Integer.MIN_VALUE;
    /**
     * When false, no cell is filled with the cursor paint.
     */
    private boolean cursorEnabled = true;

    public EmulatorRenderer(TerminalEmulator emulator) {
        this.emulator = emulator;
    }

    private Paint prepareCursorPaint(TerminalSettings settings) {
        int color = colorScheme != null ? colorScheme.getCursorColor() : 0x00000000;
        if (cursorPaint == null) {
            cursorPaint = new Paint();
            cursorPaint.setAntiAlias(true);
            cursorPaint.setStyle(Paint.Style.FILL);
            cursorPaint.setTextAlign(Paint.Align.LEFT);
        }

        if (color != cachedCursorColor) {
            cursorPaint.setColor(color);
            cachedCursorColor = color;
        }
        // The typeface is compared with equals against the last one applied, and a null cache
        // forces the first setTypeface.
        if (cursorTypeface == null || !cursorTypeface.equals(settings.getTypeface())) {
            cursorPaint.setTypeface(settings.getTypeface());
            cursorTypeface = settings.getTypeface();
        }
        if (cachedCursorTextSize != settings.getFontSize()) {
            cursorPaint.setTextSize(settings.getFontSize());
            cachedCursorTextSize = settings.getFontSize();
        }
        return cursorPaint;
    }

    private Paint prepareTextPaint(TerminalSettings settings) {
        // Takes the background color from settings under reverse video, otherwise the foreground
        // color; drawRow later overrides this color for each run.
        int color = emulator.isReverseVideo() ? settings.getBackgroundColor() : settings.getForegroundColor();

        if (textPaint == null) {
            textPaint = new Paint();
            textPaint.setAntiAlias(true);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setTextAlign(Paint.Align.LEFT);
        }

        if (color != cachedTextColor) {
            textPaint.setColor(color);
            cachedTextColor = color;
        }

        if (regularTypeface == null || !regularTypeface.equals(settings.getTypeface())) {
            textPaint.setTypeface(settings.getTypeface());
            regularTypeface = settings.getTypeface();
        }

        if (cachedTextSize != settings.getFontSize()) {
            textPaint.setTextSize(settings.getFontSize());
            cachedTextSize = settings.getFontSize();
        }
        return textPaint;
    }

    public void updateStyle(TerminalSettings settings) {
        // Creates or refreshes the background, text and cursor paints. drawCells calls this on
        // every pass, so settings changes show on the next draw.
        preparePaints(settings);
    }

    public void setCursorEnabled(boolean cursorEnabled) {
        this.cursorEnabled = cursorEnabled;
    }

    void draw(Canvas canvas, TerminalSettings settings, int top, int left) {
        // The fill goes first, cells over it, and the hint on top. backgroundPaint is created only
        // through updateStyle, so drawBackground does nothing until updateStyle or an earlier cell
        // pass has run.
        drawBackground(canvas);
        drawLines(canvas, settings, top, left);
        drawHint(canvas, settings, top, left);
    }

    /**
     * Same as draw, without the completion hint.
     */
    void drawBase(Canvas canvas, TerminalSettings settings, int top, int left) {
        drawBackground(canvas);
        drawLines(canvas, settings, top, left);
    }

    private void drawLines(Canvas canvas, TerminalSettings settings, int top, int left) {
        if (canvas == null) return;
        ScreenBuffer snapshot = emulator.getSnapshot();
        if (snapshot == null) return;
        drawCells(canvas, snapshot, settings, top, left);
    }

    private void drawCells(Canvas canvas, ScreenBuffer buffer, TerminalSettings settings, int top, int left) {
        long[][] screen = buffer.getCells();
        // Paints are refreshed before the pass; the same text paint object is then recolored for
        // every run.
        updateStyle(settings);
        Paint paint = prepareTextPaint(settings);

        for (int lineIndex = 0, len = screen.length; lineIndex < len; lineIndex++) {
            long[] line = screen[lineIndex];
            drawRow(canvas, line, lineIndex, settings, paint, top, left);
        }
    }

    private void drawRow(Canvas canvas, long[] line, int lineIndex, TerminalSettings settings, Paint paint, int top, int left) {
        if (line == null) return;
        // Characters of the run being built; the array is refilled from index 0 for each run.
        char[] content = new char[line.length];

        int at = DisplayUtils.scaleAndOffset(lineIndex, settings.getLineHeight(), settings.getDescent()) + top;
        // The cursor row is compared in snapshot rows: cursor Y plus getRowsScrolled.
        int offset = emulator.getRowsScrolled();
        int end = line.length;
        boolean reverseVideo = emulator.isReverseVideo();
        Point cursorPosition = null;
        int col = emulator.getCursorColumn();
        int row = emulator.getCursorY() + offset;

        try {
            // A cursor is marked on this row only when the cursor is enabled, the emulator is
            // active, the cursor paint exists and the cursor column lies inside the line. An
            // ArrayIndexOutOfBoundsException from these checks is reported to Crashlytics, and the
            // row is drawn without a cursor.
            if (cursorEnabled && emulator.isActive() &&
                    cursorPaint != null &&
                    row == lineIndex &&
                    line.length > col
                    ) {
                cursorPosition = new Point(col, row);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            Crashlytics.logException(e);
        }

        int column = 0;
        while (column < end) {
            // Each pass builds one run of adjacent cells that share one paint and one fill, then
            // advances column by the cells the run covered.
            int runLeft = DisplayUtils.multiplyCells(column, settings.getCharWidth()) + left;
            long style = line[column];
            int charsUsedInRun = 1;
            int charWidthInRun = CellUtils.columnWidth(CellUtils.getCharValue(style));
            int mappedCharIndex = 0;

            int fore = CellUtils.getForeground(style);
            int back = CellUtils.getBackground(style);
            long mask = 0xFFFF;
            content[0] = CellUtils.getCharValue(style);
            paint.setUnderlineText(CellUtils.isUnderline(style));
            paint.setFakeBoldText(CellUtils.isBold(style));

            // This color becomes the run's fill. It is the foreground color when the cell's
            // inverse flag differs from screen reverse video, otherwise the background color;
            // drawRun then sets the text color the other way round.
            if (CellUtils.isInverse(style) != reverseVideo) {
                paint.setColor(colorScheme.getForegroundColor(fore, false));
            } else {
                paint.setColor(colorScheme.getBackgroundColor(back));
            }

            boolean isWideChar = charWidthInRun > 1;
            boolean has_cursor = cursorPosition != null && cursorPosition.x == column;

            // A wide character takes its next cell and closes the run, and a cursor cell is always
            // a run of its own. For example, two plain adjacent cells "ab" with no cursor form one
            // run with mappedCharIndex 1.
            for (int i = 1; column + i < end; i++) {
                if (isWideChar) {
                    // a wide character also covers the following cell
                    charsUsedInRun++;
                    break;
                }
                if (has_cursor) {
                    break;
                }
                long nextStyle = line[column + i];
                char character = CellUtils.getCharValue(nextStyle);
                boolean next_has_cursor = cursorPosition != null && cursorPosition.x == column + i;

                isWideChar = CellUtils.columnWidth(character) > 1;

                // The low 16 bits are cleared on both sides of the compare, so cells that differ
                // only there join the same run.
                style &= ~mask;
                if ((style != (nextStyle & ~mask)) || next_has_cursor) {
                    break;
                } else {
                    content[++mappedCharIndex] = character;
                    charsUsedInRun++;
                }
            }
            // save and restore bracket drawRun's clipRect, so each run's clip does not narrow the
            // next one.
            canvas.save();

            drawRun(canvas, lineIndex, settings, paint, content, mappedCharIndex, at,
                    reverseVideo, column, runLeft, charsUsedInRun, style, fore, back, left,
                    cursorPosition);

            if (has_cursor) {
                cursorPosition = null;
            }
            column += charsUsedInRun;
            canvas.restore();
        }
    }

    private void drawRun(Canvas canvas, int lineIndex, TerminalSettings settings, Paint paint, char[] content,
                         int count, int at, boolean reverseVideo, int column, int runLeft,
                         int charsUsedInRun, long style, int fore, int back, int left, Point cursorPosition) {
        int offset = emulator.getRowsScrolled();
        // Clips to the run's cells from ascent to descent around the baseline, so drawPaint below
        // fills only that rectangle.
        canvas.clipRect(runLeft, at + settings.getAscent(), runLeft + settings.getCharWidth() * charsUsedInRun, at + settings.getDescent());
        // The cursor cell is filled with the scheme's cursor color; any other run uses the fill
        // color drawRow set on the paint.
        if (cursorEnabled && emulator.isActive() &&
                cursorPaint != null &&
                cursorPosition != null &&
                cursorPosition.x == column
                ) {
            cursorPaint.setColor(colorScheme.getCursorColor());
            canvas.drawPaint(cursorPaint);
        } else {
            canvas.drawPaint(paint);
        }
        // The text color is the reverse of the fill: the background color for an inverse cell
        // relative to reverse video, otherwise the foreground color with the cell's bold flag
        // passed to the scheme.
        if (CellUtils.isInverse(style) != reverseVideo) {
            paint.setColor(colorScheme.getBackgroundColor(back));
        } else {
            paint.setColor(colorScheme.getForegroundColor(fore, CellUtils.isBold(style)));
        }

        Point lastRenderedPosition = emulator.getCursorPoint();
        int selectedY = emulator.getCursorY() + offset;

        // Rows outside the span from getCursorPoint's row to the cursor row are drawn in one call;
        // count is the last index filled in content, so count + 1 characters are drawn.
        if (lastRenderedPosition == null ||
                lineIndex < lastRenderedPosition.y ||
                lineIndex > selectedY) {
            canvas.drawText(content, 0, count + 1, runLeft, at, paint);
        } else {
            // Inside that span each character is drawn alone. Cells from the getCursorPoint
            // position up to, but not including, the cursor cell use an underlined copy of the
            // paint. For example, with that point at (3,1), the cursor at column 5 on row 2 and no
            // rows scrolled, row 1 is underlined from column 3 and row 2 up to column 4.
            Paint invertedPaint = copyWithUnderline(paint);
            int directedCursorX = emulator.getCursorColumn();

            for (int w = 0; w < count + 1; w++) {
                int k = column + w;

                if (((k < directedCursorX && lineIndex == selectedY) || (lineIndex < selectedY))
                        && lineIndex == lastRenderedPosition.y
                        && k >= lastRenderedPosition.x
                        || (k < directedCursorX && lineIndex > lastRenderedPosition.y)
                        || (lineIndex > lastRenderedPosition.y && lineIndex < selectedY)) {
                    canvas.drawText(content, w, 1, DisplayUtils.multiplyCells(k, settings.getCharWidth()) + left, at, invertedPaint);
                } else {
                    canvas.drawText(content, w, 1, DisplayUtils.multiplyCells(k, settings.getCharWidth()) + left, at, paint);
                }
            }
        }
    }

    private Paint copyWithUnderline(Paint p) {
        // A copy, so underlining it leaves the shared text paint unchanged.
        Paint inverted = new Paint(p);
        inverted.setUnderlineText(true);
        return inverted;
    }

    /**
     * scheme must be non-null. It recolors the cursor paint if one exists and sets the canvas fill
     * color.
     */
    public void setColorScheme(ColorScheme scheme) {
        colorScheme = scheme;
        if (cursorPaint != null) {
            cursorPaint.setColor(colorScheme.getCursorColor());
        }
        backgroundColor = colorScheme.getDefaultBackgroundColor();
    }

    public ColorScheme getColorScheme() {
        return colorScheme;
    }

    private void preparePaints(TerminalSettings settings) {
        // Each prepare call reuses its Paint when it exists and applies only changed settings; the
        // scheme's cursor color is then re-applied every time.
        backgroundPaint = prepareBackgroundPaint(settings);
        textPaint = prepareTextPaint(settings);
        cursorPaint = prepareCursorPaint(settings);
        if (colorScheme != null) {
            cursorPaint.setColor(colorScheme.getCursorColor());
        }
    }

    private Paint prepareBackgroundPaint(TerminalSettings settings) {
        if (backgroundPaint == null) {
            backgroundPaint = new Paint();
            backgroundPaint.setTextAlign(Paint.Align.LEFT);
            backgroundPaint.setAntiAlias(true);
            backgroundPaint.setStyle(Paint.Style.FILL);
        }
        if (cachedBackgroundColor != settings.getBackgroundColor()) {
            backgroundPaint.setColor(settings.getBackgroundColor());
            cachedBackgroundColor = settings.getBackgroundColor();
        }
        // boldTypeface caches the typeface last set on backgroundPaint.
        if (boldTypeface == null || !boldTypeface.equals(settings.getTypeface())) {
            backgroundPaint.setTypeface(settings.getTypeface());
            boldTypeface = settings.getTypeface();
        }
        if (cachedBackgroundTextSize != settings.getFontSize()) {
            backgroundPaint.setTextSize(settings.getFontSize());
            cachedBackgroundTextSize = settings.getFontSize();
        }
        return backgroundPaint;
    }

    private void drawHint(Canvas canvas, TerminalSettings settings, int top, int left) {
        // No hint is drawn unless hints are enabled, the emulator is active and the paints have
        // been prepared.
        if (!emulator.isCompletionHintEnabled() ||
                !emulator.isActive() ||
                cursorPaint == null) {
            return;
        }
        CompletionSnapshot completionSnapshot = emulator.getCursor();

        String completionString = "";

        // Only the first candidate is used. The hint is the part after the typed text up to the
        // next space: typed "git ch" with suggestion "git checkout main" gives "eckout". If the
        // typed text is not found, the hint stays empty and nothing is drawn.
        if (completionSnapshot != null && completionSnapshot.getCandidates().size() > 0) {

            Suggestion completionSuggestion = completionSnapshot.getCandidates().get(0);
            StringBuilder suggestionBuilder = new StringBuilder(completionSuggestion.toString());

            String prefix = completionSnapshot.getText();
            int prefixPosition = suggestionBuilder.indexOf(prefix);
            if (prefixPosition > -1) {
                prefixPosition += prefix.length();
                int suffixPosition = suggestionBuilder.indexOf(" ", prefixPosition);
                int nextSpacePos = suffixPosition == -1 ? suggestionBuilder.length() : suffixPosition;
                completionString = suggestionBuilder.substring(prefixPosition, nextSpacePos);
            }
            // Row width in cells comes from the first snapshot row and turns the linear cursor
            // position into a cell: width 80 and position 165 give x 5, y 2.
            int width = emulator.getSnapshot().getCells()[0].length;
            Integer cursorPosition = completionSnapshot.getCursorPosition();

            if (!TextUtils.isEmpty(completionString) && cursorPosition != null) {
                Paint hintPaint = prepareHintPaint(settings);
                canvas.save();
                int x = cursorPosition % width;
                int y = cursorPosition / width;
                Point hintPosition = new Point(x, y);
                drawWrappedText(canvas, settings, completionString, hintPosition, hintPaint, top, left);
                canvas.restore();
            }
        }
    }

    /**
     * Moves to column 0 of the next row when the text passes the row end. With width 80, start
     * column 75 and an 8-character hint, 5 characters go on the first row and the last 3 at column
     * 0 below.
     */
    private void drawWrappedText(Canvas canvas, TerminalSettings settings, String string, Point at, Paint paint, int top, int left) {
        int width = emulator.getSnapshot().getCells()[0].length; // chars in a row
        int chars = string.length();
        int substringLen = 0;
        int position = 0;
        int hintX = at.x;
        int hintY = at.y;

        while (chars > 0) {
            int drawX = DisplayUtils.multiplyCells(hintX, settings.getCharWidth()) + left;
            int drawY = DisplayUtils.scaleAndOffset(hintY, settings.getLineHeight(), settings.getDescent()) + top;
            int remainingChars;

            if ((hintX + position + chars) > width) {
                int remainingSpaceInLine = width - hintX;
                substringLen = remainingSpaceInLine > chars ? chars : remainingSpaceInLine;
                hintY += 1;
                hintX = 0;
                remainingChars = chars - substringLen;
                chars = substringLen;
            } else {
                remainingChars = 0;
            }
            // This drawText overload takes start and end indexes, so it draws string[position,
            // position + chars).
            canvas.drawText(string, position, chars + position, drawX, drawY, paint);
            chars = remainingChars;
            position = substringLen;
        }
    }

    private Paint prepareHintPaint(TerminalSettings settings) {
        // Returns the shared text paint itself, so the color and alpha set here stay on textPaint
        // until they are set again.
        Paint paint = prepareTextPaint(settings);
        paint.setColor(colorScheme.getForegroundColor(0xffffffff, false));
        paint.setAlpha(150);
        paint.setStyle(Paint.Style.FILL);
        return paint;
    }

    void drawBackground(Canvas canvas) {
        if (colorScheme == null || canvas == null || backgroundPaint == null) {
            return;
        }
        // Under reverse video the canvas is filled with the scheme's default foreground color
        // instead of its default background.
        if (emulator.isReverseVideo()) {
            backgroundColor = colorScheme.getDefaultForegroundColor(false);
        } else {
            backgroundColor = colorScheme.getDefaultBackgroundColor();
        }
        backgroundPaint.setColor(backgroundColor);
        canvas.drawPaint(backgroundPaint);
    }
}

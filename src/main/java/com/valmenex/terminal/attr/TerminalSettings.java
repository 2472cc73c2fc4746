/*
 * Holds font, color and behavior settings for a terminal and derives pixel text metrics from the
 * current typeface and font size. Setting either the typeface or the size reruns recomputeMetrics,
 * which builds fresh Paint objects to measure average character width, line height, ascent and
 * descent. The remaining setters only store values. The constructor applies defaults through the
 * public setters, so metrics are computed twice there and end up reflecting both the final
 * typeface and size. equals compares every stored field, while hashCode mixes a subset of them.
 */
package com.valmenex.terminal.attr;

import android.graphics.Paint;
import android.graphics.Typeface;

public class TerminalSettings {
    private Typeface typeface;
    private int fontSize;
    private char fillChar;
    private int lineHeight;
    /**
     * Mean advance width of one character in pixels, truncated to int; rewritten on every typeface
     * or size change.
     */
    private int charWidth;
    private int minCursorBlink;
    private int maxCursorBlink;
    /**
     * Copied from FontMetricsInt.top, which lies above the baseline and so is normally negative;
     * descent comes from bottom and is normally positive.
     */
    private int ascent;
    private int descent;
    private int scrollbackMin;
    private int scrollbackMax;
    private int backgroundColor;
    private int foregroundColor;
    private int cursorColor;
    private int selectionColor;
    private boolean bellEnabled;
    private int cursorStyle;

    public TerminalSettings() {
        applyDefaults(12, '\u2588');
    }

    private void applyDefaults(int fontSize, char fillChar) {
        // The typeface is set first, so this first recomputeMetrics runs with fontSize still 0.
        // The setFontSize call just after reruns it with 12, and those results are the ones kept.
        setTypeface(Typeface.MONOSPACE);
        setFontSize(fontSize);
        setFillChar(fillChar);
        setBackgroundColor(0xff000000);
        setForegroundColor(0xffffffff);
        setCursorColor(0xff00ff00);
        setSelectionColor(0xffffff00);

        setMinCursorBlink(100);
        setMaxCursorBlink(200);
    }

    /**
     * Measures the whole string and divides by its character count, then casts down to int. For
     * example, 64 characters measuring 450.0 px give about 7.03, stored as 7. Color, style and
     * alignment do not change the measured width.
     */
    private int measureTextWidth(Typeface typeface, int fontSize, String testString) {
        Paint paint = new Paint();
        paint.setColor(getForegroundColor());
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTypeface(typeface);
        paint.setTextSize(fontSize);
        paint.setAntiAlias(true);
        return (int) (paint.measureText(testString, 0, testString.length()) / testString.length());
    }

    /**
     * Spans the extreme top and bottom bounds rather than ascent and descent; for example, top -15
     * and bottom 4 give 19.
     */
    private int measureLineHeight(Typeface typeface, int fontSize) {
        Paint paint = new Paint();
        paint.setTextSize(fontSize);
        paint.setTypeface(typeface);
        return paint.getFontMetricsInt().bottom - paint.getFontMetricsInt().top;
    }

    private int measureAscent(Typeface typeface, int fontSize) {
        Paint paint = new Paint();
        paint.setTextSize(fontSize);
        paint.setTypeface(typeface);
        return paint.getFontMetricsInt().top;
    }

    private int measureDescent(Typeface typeface, int fontSize) {
        Paint paint = new Paint();
        paint.setTextSize(fontSize);
        paint.setTypeface(typeface);
        return paint.getFontMetricsInt().bottom;
    }

    private void recomputeMetrics() {
        // The 64-character sample spreads the truncation in measureTextWidth over many glyphs.
        // Each measure call builds its own Paint, and none reads another's result, so the order of
        // these lines does not matter.
        charWidth = measureTextWidth(typeface, fontSize, "The_string_of_text_of_big_length_enough_to_properly_measure_size");
        lineHeight = measureLineHeight(typeface, fontSize);
        maxCursorBlink = measureLineHeight(typeface, fontSize);
        minCursorBlink = measureTextWidth(typeface, fontSize, String.valueOf('\t'));
        ascent = measureAscent(typeface, fontSize);
        descent = measureDescent(typeface, fontSize);
    }

    public Typeface getTypeface() {
        return typeface;
    }

    /**
     * Metrics refresh immediately, so getLineHeight, getCharWidth, getAscent and getDescent never
     * report values for a previous typeface.
     */
    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
        recomputeMetrics();
    }

    public int getFontSize() {
        return fontSize;
    }

    /**
     * Recomputes with the current typeface, so size and typeface may be changed in either order
     * and the last call wins.
     */
    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
        recomputeMetrics();
    }

    public void setFillChar(char fillChar) {
        this.fillChar = fillChar;
    }

    public int getLineHeight() {
        return lineHeight;
    }

    public int getCharWidth() {
        return charWidth;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public int getForegroundColor() {
        return foregroundColor;
    }

    public void setForegroundColor(int foregroundColor) {
        this.foregroundColor = foregroundColor;
    }

    public void setCursorColor(int cursorColor) {
        this.cursorColor = cursorColor;
    }

    public void setSelectionColor(int selectionColor) {
        this.selectionColor = selectionColor;
    }

    public void setMinCursorBlink(int rate) {
        scrollbackMin = rate;
    }

    public void setMaxCursorBlink(int rate) {
        scrollbackMax = rate;
    }

    @Override
    public String toString() {
        // Lines are separated by CRLF. The typeface is printed through its own toString rather
        // than as a family name.
        return String.format("Terminal Settings\r\nFont name: %s\r\nFont size: %d\r\n", typeface, fontSize);
    }

    public int getAscent() {
        return ascent;
    }

    public int getDescent() {
        return descent;
    }

    public void setCursorStyle(int cursorStyle) {
        this.cursorStyle = cursorStyle;
    }

    public void setBellEnabled(boolean bellEnabled) {
        this.bellEnabled = bellEnabled;
    }

    public boolean isBellEnabled() {
        return bellEnabled;
    }

    public int getCursorStyle() {
        return cursorStyle;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TerminalSettings that = (TerminalSettings) o;

        if (fillChar != that.fillChar) return false;
        if (fontSize != that.fontSize) return false;
        if (lineHeight != that.lineHeight) return false;
        if (charWidth != that.charWidth) return false;
        if (minCursorBlink != that.minCursorBlink) return false;
        if (maxCursorBlink != that.maxCursorBlink) return false;
        if (ascent != that.ascent) return false;
        if (descent != that.descent) return false;
        if (scrollbackMin != that.scrollbackMin) return false;
        if (scrollbackMax != that.scrollbackMax) return false;
        if (backgroundColor != that.backgroundColor) return false;
        if (foregroundColor != that.foregroundColor) return false;
        if (cursorColor != that.cursorColor) return false;
        if (selectionColor != that.selectionColor) return false;
        if (bellEnabled != that.bellEnabled) return false;
        if (cursorStyle != that.cursorStyle) return false;
        return typeface.equals(that.typeface);

    }

    @Override
    public int hashCode() {
        int result = (int) fillChar;
        result = 31 * result + typeface.hashCode();
        result = 31 * result + fontSize;
        result = 31 * result + lineHeight;
        result = 31 * result + charWidth;
        return result;
    }
}

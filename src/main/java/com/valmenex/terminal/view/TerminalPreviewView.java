package com.valmenex.terminal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import com.valmenex.terminal.attr.TerminalSettings;
import com.valmenex.terminal.emulator2.TerminalEmulator;
import com.valmenex.terminal.session.TerminalSession;

/**
 * Small read-only picture of a running terminal session: the session's screen drawn as it is,
 * scaled down to fit the view. The session keeps the size its terminal screen gave it.
 */
public class TerminalPreviewView extends AbsTerminalView {

    public TerminalPreviewView(Context context) {
        super(context);
    }

    public TerminalPreviewView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public TerminalPreviewView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void prepareSession() {
        // a preview only draws the session, it has nothing to set up
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isInEditMode()) return;

        TerminalSession session = getCurrentTerminalSession();
        if (session == null) return;

        TerminalEmulator emulator = session.getBuffer();
        TerminalSettings settings = emulator.getRenderSettings();
        int contentWidth = emulator.getColumns() * settings.getCharWidth();
        int contentHeight = emulator.getRows() * settings.getLineHeight();
        // A zero size would divide by zero below, so nothing is drawn until both the session's
        // screen and the view have a size.
        if (contentWidth <= 0 || contentHeight <= 0 || getTerminalWidth() <= 0 || getTerminalHeight() <= 0) {
            return;
        }

        // Fits the whole screen and keeps its aspect: 80 columns of 10 px by 24 lines of 20 px
        // (800x480) in a 400x300 view gives min(0.5, 0.625) = 0.5.
        float scale = Math.min((float) getTerminalWidth() / contentWidth, (float) getTerminalHeight() / contentHeight);

        canvas.save();
        // Translated before scaling, so the padding stays at its real size.
        canvas.translate(getPaddingLeft(), getPaddingTop());
        canvas.scale(scale, scale);
        emulator.drawOnCanvas(canvas, 0, 0);
        canvas.restore();
    }
}

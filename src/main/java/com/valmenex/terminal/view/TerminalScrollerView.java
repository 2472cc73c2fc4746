/*
 * Draws a thin scroll indicator for a terminal session: a track near the right edge and a thumb
 * whose place and length follow the emulator's top row, visible rows and scroll offset. Each draw
 * fades both parts a little and, until both alphas reach 0, schedules another draw 100 ms later.
 * resetFade restores full opacity and starts the cycle again. Nothing is drawn until a session
 * with a buffer is set.
 */
package com.valmenex.terminal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.valmenex.terminal.emulator2.TerminalEmulator;
import com.valmenex.terminal.session.TerminalSession;

public class TerminalScrollerView extends View {

    private int barColor = Color.GRAY;
    /**
     * Track starts at 51 and thumb at 153 out of 255; resetFade restores the same values.
     */
    private int trackAlpha = 255 / 5;
    private int thumbAlpha = 255 * 3 / 5;

    private int fadeRate = 3;
    private int fadeStep = 1;
    private float margin = 10f;
    private float density;

    private Paint thumbPaint = new Paint();
    private Paint trackPaint = new Paint();

    private TerminalSession terminalSession;

    public TerminalScrollerView(Context context) {
        super(context);
        initDensity();
    }

    public TerminalScrollerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDensity();
    }

    public TerminalScrollerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initDensity();
    }

    private void initDensity() {
        this.density = getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (terminalSession == null || terminalSession.getBuffer() == null) {
            return;
        }

        TerminalEmulator emulator = terminalSession.getBuffer();

        float l = emulator.getRows();
        // m is the total line count. With 24 rows, offset 76 and a 500 px view, m is 100, the
        // thumb is 24*500/100 = 120 px long, and top row 50 puts it at 50*500/100 = 250 px.
        float m = emulator.getScrollOffset() + l;
        float f = emulator.getTopRow();
        float g = getMeasuredHeight();

        float v = f * g / m;
        float h = l * g / m;

        // Width in pixels shared by the track and the thumb.
        float i = 5f;

        // Both branches draw the same; the only difference is whether another draw is scheduled.
        if (advanceFade()) {
            // fading has ended
            drawTrack(canvas, i, g);
            drawThumb(canvas, i, v, h);
        } else {
            // fade still working, schedule another pass
            drawTrack(canvas, i, g);
            drawThumb(canvas, i, v, h);
            this.postInvalidateDelayed(100);
        }
    }

    private void drawThumb(Canvas canvas, float width, float top, float height) {
        int thumbColor = Color.argb(thumbAlpha, Color.red(barColor),
                Color.green(barColor), Color.blue(barColor));
        thumbPaint.setColor(thumbColor);
        float l = 0;
        // Drawn after drawTrack's translate, so x starts at the track's left edge; the thumb is
        // shortened by twice the margin, 20 px, to match the track.
        canvas.drawRect(l, top, width, top + height - margin * 2, thumbPaint);
    }

    private void drawTrack(Canvas canvas, float width, float height) {
        int trackColor = Color.argb(trackAlpha, Color.red(barColor),
                Color.green(barColor), Color.blue(barColor));
        trackPaint.setColor(trackColor);
        float l = getWidth() - width - margin;
        float h = height;

        // This translate stays in effect for drawThumb, so drawTrack must run first.
        canvas.translate(l, margin);
        float m = margin * 2;
        canvas.drawRect(0f, 0f, width, h - m, trackPaint);
    }

    private boolean advanceFade() {
        if (trackAlpha > 0) {
            // Track loses 1 per pass and thumb 3, so from 51 and 153 both reach 0 together after
            // 51 passes, about five seconds at 100 ms each.
            trackAlpha -= fadeStep;
        } else {
            trackAlpha = 0;
        }

        if (thumbAlpha > 0) {
            thumbAlpha -= (fadeStep * fadeRate);
        } else {
            thumbAlpha = 0;
        }

        // return if fading is complete
        return (thumbAlpha == 0 && trackAlpha == 0);
    }

    public void resetFade() {
        trackAlpha = 255 / 5;
        thumbAlpha = 255 * 3 / 5;
        // postInvalidate can be called from any thread, unlike invalidate.
        postInvalidate();
    }

    public void setTerminalSession(TerminalSession terminalSession) {
        this.terminalSession = terminalSession;
    }
}

package com.server.auditor.ssh.client.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Thin bar showing a password strength score from 0 (weakest) to 4 (strongest), as zxcvbn rates it:
 * the longer the bar, the stronger the password; its colour goes from red to green.
 */
public class PasswordStrengthBar extends View {

    private static final int MAX_SCORE = 4;
    private static final int[] SCORE_COLORS = {
            Color.parseColor("#F44336"),
            Color.parseColor("#FF9800"),
            Color.parseColor("#FFC107"),
            Color.parseColor("#8BC34A"),
            Color.parseColor("#4CAF50")
    };

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int strength;

    public PasswordStrengthBar(Context context) {
        super(context);
    }

    public PasswordStrengthBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PasswordStrengthBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setStrength(int score) {
        // Clamped to 0..4, so it is always a valid index into SCORE_COLORS.
        strength = Math.max(0, Math.min(MAX_SCORE, score));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Fills (score + 1) fifths of the width: score 0 fills 1/5 and score 4 the whole bar. For
        // example, width 500 with score 2 gives 300.
        float filledWidth = getWidth() * (strength + 1) / (float) (MAX_SCORE + 1);
        paint.setColor(SCORE_COLORS[strength]);
        canvas.drawRect(0, 0, filledWidth, getHeight(), paint);
    }
}

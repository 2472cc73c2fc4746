// Stand-in for aakira expandable-layout's ExpandableLinearLayout (com.github.aakira.expandablelayout), which no
// registry serves: a LinearLayout whose height can be animated back to a remembered closed position.
package com.github.aakira.expandablelayout;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class ExpandableLinearLayout extends LinearLayout {

    private int duration = 300;
    private int closePosition = 0;
    private ValueAnimator animator;

    public ExpandableLinearLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public ExpandableLinearLayout(Context context, AttributeSet attrs) {
        // XML attributes reach only LinearLayout here. The library's own attributes, such as the
        // duration, are ignored and keep their defaults.
        super(context, attrs);
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setClosePosition(int position) {
        this.closePosition = position;
    }

    public int getCurrentPosition() {
        return getHeight() > 0 ? getHeight() : getMeasuredHeight();
    }

    // Measures the children again so that the current position follows the content.
    public void initLayout() {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            setLayoutParams(params);
        }
        requestLayout();
    }

    // Animates the height down to the closed position.
    public void collapse() {
        if (animator != null) {
            animator.cancel();
        }
        final ViewGroup.LayoutParams params = getLayoutParams();
        if (params == null) {
            return;
        }
        animator = ValueAnimator.ofInt(getCurrentPosition(), closePosition);
        animator.setDuration(duration);
        animator.addUpdateListener(animation -> {
            params.height = (Integer) animation.getAnimatedValue();
            setLayoutParams(params);
        });
        animator.start();
    }
}

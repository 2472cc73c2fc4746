/*
 * Overrides the check that SwipeRefreshLayout makes before a downward pull may start a refresh.
 * setSwipeableChildren looks each id up once, so it has to be called after those child views
 * exist.
 */
package com.server.auditor.ssh.client.fragments.containers;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;

/**
 * SwipeRefreshLayout whose swipe gesture is driven by several scrollable children:
 * refreshing starts only when every visible one of them is scrolled to its top.
 */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {

    private View[] swipeableChildren;

    public MultiSwipeRefreshLayout(Context context) {
        super(context);
    }

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeableChildren(final int... ids) {
        swipeableChildren = new View[ids.length];
        for (int i = 0; i < ids.length; i++) {
            swipeableChildren[i] = findViewById(ids[i]);
        }
    }

    @Override
    public boolean canChildScrollUp() {
        // With no children registered, the base class's check of its single target applies.
        if (swipeableChildren == null || swipeableChildren.length == 0) {
            return super.canChildScrollUp();
        }
        for (View view : swipeableChildren) {
            // Missing and hidden children are skipped. The first visible child already at its top
            // returns false, which lets the pull start a refresh. If every visible child can still
            // scroll up, or none is visible, the result is true and the gesture goes to the
            // children.
            if (view != null && view.isShown() && !canViewScrollUp(view)) {
                return false;
            }
        }
        return true;
    }

    private static boolean canViewScrollUp(View view) {
        // A direction of -1 asks whether the view can scroll toward its top.
        return ViewCompat.canScrollVertically(view, -1);
    }
}

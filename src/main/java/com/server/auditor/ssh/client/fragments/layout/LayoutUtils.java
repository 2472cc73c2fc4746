/*
 * Static helpers that size and animate a fragment's wrapped content frame. On tablets the frame
 * gets top padding. After each layout change it also gets a width that is a fraction of the
 * fragment view's width, chosen by orientation. On other devices the frame simply matches its
 * parent's width.
 */
package com.server.auditor.ssh.client.fragments.layout;

import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import com.server.auditor.ssh.client.R;

public class LayoutUtils {

    public static void setFadeInAnimation(View view) {
        view.setAnimation(AnimationUtils.loadAnimation(view.getContext(), R.anim.alpha_in));
    }

    public static void applyLayoutWidth(View fragmentView, ViewGroup rootView) {
        applyLayoutWidth(fragmentView, rootView, R.dimen.layout_util_default_top_margin);
    }

    public static void applyLayoutWidth(final View fragmentView, final ViewGroup rootView, int marginRes) {
        if (fragmentView.getContext().getResources().getBoolean(R.bool.isTablet)) {
            setTopPadding(rootView, marginRes);
            // The width is recomputed on every layout change and posted, so it runs after the pass
            // that measured fragmentView.
            fragmentView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    fragmentView.post(new Runnable() {
                        @Override
                        public void run() {
                            ViewGroup.LayoutParams layoutParams =
                                    rootView.getLayoutParams();
                            int orientation = fragmentView.getContext().getResources()
                                    .getConfiguration()
                                    .orientation;
                            // For example, a 1000 px wide view gives a 950 px frame in portrait
                            // and a 650 px frame in landscape; any other orientation value leaves
                            // the width as it was.
                            switch (orientation) {
                                case Configuration.ORIENTATION_PORTRAIT:
                                    layoutParams.width = (int) (fragmentView.getWidth() * 0.95);
                                    break;
                                case Configuration.ORIENTATION_LANDSCAPE:
                                    layoutParams.width = (int) (fragmentView.getWidth() * 0.65);
                                    break;
                            }
                            rootView.setLayoutParams(layoutParams);
                        }
                    });
                }
            });
        } else {
            ViewGroup.LayoutParams layoutParams = rootView.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            rootView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Sets only the top padding, from the given dimension resource; left, right and bottom padding
     * are set to 0.
     */
    private static void setTopPadding(ViewGroup dataContentFrame, int topMarginResId) {
        dataContentFrame.setPadding(0, dataContentFrame.getContext().getResources()
                        .getDimensionPixelOffset(topMarginResId),
                0, 0);
    }
}

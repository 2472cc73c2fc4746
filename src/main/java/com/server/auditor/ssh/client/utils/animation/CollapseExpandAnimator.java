/*
 * Runs paired animations to reveal or hide a view. expand grows one view's height while sliding
 * another down, then shows the target view. collapse shrinks the height while sliding up and
 * fading the target out, then marks it gone. The height animation and the slide or fade start
 * together and use the same duration.
 */
package com.server.auditor.ssh.client.utils.animation;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

public class CollapseExpandAnimator {

    public static void slideIn(final View v, View moveTo, int pixels, long duration) {
        // Moves moveTo down by pixels from its place. With fill-after off, it returns to its
        // laid-out position when the animation ends.
        TranslateAnimation slide = new TranslateAnimation(0, 0, 0, pixels);
        slide.setDuration(duration);
        slide.setFillAfter(false);
        slide.setFillEnabled(true);
        slide.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // v becomes visible only when the slide ends. If moveTo is null, no slide runs and
                // v is never made visible here.
                v.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        if (moveTo != null) {
            moveTo.setAnimation(slide);
            moveTo.startAnimation(slide);
        }
    }

    public static void expand(final View v, View moveTo, final View otherView, final int pixels, long duration) {
        // The height is captured once, before the animation, so each frame sets an absolute height
        // instead of adding to the previous frame's height.
        final int startHeight = otherView.getHeight();

        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {

                // Example: startHeight 100, pixels 60 and interpolatedTime 0.5 give a height of
                // 130, and the final height is 160.
                otherView.getLayoutParams().height = (int) (startHeight + pixels * interpolatedTime);
                otherView.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        animation.setDuration(duration);
        otherView.startAnimation(animation);
        slideIn(v, moveTo, pixels, duration);
    }

    public static void slideOut(final View v, View moveTo, int pixels, long duration) {
        // Mirrors slideIn but moves moveTo up by pixels. The fade on v runs for the same duration.
        TranslateAnimation slide = new TranslateAnimation(0, 0, 0, -pixels);
        slide.setDuration(duration);
        slide.setFillAfter(false);
        slide.setFillEnabled(true);

        AlphaAnimation fade = new AlphaAnimation(1.0f, 0.0f);
        fade.setDuration(duration);

        fade.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // v is hidden only after the fade ends, so it keeps its space in the layout while
                // it fades.
                v.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        if (moveTo != null) {
            moveTo.setAnimation(slide);
            moveTo.startAnimation(slide);
        }


        v.setAnimation(fade);
        v.startAnimation(fade);
    }

    public static void collapse(final View v, View moveTo, final View otherView, final int pixels, long duration) {
        final int startHeight = otherView.getHeight();

        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Example: startHeight 200, pixels 80 and interpolatedTime 0.25 give 180, and the
                // final height is 120.
                otherView.getLayoutParams().height = (int) (startHeight - pixels * interpolatedTime);
                otherView.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        animation.setDuration(duration);
        otherView.startAnimation(animation);
        slideOut(v, moveTo, pixels, duration);

    }


}

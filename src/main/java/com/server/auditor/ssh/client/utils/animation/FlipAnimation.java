/*
 * Animates a card flip between two views by rotating the animated view about its vertical center
 * axis. Once the rotation passes halfway, it hides the front view and shows the back view. reverse
 * swaps the two views and the direction so the same instance can flip back.
 */
package com.server.auditor.ssh.client.utils.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class FlipAnimation extends Animation {
    private Camera camera;

    private View frontView;
    private View backView;

    private float pivotX;
    private float pivotY;
    /**
     * Cleared by reverse and never set back to true on this instance.
     */
    private boolean forward = true;

    public FlipAnimation(View frontView, View backView) {
        this.frontView = frontView;
        this.backView = backView;

        setDuration(700);
        setFillAfter(false);
        setInterpolator(new AccelerateDecelerateInterpolator());
    }

    public void reverse() {
        forward = false;
        View switchView = backView;
        backView = frontView;
        frontView = switchView;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Together these make degrees equal to 180 times interpolatedTime.
        double left = interpolatedTime * Math.PI;
        double right = Math.PI;

        float degrees = (float) (180.0 * left / right);

        // From halfway on, the angle is shifted by 180, so the second half turns from 90 back to 0
        // instead of past it. Example: t = 0.75 gives 135, then -45; going forward it is negated
        // to 45.
        if (interpolatedTime >= 0.5f) {
            degrees -= 180.0f;
            frontView.setVisibility(View.GONE);
            backView.setVisibility(View.VISIBLE);
        }
        if (forward) {
            degrees = -degrees;
        }

        final Matrix matrix = t.getMatrix();
        // camera is created in initialize, which the animation framework calls before any frame is
        // applied.
        camera.save();
        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();
        // Translating by the pivot before and after the rotation makes the view turn about its
        // center instead of its top-left corner.
        matrix.preTranslate(-pivotX, -pivotY);
        matrix.postTranslate(pivotX, pivotY);
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // Uses integer division, so a width of 101 gives a pivot of 50.
        pivotX = width/2;
        pivotY = height/2;
        camera = new Camera();
    }
}

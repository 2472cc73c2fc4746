/*
 * Abstract base that gives every GestureDetector.OnGestureListener callback except onSingleTapUp a
 * do-nothing default. The boolean callbacks return false, so they consume no events. Subclasses
 * must implement onSingleTapUp and override only the other gestures they need.
 */
package com.server.auditor.ssh.client.ssh.terminal.sidepanel;

import android.view.GestureDetector;
import android.view.MotionEvent;

public abstract class SimpleGestureListener implements GestureDetector.OnGestureListener {
    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        
    }
}

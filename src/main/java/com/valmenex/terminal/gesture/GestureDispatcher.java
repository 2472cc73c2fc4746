package com.valmenex.terminal.gesture;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class GestureDispatcher implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener {
    private TapListener listener;

    private void dispatchDoubleTap() {
        if(listener != null) {
            listener.onDoubleTap();
        }
    }

    private void dispatchSingleTap( MotionEvent e) {
        if(listener != null) {
            listener.onClick(e);
        }
    }

    private void dispatchLongPress(MotionEvent e) {
        if(listener != null) {
            listener.onLongPress(e);
        }
    }


    public boolean onDown(MotionEvent arg0) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        dispatchLongPress(e);
    }

    public void setListener(TapListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        dispatchSingleTap(e);
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        dispatchDoubleTap();
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return true;
    }

}

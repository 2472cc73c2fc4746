package com.valmenex.terminal.gesture;

import android.view.MotionEvent;

public interface TapListener {
    void onDoubleTap();
    void onLongPress(MotionEvent event);
    void onClick(MotionEvent event);
}

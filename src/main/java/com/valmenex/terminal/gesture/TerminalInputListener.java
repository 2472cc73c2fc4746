package com.valmenex.terminal.gesture;

/**
 * Receives the navigation gestures recognized by {@link TouchHandler}.
 */
public interface TerminalInputListener {
    void onArrowUp();

    void onArrowDown();

    void onArrowLeft();

    void onArrowRight();

    void onPageUp();

    void onPageDown();

    void onHome();

    void onEnd();

    /**
     * forward gives the scroll direction; x is passed on as TouchHandler reports it.
     */
    void onScrollEvent(int x, boolean forward);

    void onPinchScale(float scale);
}

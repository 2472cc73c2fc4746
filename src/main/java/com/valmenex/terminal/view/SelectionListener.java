/*
 * Callbacks a TerminalView sends out for taps, copy and paste selection, modifier and gesture
 * keys, cursor moves, keyboard and font changes, and low memory.
 */
package com.valmenex.terminal.view;

import android.view.MotionEvent;

import com.valmenex.terminal.TerminalKey;

import java.util.ArrayList;

public interface SelectionListener {

    /**
     * Receives the tapped words as a list along with the touch event.
     */
    void onWordsTapped(TerminalView terminalView, ArrayList<String> single, MotionEvent event);

    void onEdgeReached();

    void onEmptyTap(TerminalView terminalView);

    void onModifierChanged(TerminalView terminalView, TerminalKey key, boolean b);

    void onGestureKeyPressed(String key);

    /**
     * Reports the cursor position together with the current grid size.
     */
    void onCursorMoved(int row, int column, int rows, int columns);

    void onKeyboardStateChanged(TerminalView terminalView, boolean keyboardShowing);

    void onFontSizeChanged(TerminalView terminalView);

    void onOutOfMemory();

    void onCopySelectionStarted(TerminalView terminalView);

    void onPasteSelectionStarted(TerminalView terminalView);

    void onSelectionMoved();

    void onSelectionCompleted();

    void onSelectionFinished();

}

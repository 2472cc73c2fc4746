package com.valmenex.terminal.view;

import android.view.MotionEvent;

import com.valmenex.terminal.TerminalKey;

import java.util.ArrayList;

public interface SelectionListener {

    void onWordsTapped(TerminalView terminalView, ArrayList<String> single, MotionEvent event);

    void onEdgeReached();

    void onViewFocused(TerminalView terminalView);

    void onViewDetached(TerminalView terminalView);

    void onViewAttached(TerminalView terminalView);

    void onModifierChanged(TerminalView terminalView, TerminalKey key, boolean b);

    void onTerminalReset();

    void onTextInput(String sequence);

    void onSelectionChanged(int row, int col, int width, int height);

    void onSelectionEnded();

    void onSelectionCleared();

    void onSelectionDismissed();

    void onStateChanged(TerminalView terminalView, boolean isZooming);

    void onViewRemoved(TerminalView terminalView);

}

/*
 * Base of the controller's input states, holding defaults that the typing and completing states
 * override. Each state reads and writes the controller's fields directly and switches states
 * through setCurrentState.
 */
package com.valmenex.terminal.completion;

import java.util.List;

abstract class InputState {
    CompletionController controller;

    InputState( CompletionController controller ) {
        this.controller = controller;
    }

    abstract void onCompletionsReady( List<Suggestion> completions, String text );

    void onNoMatch() {

    }

    /**
     * Returns false after recording the char and cursor; the char waits for processInput.
     */
    boolean acceptChar( char value, int start ) {
        controller.pendingChar = value;
        controller.setCursor( start );
        return false;
    }

    void acceptChars( char[] input, int start ) {
        controller.setCursor( start );
    }

    void onCursorUpdate() {

    }

    /**
     * Any control char in the batch resets, and the reset runs once for each control char.
     */
    void handleControlChars( char[] input ) {
        for ( char c : input ) {
            if ( Character.isISOControl( c ) ) {
                controller.resetState();
            }
        }
    }

    abstract CharSequence trimInput( int startIndex, CharSequence input );

    abstract void handleBackspace( int startIndex, long[] codes );

    abstract boolean acceptCompletion( int startIndex, long[] codes, CharSequence charSequence );

    /**
     * Drops the anchor, pending input and snapshots, tells the listener to clear, and returns to
     * the typing state.
     */
    void reset() {
        controller.startIndex = null;
        controller.pendingChar = null;
        controller.pendingText = "";
        controller.snapshots.clear();
        controller.notifyEmpty();
        controller.setCurrentState( controller.getNormalState() );
    }

    abstract boolean isReady();

    abstract boolean hasPendingChar();

    abstract boolean matchesCursor( int startIndex );
}

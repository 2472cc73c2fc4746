/*
 * Default state with no word anchored: a backspace resets, and any non-space char that reaches
 * trimInput anchors a word and hands over to the completing state.
 */
package com.valmenex.terminal.completion;

import java.util.List;

class TypingState extends InputState {
    TypingState( CompletionController controller ) {
        super( controller );
    }

    @Override
    boolean isReady() {
        // countSource must be set before processInput; a zero count keeps rounds from running.
        return controller.countSource.getCount() != 0;
    }

    @Override
    boolean hasPendingChar() {
        return controller.pendingChar != null;
    }

    @Override
    void handleBackspace( int startIndex, long[] codes ) {
        reset();
    }

    @Override
    CharSequence trimInput( int startIndex, CharSequence input ) {
        // A space leaves the input as it is and starts nothing; any other char sets the anchor at
        // its word start and cuts the input there.
        if ( !controller.pendingChar.equals( ' ' ) ) {
            controller.snapshots.clear();
            int startPosition =
                    controller.findWordStart( input, startIndex );
            controller.startIndex = startPosition;
            input = input.subSequence( startPosition, input.length() );
            controller.setCurrentState( controller.getCompletingState() );
        }
        return input;
    }

    @Override
    void onCompletionsReady( List<Suggestion> completions, String text ) {
        return;
    }

    @Override
    boolean matchesCursor( int startIndex ) {
        return true;
    }

    @Override
    boolean acceptCompletion( int startIndex, long[] codes, CharSequence charSequence ) {
        return true;
    }
}

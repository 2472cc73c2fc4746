/*
 * Drives completion while a word is anchored: each round searches with the text typed since the
 * anchor, stacks the results as snapshots and pushes them to the listener. Backspace pops
 * snapshots to bring back earlier candidates, and anything that leaves the word resets to the
 * typing state.
 */
package com.valmenex.terminal.completion;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import logging.core.Logger2;

class CompletingState extends TypingState {
    CompletingState( CompletionController controller ) {
        super( controller );
    }

    @Override
    void onCompletionsReady( List<Suggestion> completions, String text ) {
        CompletionSnapshot snapshot =
                new CompletionSnapshot( controller.startIndex, text, completions );
        controller.snapshots.add( snapshot );

        // Non-empty results switch to the dismiss state so that a cursor move clears them; empty
        // results keep searching.
        if ( completions.size() > 0 ) {
            controller.setCurrentState( controller.getDismissState() );
        } else {
            controller.setCurrentState( controller.getCompletingState() );
        }

        controller.notifySnapshot( snapshot );
    }

    @Override
    boolean isReady() {
        boolean result = super.isReady();
        if ( !result ) {
            controller.notifyEmpty();
            controller.setCurrentState( controller.getNormalState() );
        }
        return result;
    }

    @Override
    void acceptChars( char[] input, int start ) {
        // Every char but the last joins pendingText as already seen, so the next round finds one
        // new char: start 5 with "abc" appends "ab", leaves 'c' pending and sets the cursor to 7.
        if ( controller.startIndex != null ) {
            controller.pendingChar =
                    input[input.length - 1];
            controller.pendingText = new StringBuilder( controller.pendingText )
                    .append( String.valueOf( input ), 0, input.length - 1 )
                    .toString();
            controller.setCursor( start + input.length - 1 );
        } else {
            super.acceptChars( input, start );
        }
    }

    @Override
    void handleBackspace( int startIndex, long[] codes ) {
        // Completing continues only for a backspace one cell before the cursor and past the
        // anchor; anything else resets.
        if ( controller.isBackspaceAt( startIndex )
                && controller.isAfterAnchor( startIndex ) ) {
            controller.pendingChar = null;
            if ( controller.snapshots.size() > 0 ) {
                // The erased char's results are dropped and the previous snapshot is sent again
                // under the current anchor.
                controller.snapshots.removeLast();
                if ( controller.snapshots.size() > 0 ) {
                    CompletionSnapshot snapshot = new CompletionSnapshot(
                            controller.startIndex,
                            controller.snapshots.getLast().getText(),
                            controller.snapshots.getLast().getCandidates()
                    );
                    controller.pendingText = controller.buildPrefix( codes );
                    controller.notifySnapshot( snapshot );
                } else {
                    reset();
                }
            } else {
                reset();
            }
        } else {
            reset();
        }
    }

    @Override
    boolean acceptCompletion( int startIndex, long[] codes, CharSequence charSequence ) {
        // The history must reach past the anchor; otherwise it resets, and returning false stops
        // the caller from rebuilding pendingText.
        if ( startIndex - controller.startIndex > 0 ) {
            String input = charSequence.toString();
            Logger2.debug( "completion input = %s", input );

            List<Suggestion> snapshots = new ArrayList<>( controller.snapshots.size() * 3 );
            for ( CompletionSnapshot snapshot : controller.snapshots ) {
                snapshots.addAll( snapshot.getCandidates() );
            }

            Set<Suggestion> suggestions = CompletionEngine.getInstance()
                    .search( input, controller.transportType );

            controller.buildCompletion( input, suggestions, snapshots, codes );
        } else {
            reset();
            return false;
        }
        return true;
    }

    @Override
    boolean matchesCursor( int startIndex ) {
        // True only for the char just before the cursor, counted from the anchor: anchor 3 with
        // cursor 6 gives 2.
        return controller.isCursorAt( startIndex );
    }

    @Override
    void onNoMatch() {
        reset();
    }

    @Override
    CharSequence trimInput( int startIndex, CharSequence charSequence ) {
        // The input was already cut at the anchor when the word started.
        return charSequence;
    }
}

/*
 * Completing state used while results are shown; any cursor move clears them and resumes
 * completing.
 */
package com.valmenex.terminal.completion;

class DismissState extends CompletingState {
    DismissState( CompletionController controller ) {
        super( controller );
    }

    @Override
    void onCursorUpdate() {
        controller.setCurrentState( controller.getCompletingState() );
        controller.notifyEmpty();
    }
}

/*
 * Tracks terminal input for completion through a state machine of typing, completing and dismiss
 * states that share this controller's fields. Callers feed chars through onChar or onChars and
 * then call processInput. Each round reads the input history and diffs it against the prefix seen
 * last time to find the new char. The current state may then anchor a word and request a search,
 * and the anchor moves left when a suggestion also matches text before it. Results return through
 * onCompletions to the current state and then to the listener.
 */
package com.valmenex.terminal.completion;

import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.valmenex.terminal.KeySequences;
import com.valmenex.terminal.TerminalKey;
import com.valmenex.terminal.emulator.CellUtils;
import com.valmenex.terminal.transport.base.types.OsType;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class CompletionController {
    private CompletionListener listener = null;
    private InputHistory history = null;
    CountSource countSource = null;
    private InputState normalState = new TypingState(this);

    public InputState getNormalState() {
        return normalState;
    }

    private InputState completingState = new CompletingState(this);

    InputState getCompletingState() {
        return completingState;
    }

    private InputState dismissState = new DismissState(this);

    InputState getDismissState() {
        return dismissState;
    }

    private InputState currentState = normalState;

    /**
     * Cursor cell recorded by the last char event or round; -1 until the first one.
     */
    private AtomicInteger cursorIndex = new AtomicInteger( -1 );
    private AtomicInteger retryCount = new AtomicInteger( 0 );
    /**
     * Anchor: index where the word being completed starts, or null when there is none.
     */
    Integer startIndex = null;
    OsType transportType = OsType.Unknown;
    LinkedList<CompletionSnapshot> snapshots = new LinkedList<>();

    /**
     * Prefix from the anchor to the cursor as seen in the previous round; the first index where
     * the next round differs from it locates the new char.
     */
    CharSequence pendingText = "";
    Character pendingChar = null;

    public void setTransportType( OsType type ) {
        transportType = type;
    }

    public void setHistory( InputHistory history ) {
        this.history = history;
    }

    public void setListener( CompletionListener listener ) {
        this.listener = listener;
    }

    public void setCountSource( CountSource source ) {
        countSource = source;
    }

    void setCurrentState( InputState state ) {
        currentState = state;
    }

    public synchronized void processInput() {
        if (currentState.isReady()
                && currentState.hasPendingChar() ) {
            refreshCompletions();
        }
    }

    private void refreshCompletions() {
        int startIndex = history.getSize();
        long[] codes = history.getCodes();

        // pendingChar is non-null here because processInput checked it; control chars such as
        // backspace take the backspace path instead of a search.
        if ( Character.isISOControl( pendingChar ) ) {
            currentState.handleBackspace( startIndex, codes );
            return;
        }

        // the history lags behind the cursor: skip up to three rounds
        if ( cursorIndex.get() > startIndex
                && this.startIndex != null
                && this.startIndex < startIndex
                && retryCount.incrementAndGet() < 3 ) {
            return;
        }
        retryCount.set( 0 );

        setCursor( startIndex );

        // Example: history "ls fo" with cursor 5 and pendingText "ls f" gives prefix "ls fo",
        // first difference at 4 holding 'o'; the typing state anchors at 3 and searches "fo".
        CharSequence pendingString = buildPrefix( codes );
        int position = -1;
        try {
            position = findCompletionIndex( pendingString );
        } catch ( StringIndexOutOfBoundsException e ) {
            Crashlytics.logException( e );
        }
        // The new char must sit at the found position; if it does, the state decides whether to
        // anchor and search, and otherwise it handles a miss.
        if ( position >= 0
                && isPendingCharAt( pendingString, position ) ) {
            if ( currentState.matchesCursor( position ) ) {
                CharSequence input = currentState.trimInput( position, pendingString );
                // Clearing it makes later processInput calls do nothing until a new char arrives.
                pendingChar = null;

                if ( this.startIndex == null
                        || this.startIndex < 0 ) {
                    currentState.onNoMatch();
                } else if ( !currentState.acceptCompletion( startIndex, codes, input ) ) {
                    return;
                }
            }
        } else {
            currentState.onNoMatch();
        }

        pendingText = buildPrefix( codes );
    }

    /**
     * Sub-word suggestions (offset above 0) are checked against the text just before the anchor.
     * Only items whose offset is at least the largest matched so far are kept, and the anchor
     * moves left by the largest offset so the input spans the whole phrase. Example: sub-word
     * "commit" at offset 4 of "git commit", with "git c" typed and the anchor at 4, matches; the
     * input becomes "git c" and the anchor 0.
     */
    String buildCompletion( String input, Set<Suggestion> suggestions, List<Suggestion> snapshots,
            long[] codes ) {
        int max = 0;
        List<Suggestion> adjusted = new ArrayList<>( suggestions.size() );
        for ( Suggestion item : suggestions ) {
            int offset = 0;
            if ( item.getOffset() > 0 ) {
                offset = findMatchStart( codes, item );
            }
            if ( offset >= max ) {
                adjusted.add( item );
                if ( max < offset ) {
                    max = offset;
                }
            }
        }

        if ( max > 0 ) {
            String localInput = prependCodes( codes, input, max );
            startIndex -= max;
            input = localInput;
        }

        List<Suggestion> similar = CompletionEngine.getInstance().filterSuggestions(
                adjusted, input, snapshots );
        onCompletions( similar, input );
        return input;
    }

    /**
     * Prepends the max cells before the anchor, nearest first; an index below 0 is clamped, so
     * cell 0 repeats if max exceeds the anchor.
     */
    private String prependCodes( long[] codes, String input, int max ) {
        int start = this.startIndex;
        StringBuilder buffer = new StringBuilder( input );
        for ( int i = 0; i < max; i++ ) {
            start--;
            if ( start < 0 ) {
                start = 0;
            }
            buffer.insert( 0, CellUtils.getCharValue( codes[start] ) );
        }
        input = buffer.toString();
        return input;
    }

    /**
     * Walks backwards in step, from the suggestion's offset in its root text and from the anchor
     * in the history. Returns the offset if every compared char matches or the history start is
     * reached first. Returns -1 on a mismatch or when the anchor lies past the codes array.
     */
    private int findMatchStart( long[] codes, Suggestion item ) {
        boolean matched = true;
        int localIndex = this.startIndex;
        int offset = item.getOffset();
        String rootText = item.getRoot().toString();
        while ( offset >= 0 && matched && localIndex >= 0 ) {
            char a = rootText.charAt( offset );
            if ( localIndex >= codes.length ) {
                return -1;
            }
            char b = CellUtils.getCharValue( codes[localIndex] );
            matched = a == b;
            if ( matched ) {
                --localIndex;
                --offset;
            }
        }
        if ( matched ) {
            offset = item.getOffset();
        } else {
            offset = -1;
        }
        return offset;
    }

    private int findCompletionIndex( CharSequence pendingString ) {
        // indexOfDifference gives -1 when both are equal. Because && binds tighter than ||, the
        // fallback applies when pendingText is empty, or when nothing differs but a char is
        // pending, and then only if the cell before the caret holds that char.
        int position = org.apache.commons.lang3.StringUtils.indexOfDifference( pendingText, pendingString );

        Integer caretPosition = null;
        if ( cursorIndex != null ) {
            caretPosition = cursorIndex.get();
        }

        // falls back to the position just before the cursor when it holds the pending char
        if ( (TextUtils.isEmpty( pendingText )
                || position == -1
                && pendingChar != null)
                && caretPosition != null
                && caretPosition >= 0
                && caretPosition >= 0
                && pendingString.length() > 0
                && caretPosition <= pendingString.length()
                && Character.valueOf( pendingString.charAt( caretPosition - 1 ) )
                .equals( pendingChar ) ) {
            position = caretPosition - 1;
        }
        return position;
    }

    /**
     * Control chars reset first; currentState is read again, so after a reset the normal state
     * takes the chars.
     */
    public synchronized void onChars( char[] source, int start ) {
        currentState.handleControlChars( source );
        currentState.acceptChars( source, start );
    }

    public void onCompletions( List<Suggestion> completions, String text ) {
        currentState.onCompletionsReady( completions, text );
    }

    void notifySnapshot( CompletionSnapshot snapshot ) {
        if ( listener != null ) {
            listener.onSnapshot( snapshot );
        }
    }

    public interface CountSource {
        int getCount();
    }

    public interface CompletionListener {
        void onSnapshot( CompletionSnapshot snapshot );
        void onClear();
    }

    public synchronized boolean onChar( char value, int start ) {
        return currentState.acceptChar( value, start );
    }

    public void resetState() {
        currentState.reset();
    }

    void notifyEmpty() {
        if ( listener != null ) {
            listener.onClear();
        }
    }

    public void onCursorMoved() {
        currentState.onCursorUpdate();
    }

    public void clearSnapshots() {
        snapshots.clear();
    }

    boolean isCursorAt( int position ) {
        Integer caretPosition = null;
        if ( cursorIndex != null ) {
            caretPosition = cursorIndex.get();
        }
        return caretPosition != null
                && startIndex != null
                && position == (caretPosition - startIndex - 1);
    }

    boolean isAfterAnchor( int startIndex ) {
        return this.startIndex != null
                && startIndex > this.startIndex;
    }

    /**
     * Compares against the first element of the backspace key sequence; the cursor must be exactly
     * one past the given position.
     */
    boolean isBackspaceAt( int position ) {
        Integer caretPosition = null;
        if ( cursorIndex != null ) {
            caretPosition = cursorIndex.get();
        }
        return pendingChar.equals( KeySequences.getSequence( TerminalKey.Key_BackSpace )[0] )
                && caretPosition != null
                && (caretPosition - position) == 1;
    }

    /**
     * Scans left from position for a space and returns the index after it; if position is itself a
     * space or no space is found, position comes back unchanged. "ls fo" from 4 gives 3.
     */
    int findWordStart( CharSequence charSequence, int position ) {
        for (int index = position; index >= 0; --index) {
            if (charSequence.charAt(index) == ' ') {
                if ((index + 1) <= position) {
                    position = index + 1;
                }
                break;
            }
        }
        return position;
    }

    boolean isPendingCharAt( CharSequence location, int index ) {
        if ( location == null
                || location.length() == 0
                || location.length() <= index ) {
            return false;
        } else {
            char charAt = location.charAt( index );
            return pendingChar != null
                    && pendingChar.equals( charAt );
        }
    }

    /**
     * Decodes cells from the anchor (0 when unset or negative) up to but not including the cursor,
     * skipping indices past the codes array; empty when the cursor is not after the start.
     */
    CharSequence buildPrefix( long[] codes ) {
        StringBuilder charSequence = new StringBuilder();
        if ( startIndex == null && cursorIndex == null ) {
            return charSequence;
        }

        Integer start = startIndex;
        if ( start == null
                || start < 0 ) {
            start = 0;
        }
        Integer end = null;
        if ( cursorIndex != null ) {
            end = cursorIndex.get();
        }
        if ( end != null
                && end > start ) {
            for ( int i = start; i < end; i++ ) {
                if ( codes.length > i ) {
                    charSequence.append( CellUtils.getCharValue( codes[i] ) );
                }
            }
        }
        return charSequence;
    }

    void setCursor( int startIndex ) {
        cursorIndex.set( startIndex );
    }
}

/*
 * Represents one completion candidate as a CharSequence. A root owns its text, hit count, key and
 * source id. A child made by findMatches is a window over its root's text, given by offset and
 * span, and reads text and source id through the root. The engine compares candidates with equals
 * and ranks them with the comparator. A set source id lets an entry survive even when it equals
 * the typed input.
 */
package com.valmenex.terminal.completion;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Suggestion implements CharSequence {
    private Suggestion parent = null;
    private int offset = 0;
    private Long sourceId = null;
    private Long key = null;
    private int span;
    private int hitCount;
    private String text;

    /**
     * Child view: it has no text of its own and copies the base's hit count when it is created.
     */
    private Suggestion( Suggestion base, int offset, int span ) {
        this.parent = base;
        this.offset = offset;
        this.span = span;
        this.hitCount = base.getHitCount();
    }

    public Suggestion( Long key, String text, int hitCount ) {
        this.key = key;
        this.text = text;
        this.hitCount = hitCount;
        this.offset = 0;
        this.span = this.text.length();
        this.parent = null;
    }

    public Suggestion( String text, int hitCount ) {
        this( null, text, hitCount );
    }

    public Suggestion( String text, int hitCount, Long sourceId ) {
        this( text, hitCount );
        this.sourceId = sourceId;
    }

    /**
     * The chained constructors set key to null, so the key is assigned last.
     */
    Suggestion( Long key, String text, int hitCount, Long sourceId ) {
        this( text, hitCount, sourceId );
        this.key = key;
    }

    @Override
    public int length() {
        return span;
    }

    public int getOffset() {
        return offset;
    }

    @Override
    public char charAt( int index ) {
        return toString().charAt( index );
    }

    @Override
    public CharSequence subSequence( int start, int end ) {
        return toString().substring( start, end );
    }

    @Override
    public String toString() {
        // Always slices the root text, so a child shows the text from offset to offset plus span.
        return getRoot().text.substring( offset, offset + span );
    }

    /**
     * Accepts text that starts with the argument, but accepts an exact match only when a source id
     * is set.
     */
    boolean matchesPrefix( String startIndex ) {
        String currentText = toString();
        return currentText.startsWith( startIndex )
                && (getSourceId() != null
                || !currentText.equals( startIndex ));
    }

    void incrementHits() {
        ++this.hitCount;
    }

    int getHitCount() {
        return hitCount;
    }

    Suggestion getRoot() {
        if ( parent != null ) {
            return parent.getRoot();
        } else {
            return this;
        }
    }

    @Override
    public boolean equals( Object o ) {
        if ( this == o ) {
            return true;
        }
        if ( o == null
                || getClass() != o.getClass() ) {
            return false;
        }

        Suggestion that = (Suggestion) o;
        // Source ids must both be null or equal; after that, offset, span and own text must match.
        if ( sourceId != null
                && !sourceId.equals( that.sourceId )
                || that.sourceId != null
                && !that.sourceId.equals( sourceId ) ) {
            return false;
        }

        return !((offset != that.offset || span != that.span)
                ? true : text != null
                ? !text.equals( that.text )
                : that.text != null);

    }

    @Override
    public int hashCode() {
        // Hashes only the own text, so children hash to 0.
        return text != null ? text.hashCode() : 0;
    }

    /**
     * The root text is trimmed and skipped if longer than 1024 chars. Each regex match that ends
     * before the end yields a child from the match end to the end. With a single-space pattern,
     * "git commit" yields "commit" at offset 4 with span 6.
     */
    public List<Suggestion> findMatches( Pattern pattern ) {
        List<Suggestion> matches = new ArrayList<>();
        String prefix = getRoot().toString().trim();
        int end = prefix.length();
        if ( end > 1024 ) {
            return matches;
        }
        Matcher m = pattern.matcher( prefix );

        while ( m.find() ) {
            if ( end > m.end() ) {
                matches.add( new Suggestion( this, m.end(), end - m.end() ) );
            }
        }
        return matches;
    }

    public boolean hasSourceId() {
        return getRoot().sourceId != null;
    }

    public Long getSourceId() {
        return getRoot().sourceId;
    }

    static Comparator<Suggestion> getComparator() {
        Comparator comparator = new Comparator() {
            @Override
            public int compare( Object lhs, Object rhs ) {
                return compareSuggestions( (Suggestion) lhs, (Suggestion) rhs );
            }

            public int compareSuggestions( Suggestion lhs, Suggestion rhs ) {
                if ( lhs == rhs ) {
                    return 0;
                } else {
                    // Higher hit counts sort first; equal counts fall back to String order of the
                    // text.
                    int result = -Integer.valueOf( lhs.getHitCount() )
                            .compareTo( rhs.getHitCount() );
                    if ( result == 0 ) {
                        result = lhs.toString()
                                .compareTo( rhs.toString() );
                    }
                    return result;
                }
            }
        };

        return comparator;
    }

    public Long getKey() {
        return key;
    }
}

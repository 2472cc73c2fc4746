/*
 * Looks up completion suggestions and ranks them. search collects prefix matches from a base
 * source plus either an unknown-OS source or the remote source, and uses a fallback when the
 * remote source is absent or empty. filterSuggestions cuts each match at a word boundary and
 * merges equal texts while counting repeats. It then sorts by hits and caps the list at three,
 * preferring entries not shown before.
 */
package com.valmenex.terminal.completion;

import com.crashlytics.android.Crashlytics;
import com.valmenex.terminal.transport.base.types.OsType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import logging.core.Logger2;

public final class CompletionEngine {
    private static CompletionEngine instance;

    /**
     * Created lazily on first call; every source setter configures this single instance.
     */
    public static CompletionEngine getInstance() {
        if ( instance == null ) {
            instance = new CompletionEngine();
        }
        return instance;
    }

    private SuggestionSource remoteSource = null;
    private SuggestionSource baseSource = null;
    private SuggestionSource unknownSource = null;
    private SuggestionSource fallbackSource;
    private Comparator<Suggestion> comparator = Suggestion.getComparator();


    private CompletionEngine() {

    }

    List<Suggestion> filterSuggestions(
            List<Suggestion> suggestions,
            String input,
            List<Suggestion> snapshots ) {
        Map<String, Suggestion> bestItems = new HashMap<>( suggestions.size() );

        // First pass: matches keep their text only up to the first space at or after the input's
        // end. Non-matches are removed from the caller's list, so the second pass sees only
        // matches.
        for ( Iterator<Suggestion> iterator = suggestions.iterator(); iterator.hasNext(); ) {
            Suggestion item = iterator.next();
            if ( item.getRoot().toString().startsWith( input ) ) {
                String newText = trimAtSpace( item.getRoot(), input, false ).toString();
                if ( item.getSourceId() != null || !newText.equals( input ) ) {
                    putSuggestion( bestItems, item.getRoot(), newText );
                }
            } else {
                iterator.remove();
            }
        }

        Suggestion wordException = null;
        // With at most one distinct word, that word is kept aside unless it is just the typed
        // input, and the list is rebuilt one word further. Example: for "git c", root "git commit
        // -m" first trims to "git commit" and here to "git commit -m".
        if ( bestItems.size() <= 1 ) {
            if ( bestItems.size() == 1 ) {
                Suggestion suggestion = (Suggestion) bestItems.values().toArray()[0];
                if ( !suggestion.getRoot().toString().equals( input.trim() ) ) {
                    wordException = suggestion;
                }
            }

            bestItems.clear();

            for ( Suggestion item : suggestions ) {
                String newText = trimAtSpace( item, input, true ).toString();
                if ( item.getSourceId() != null || !newText.equals( input.trim() ) ) {
                    // The second pass skips text equal to the kept word unless that word carries a
                    // source id.
                    if ( !(wordException != null
                            && wordException.getSourceId() == null
                            && newText.equals( wordException.getRoot().toString() )) ) {
                        putSuggestion( bestItems, item, newText );
                    }
                }
            }
        }

        List<Suggestion> bestSuggestions = new ArrayList<>( bestItems.values() );
        // Ranked by descending hit count, then alphabetically.
        Collections.sort( bestSuggestions, comparator );
        List<Suggestion> result = new ArrayList<>( bestSuggestions );

        // Earlier snapshot candidates are dropped only when more than three results remain; if
        // that empties the list, the top three by rank come back.
        if ( result.size() > 3 ) {
            if ( snapshots != null ) {
                for ( Suggestion item : snapshots ) {
                    if ( result.contains( item ) ) {
                        result.remove( item );
                    }
                }
            }
            if ( result.size() == 0 ) {
                result.addAll( bestSuggestions
                        .subList( 0, 3 ) );
            } else {
                if ( result.size() > 3 ) {
                    result = result.subList( 0, 3 );
                }
            }
        }

        // The kept word moves to the front and the list is trimmed back to three.
        if ( wordException != null ) {
            if ( result.contains( wordException ) ) {
                result.remove( wordException );
            }
            result.add( 0, wordException );
            if ( result.size() > 3 ) {
                result.remove( result.size() - 1 );
            }
        }
        return result;
    }

    Set<Suggestion> search( String input, OsType transportType ) {
        long start = System.currentTimeMillis();
        Set<Suggestion> set = new HashSet<>();
        // A ConcurrentModificationException raised while a source is iterated is reported, and the
        // empty set is returned.
        try {
            set = collectSuggestions( input, transportType );
        } catch ( ConcurrentModificationException e ) {
            Crashlytics.logException( e );
        }
        Logger2.info( "completion search time %dms",
                System.currentTimeMillis() - start );
        return set;
    }

    public void setFallbackSource( SuggestionSource fallbackSource ) {
        this.fallbackSource = fallbackSource;
    }

    public void setRemoteSource( SuggestionSource remoteSource ) {
        this.remoteSource = remoteSource;
    }

    public void setBaseSource( SuggestionSource baseSource ) {
        this.baseSource = baseSource;
    }

    public void setUnknownSource( SuggestionSource unknownSource ) {
        this.unknownSource = unknownSource;
    }

    private Set<Suggestion> collectSuggestions( String input, OsType transportType ) {
        Set<Suggestion> set = new HashSet<>();
        addMatching( baseSource, set, input );
        if ( transportType == OsType.Unknown ) {
            addMatching( unknownSource, set, input );
        } else {
            if ( remoteSource != null ) {
                // The remote source is used only if it has at least one entry; otherwise the
                // fallback source is used, when set.
                if ( remoteSource.getSuggestions().iterator().hasNext() ) {
                    addMatching( remoteSource, set, input );
                } else if ( fallbackSource != null ) {
                    addMatching( fallbackSource, set, input );
                }
            } else if ( fallbackSource != null ) {
                addMatching( fallbackSource, set, input );
            }
        }
        return set;
    }

    private void addMatching( SuggestionSource source, Set<Suggestion> result, String input ) {
        if ( source != null ) {
            List<Suggestion> local = source.getSuggestions();
            for ( Suggestion item : local ) {
                if ( item.matchesPrefix( input ) && !result.contains( item ) ) {
                    result.add( item );
                }
            }
        }
    }

    /**
     * Entries merge by trimmed text: the first one seen keeps its key, hit count and source id,
     * and each later one adds one hit.
     */
    private void putSuggestion( Map<String, Suggestion> dest, Suggestion source, String string ) {
        if ( dest.containsKey( string ) ) {
            dest.get( string ).incrementHits();
        } else {
            Suggestion suggest =
                    new Suggestion(
                            source.getKey(), string, source.getHitCount(), source.getSourceId() );
            dest.put( string, suggest );
        }
    }

    /**
     * Searches for a space starting at the input's last char, which is offset plus input length
     * minus one. Without includeFirstWord the text ends before that space; with it, the text is
     * cut at the next space after the following word, if there is one.
     */
    private StringBuilder trimAtSpace(
            Suggestion word, String input, boolean includeFirstWord ) {
        StringBuilder buffer = new StringBuilder( word.getRoot().toString() );
        int from = buffer.indexOf( " ", word.getOffset() + input.length() - 1 );
        if ( from >= 0 && !includeFirstWord ) {
            buffer.delete( from, buffer.length() );
        } else if ( from >= 0 && includeFirstWord ) {
            ++from;
            if ( from < buffer.length() ) {
                int to = buffer.indexOf( " ", from );
                if ( to > from ) {
                    buffer.delete( to, buffer.length() );
                }
            }
        }
        return buffer;
    }
}

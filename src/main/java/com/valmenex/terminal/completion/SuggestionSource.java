/*
 * Supplies a list of suggestions for the engine to match by prefix.
 */
package com.valmenex.terminal.completion;

import java.util.List;

public interface SuggestionSource {
    List<Suggestion> getSuggestions();
}

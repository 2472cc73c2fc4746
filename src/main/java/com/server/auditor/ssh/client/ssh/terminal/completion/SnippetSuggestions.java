/*
 * Turns stored snippets into completion suggestions. Each snippet's script and title become
 * suggestions, and so does whatever findMatches yields for the word pattern; the combined list is
 * sorted by text. The list is rebuilt from the database when the lazily created single instance is
 * constructed and again on every getSuggestions call.
 */
package com.server.auditor.ssh.client.ssh.terminal.completion;

import com.valmenex.terminal.completion.Suggestion;
import com.valmenex.terminal.completion.SuggestionSource;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.models.SnippetItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

public final class SnippetSuggestions implements SuggestionSource {

    /**
     * Matches a run of word characters followed by whitespace, such as "git " in "git status".
     */
    private Pattern wordPattern = Pattern.compile("\\w+\\s+");
    private List<Suggestion> suggestions = new CopyOnWriteArrayList<>();
    private Comparator<Suggestion> comparator = (o1, o2) -> o1.toString().compareTo(o2.toString());
    private static SnippetSuggestions instance;

    private SnippetSuggestions() {
        rebuild();
    }

    public static SnippetSuggestions getInstance() {
        if (instance == null) {
            instance = new SnippetSuggestions();
        }

        return instance;
    }

    @Override
    public List<Suggestion> getSuggestions() {
        rebuild();

        return suggestions;
    }

    public void rebuild() {
        List<Suggestion> tmpSuggestions = new ArrayList<>();

        List<SnippetItem> snippets = AdapterRegistry.getInstance().getSnippetDbAdapter().getAllSnippetItems();

        Suggestion scriptSuggestion;
        for (SnippetItem s : snippets) {
            // Scripts are rated 100 and titles 200, and only the title suggestion carries the
            // snippet id.
            scriptSuggestion = new Suggestion(s.getScript(), 100);
            tmpSuggestions.add(scriptSuggestion);
            tmpSuggestions.addAll(scriptSuggestion.findMatches(wordPattern));

            Suggestion titleSuggestion = new Suggestion(s.getTitle(), 200, s.getId());
            tmpSuggestions.add(titleSuggestion);
            tmpSuggestions.addAll(titleSuggestion.findMatches(wordPattern));
        }

        // Comparing toString values orders the suggestions by text; because Collections.sort is
        // stable, equal texts keep their insertion order.
        Collections.sort(tmpSuggestions, comparator);

        // The new list is built separately and then swapped in with clear and addAll, so an
        // iteration already running over the copy-on-write list keeps its old snapshot.
        suggestions.clear();
        suggestions.addAll(tmpSuggestions);
    }
}

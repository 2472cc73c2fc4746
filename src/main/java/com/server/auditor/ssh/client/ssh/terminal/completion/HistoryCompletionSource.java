/*
 * Holds command-history suggestions from the completion database, together with extra suggestions
 * each entry derives through findMatches with a word-then-whitespace pattern. All of them are kept
 * in the string order of the comparator. The single instance loads the stored entries when it is
 * built, and loadItems later merges more entries in. A merge copies the current items, appends the
 * new ones without checking for ones already held, sorts, and then replaces the contents.
 */
package com.server.auditor.ssh.client.ssh.terminal.completion;

import android.text.TextUtils;

import com.valmenex.terminal.completion.Suggestion;
import com.valmenex.terminal.completion.SuggestionSource;
import com.server.auditor.ssh.client.app.AppServices;
import com.server.auditor.ssh.client.database.models.CompletionDBModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

public final class HistoryCompletionSource implements SuggestionSource {
    private final List<Suggestion> items;
    private static HistoryCompletionSource instance;
    /**
     * Matches a run of word characters followed by whitespace, such as "git " in "git commit".
     */
    private Pattern wordPattern = Pattern.compile("\\w+\\s+");

    /**
     * Case-sensitive lexical order by text, so "Git" sorts before "git".
     */
    private Comparator<Suggestion> comparator = (first, second) -> first.toString().compareTo(second.toString());

    public static HistoryCompletionSource getInstance() {
        if(instance == null) {
            instance = new HistoryCompletionSource();
        }
        return instance;
    }

    private HistoryCompletionSource() {
        items = new CopyOnWriteArrayList<>();

        List<CompletionDBModel> list = AppServices.getInstance().getCompletionDBAdapter().getItemList(null);
        loadItems(list);
        list.clear();
    }

    @Override
    public List<Suggestion> getSuggestions() {
        return items;
    }

    /**
     * Synchronized so that concurrent merges cannot interleave. Readers iterating the
     * copy-on-write list see a snapshot, but between clear() and addAll() the list is briefly
     * empty.
     */
    public synchronized void loadItems(List<CompletionDBModel> entries) {
        List<Suggestion> list = new ArrayList<>();
        list.addAll(items);
        for(CompletionDBModel entry : entries) {
            // Entries with a null or empty command are skipped.
            if(TextUtils.isEmpty(entry.getCommand())) {
                continue;
            }
            Suggestion suggestion = new Suggestion(entry.getId(), entry.getCommand(), entry.getUseCounter());
            list.add(suggestion);
            list.addAll(suggestion.findMatches(wordPattern));
        }

        Collections.sort(list, comparator);

        items.clear();
        items.addAll(list);
    }
}

/*
 * Keeps the suggestion list that is shown while the user types, and narrows it by the typed words.
 * It has two source pools. baseItems is the pool that filtering narrows, and the ssh, mosh and
 * telnet command hints are added to or removed from it. allItems is shown in full when filtering
 * is off. Each filter call rebuilds filteredItems from baseItems, narrows it token by token, and
 * regroups the result into visibleItems with section headers, which the getters index by position.
 */
package com.server.auditor.ssh.client.fragments.hosts.suggestions;

import android.support.annotation.NonNull;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.hosts.suggestions.items.ItemFactory;
import com.server.auditor.ssh.client.fragments.hosts.suggestions.items.SectionHeader;
import com.server.auditor.ssh.client.fragments.hosts.suggestions.items.SuggestionItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Implements filtering logic for suggestion items.
 */
public class SuggestionsFilter {
    private static final String[] emptyTokens = new String[0];

    /**
     * This and the two hints below are command hints; updateHints matches the first word of each
     * title against the first typed token.
     */
    private static final SuggestionItem sshSuggestion = ItemFactory
            .createCommandItem("ssh [user@]host[:port]", R.string.suggestions,
                    "ssh ");

    private static final SuggestionItem moshSuggestion = ItemFactory
            .createCommandItem("mosh [user@]host[:port]", R.string.suggestions,
                    "mosh ");

    private static final SuggestionItem telnetSuggestion = ItemFactory
            .createCommandItem("telnet [-l user] host [port]",
                    R.string.suggestions, "telnet ");

    private final List<SuggestionItem> visibleItems
            = new ArrayList<SuggestionItem>();

    private final List<SuggestionItem> baseItems
            = new ArrayList<SuggestionItem>();

    private final List<SuggestionItem> allItems
            = new ArrayList<SuggestionItem>();

    private final List<SuggestionItem> filteredItems
            = new ArrayList<SuggestionItem>();

    /**
     * False by default, in which case filter shows all of allItems whatever the keyword.
     */
    private boolean filterEnabled;

    /**
     * Null until the first filter call; after that it holds the tokens of the latest keyword, and
     * it is empty for an empty keyword.
     */
    private String[] lastTokens = null;

    private void rebuildVisible(Collection<? extends SuggestionItem> items) {
        visibleItems.clear();
        for (SuggestionItem item : items) {
            appendItem(item);
        }
    }

    private void applyTokens(@NonNull String[] tokens) {
        updateHints(tokens);
        lastTokens = tokens;
        filteredItems.clear();
        // Resets the narrowing, so each keyword is matched against the whole base pool and not the
        // previous result.
        filteredItems.addAll(baseItems);
        visibleItems.clear();
    }

    private Collection<SuggestionItem> filterByToken(String token) {
        // With filtering off, every token resets the result to allItems, so the keyword has no
        // effect and the hints in baseItems are not shown.
        if (!isFilterEnabled()) {
            filteredItems.clear();
            filteredItems.addAll(allItems);
        } else {
            List<SuggestionItem> tmp = new ArrayList<>();
            for (SuggestionItem item : filteredItems) {
                // Items must match each token in turn: for "root web", an item survives only if it
                // matches both root and web.
                if (item.matches(token)) {
                    tmp.add(item);
                }
            }
            filteredItems.clear();
            filteredItems.addAll(tmp);
        }
        return filteredItems;
    }

    // Inserts a section header whenever the item's group differs from the previous one.
    private void appendItem(SuggestionItem item) {
        // The very first item always gets a header, even with group id zero, and later items with
        // group id zero never start a new section. Groups A, A, B give header A, A, A, header B,
        // B.
        if (visibleItems.size() == 0 ||
                (visibleItems.get(visibleItems.size() - 1).getGroupTitleResId() != item.getGroupTitleResId()
                        && item.getGroupTitleResId() != 0)) {
            visibleItems.add(new SectionHeader(item.getGroupTitleResId(), null));
        }
        visibleItems.add(item);
    }

    private void updateHints(@NonNull String[] tokens) {
        // An empty keyword shows all three hints. Each is inserted at index 0 only if missing, in
        // reverse order, so they end up as ssh, mosh, telnet at the top.
        if (tokens.length == 0) {
            if(!baseItems.contains(telnetSuggestion)) {
                baseItems.add(0, telnetSuggestion);
            }
            if(!baseItems.contains(moshSuggestion)) {
                baseItems.add(0, moshSuggestion);
            }
            if(!baseItems.contains(sshSuggestion)) {
                baseItems.add(0, sshSuggestion);
            }
        } else {
            // Each hint stays only while its command word contains the first token: typing "sh"
            // keeps ssh and mosh and removes telnet.
            String mosh = moshSuggestion.getTitle().toString().split(" ")[0];
            if(mosh.contains(tokens[0])){
                if(!baseItems.contains(moshSuggestion)) {
                    baseItems.add(0, moshSuggestion);
                }
            } else {
                baseItems.remove(moshSuggestion);
            }
            String telnet = telnetSuggestion.getTitle().toString().split(" ")[0];
            if(telnet.contains(tokens[0])){
                if(!baseItems.contains(telnetSuggestion)) {
                    baseItems.add(0, telnetSuggestion);
                }
            } else {
                baseItems.remove(telnetSuggestion);
            }
            String ssh = sshSuggestion.getTitle().toString().split(" ")[0];
            if(ssh.contains(tokens[0])){
                if(!baseItems.contains(sshSuggestion)) {
                    baseItems.add(0, sshSuggestion);
                }
            } else {
                baseItems.remove(sshSuggestion);
            }
        }
    }

    public int getCount() {
        return visibleItems.size();
    }

    public SuggestionItem getItem(int position) {
        return visibleItems.get(position);
    }

    void addItem(SuggestionItem item) {
        baseItems.add(item);
        allItems.add(item);
    }

    public final void filter(String keyword) {
        Collection<SuggestionItem> items = new ArrayList<>();
        String lc = keyword.toLowerCase(Locale.getDefault());

        if (lc.isEmpty()) {
            applyTokens(emptyTokens);
            items.addAll(filterByToken(""));
        } else {
            // A leading space yields an empty first token, which every command word contains, so
            // all hints are kept.
            String[] tokens = lc.split("\\s+");
            applyTokens(tokens);

            // each token narrows filteredItems further
            Collection<SuggestionItem> filtered = new ArrayList<>();
            for (String token : tokens) {
                filtered = filterByToken(token);
            }

            items.addAll(filtered);
        }
        rebuildVisible(items);
    }

    void setItems(
            List<SuggestionItem> old, List<SuggestionItem> suggestionItems) {
        // Replaces both pools and shows allItems grouped at once, without hints. filteredItems and
        // the tokens stay as they were until the next filter call.
        baseItems.clear();
        baseItems.addAll(old);
        allItems.clear();
        allItems.addAll(suggestionItems);
        visibleItems.clear();
        for (SuggestionItem suggestionItem : allItems) {
            appendItem(suggestionItem);
        }
    }

    void setFilterEnabled(boolean enabled) {
        filterEnabled = enabled;
    }

    public List<SuggestionItem> getVisibleItems() {
        return visibleItems;
    }

    public boolean isFilterEnabled() {
        return filterEnabled;
    }

    public String[] getTokens() {
        return lastTokens;
    }
}

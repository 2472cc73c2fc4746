/*
 * Makes a group title row: it has no connection, icon or key, it reports itself as a header, and
 * it never matches a typed word, so filtering can't keep it by its text.
 */
package com.server.auditor.ssh.client.fragments.hosts.suggestions.items;

/**
 * Title row of a group of suggestions.
 */
public class SectionHeader extends SuggestionItem {

    public SectionHeader(int titleResId, String text) {
        super(null, titleResId, null, null, text, null, false);
    }

    @Override
    public boolean isHeader() {
        return true;
    }

    /**
     * Ignores the token, even an empty one, which plain items treat as matching everything.
     */
    @Override
    public boolean matches(String token) {
        return false;
    }
}

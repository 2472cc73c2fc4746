/*
 * Wraps a Host as one row of a host picker list. The header is the host's header text, with the
 * search terms highlighted through TextHighlighter. The footer is the host's address.
 */
package com.server.auditor.ssh.client.fragments.hosts.picker.items;

import android.text.SpannableStringBuilder;

import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.utils.TextHighlighter;

/**
 * A host entry of a host picker list.
 */
public class HostSelectionFragment {

    private final Host host;

    public HostSelectionFragment(Host host) {
        this.host = host;
    }

    public Host getHost() {
        return host;
    }

    // Alias or address, with the search terms highlighted.
    public CharSequence getHeaderText(String[] terms) {
        SpannableStringBuilder text = new SpannableStringBuilder(host.getHeaderText());
        // With null or no terms the header text is returned without highlighting.
        if (terms != null && terms.length > 0) {
            text = TextHighlighter.highlightMatches(terms, text);
        }
        return text;
    }

    public CharSequence getFooterText() {
        return host.getHost();
    }
}

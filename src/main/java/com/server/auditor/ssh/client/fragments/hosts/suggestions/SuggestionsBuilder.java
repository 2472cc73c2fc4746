/*
 * Turns the saved hosts and the connection history into one flat list of suggestion items, and
 * picks the most used hosts. Every saved host becomes an item. After them comes each history entry
 * that is not equal to an item's connection already in the list, so a repeated history entry
 * appears once. Separately, it ranks a copy of the hosts and keeps at most three with a positive
 * use counter; the loader passes these on as the top hosts for the recent list.
 */
package com.server.auditor.ssh.client.fragments.hosts.suggestions;

import android.support.annotation.NonNull;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.adapters.common.comparators.HostAddressComparator;
import com.server.auditor.ssh.client.adapters.common.comparators.HostNameComparator;
import com.server.auditor.ssh.client.fragments.hosts.suggestions.items.ItemFactory;
import com.server.auditor.ssh.client.fragments.hosts.suggestions.items.SuggestionItem;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.UsedHost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class SuggestionsBuilder {

    private final List<SuggestionItem> suggestions = new ArrayList<>();

    private final List<Host> sortedHosts;

    SuggestionsBuilder(List<Host> oldSuggestions, List<UsedHost> historyData) {
        sortedHosts = topUsedHosts(oldSuggestions);
        suggestions.clear();
        suggestions.addAll(ItemFactory.createItems(oldSuggestions, R.string.suggestions));
        for (UsedHost usedHost : historyData) {
            if (!containsSuggestion(suggestions, usedHost)) {
                suggestions.add(ItemFactory.createItem(usedHost, R.string.suggestions));
            }
        }
    }

    @NonNull
    private List<Host> topUsedHosts(List<Host> oldSuggestions) {
        final HostNameComparator hostNameComparator = new HostNameComparator();
        final HostAddressComparator hostAddressComparator = new HostAddressComparator();
        List<Host> copy = new ArrayList<>(oldSuggestions.size());
        copy.addAll(oldSuggestions);
        // Orders hosts by use counter, highest first. Ties are broken by the address comparator in
        // reverse, then by the name comparator in normal order.
        Collections.sort(copy, new Comparator<Host>() {
            @Override
            public int compare(Host host1, Host host2) {
                // reverse counter ordering
                int rc = Integer.valueOf(host2.getUseCounter()).compareTo(
                        host1.getUseCounter());
                if (rc == 0) {
                    rc = hostAddressComparator.compare(host2, host1);
                }
                if (rc == 0) { rc = hostNameComparator.compare(host1, host2); }
                return rc;
            }
        });

        List<Host> top = new ArrayList<>();
        // Because the copy is sorted by counter, hosts with a zero counter come last and are never
        // added. With counters 7, 5, 2, 2 and 0, the result holds 7, 5 and whichever 2 the
        // tie-breaks put first.
        for (Host host : copy) {
            if (host.getUseCounter() > 0) { top.add(host); }
            if (top.size() >= 3) break;
        }

        return top;
    }

    private boolean containsSuggestion(
            List<SuggestionItem> suggestions, UsedHost usedHost) {
        for (SuggestionItem item : suggestions) {
            if (usedHost.equals(item.getConnection())) { return true; }
        }
        return false;
    }

    @NonNull
    public List<SuggestionItem> getSuggestions() {
        return suggestions;
    }

    List<Host> getSortedHosts() {
        return sortedHosts;
    }
}

/*
 * Builds the ordered list of recent-host suggestion items, and it always ends with a
 * local-terminal entry under the utilities group. When any history entries exist, it lists the
 * given top hosts first. It then adds up to three more recent connections from the history.
 * Otherwise it falls back to the last three hosts of the full host list, newest index first.
 * History entries with a host id are mapped back to saved hosts through the hosts database.
 */
package com.server.auditor.ssh.client.fragments.hosts.suggestions;

import android.support.annotation.NonNull;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.fragments.hosts.suggestions.items.ItemFactory;
import com.server.auditor.ssh.client.fragments.hosts.suggestions.items.SuggestionItem;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.UsedHost;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.utils.LocalHostUri;

import java.util.ArrayList;
import java.util.List;

class RecentHostsList {

    /**
     * This is used only for equality checks in collectRecent, so history entries for the local
     * terminal are left out of the recent connections.
     */
    private static final Host localHost = createLocalHost();

    private final List<SuggestionItem> items = new ArrayList<>();

    RecentHostsList(
        List<Host> oldItems, List<UsedHost> usedHosts, List<Host> suggestions
    ) {
        boolean hasUsedHosts = !usedHosts.isEmpty();
        if (hasUsedHosts)
            fillItems(usedHosts, suggestions);
        else {
            // Walks backwards over at most the last three hosts: with five hosts i takes 4, 3 and
            // 2; with one host only 0.
            for (int i = oldItems.size() - 1
                ; (i >= 0) && (i >= (oldItems.size() - 3))
                ; --i) {
                items.add(ItemFactory.createItem(oldItems.get(i),
                    R.string.last_hosts_title));
            }
            addUtilities();
        }
    }

    private static Host createLocalHost() {
        return new Host(LocalHostUri.getLocalUri().getHost(), "Local Terminal",
            new LocalProperties("/system/bin/sh"));
    }

    public List<SuggestionItem> getItems() {
        return items;
    }

    private void fillItems(
        List<UsedHost> usedHosts, List<Host> suggestions
    ) {
        items.clear();
        items.addAll(ItemFactory.createItems(suggestions, R.string.frequently_using_hosts));
        List<Connection> recent = collectRecent(usedHosts, suggestions);

        items.addAll(ItemFactory.createItems(recent, R.string.recent_connections));

        addUtilities();
    }

    @NonNull
    private List<Connection> collectRecent(List<UsedHost> usedHosts,
                                           List<Host> suggestions) {
        List<Connection> recent = new ArrayList<>();
        for (UsedHost usedHost : usedHosts) {
            // An entry is skipped when it is already shown as a top host, was already collected,
            // or is the local terminal. The loop stops once three connections are gathered, so
            // later history is never looked up.
            if (!containsHostHistory(suggestions, usedHost)
                && !containsConnection(recent, usedHost)
                && !usedHost.equals(localHost)) {
                Connection connection = resolveConnection(usedHost);
                recent.add(connection);
            }
            if (recent.size() >= 3) break;
        }
        return recent;
    }

    private boolean containsHostHistory(
            List<Host> hosts, UsedHost usedHost) {
        for (Host host : hosts) {
            // Only host-history entries can match a top host, and they match by host id alone.
            if (usedHost.isHostHistory()
                    && usedHost.getHostId()
                            .equals(host.getHostId())) { return true; }
        }
        return false;
    }

    private boolean containsConnection(
            List<Connection> connections, Connection connection) {
        for (Connection existing : connections) {
            if (existing.equals(connection)) { return true; }
        }
        return false;
    }

    private Connection resolveConnection(UsedHost usedHost) {
        // Entries without a host id, or whose id resolves to no saved host, stay as the raw
        // history entry; otherwise the saved host replaces it.
        if (usedHost.getHostId() == null) { return usedHost; }
        AdapterRegistry hostsDbAdapter = AdapterRegistry.getInstance();
        Host host = hostsDbAdapter.getHostsDbAdapter()
                                  .getApplicationModel(usedHost.getHostId());
        return (host == null) ? usedHost : host;
    }

    private void addUtilities() {
        items.add(ItemFactory.createItem(createLocalHost(), R.string.utilities));
    }
}

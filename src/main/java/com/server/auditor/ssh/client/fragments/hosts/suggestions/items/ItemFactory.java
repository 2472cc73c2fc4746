/*
 * Builds every SuggestionItem the quick connect list shows, through static methods only.
 * Connection items go through createItem, which picks the icon from the OS model type and uses one
 * display name as both the row text and the title. Command hints and icon action rows skip the
 * connection. LAN service records are first turned into a Host and then handled like any other
 * connection.
 */
package com.server.auditor.ssh.client.fragments.hosts.suggestions.items;

import android.net.nsd.NsdServiceInfo;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.server.auditor.ssh.client.icons.HostIconResolver;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.properties.SshProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes the suggestion items of the quick connect screen.
 */
public final class ItemFactory {

    private ItemFactory() {
    }

    /**
     * Picks the alias when it is non-empty, else the host, and returns "" when both are missing,
     * so the row text is never null.
     */
    private static String displayName(Connection connection) {
        if (!TextUtils.isEmpty(connection.getAlias())) {
            return connection.getAlias();
        }
        return connection.getHost() != null ? connection.getHost() : "";
    }

    /**
     * The name is passed as both text and title, so picking the row for editing puts the same
     * alias or host into the field; the item has no key and is not a hint.
     */
    public static SuggestionItem createItem(Connection connection, int groupTitleResId) {
        String name = displayName(connection);
        return new SuggestionItem(connection, groupTitleResId,
                HostIconResolver.resolve(connection.getOsModelType()), null, name, name, false);
    }

    /**
     * Null entries are dropped and the order is kept, so an empty or all-null input gives an empty
     * list.
     */
    public static List<SuggestionItem> createItems(List<? extends Connection> connections, int groupTitleResId) {
        List<SuggestionItem> items = new ArrayList<>();
        for (Connection connection : connections) {
            if (connection != null) {
                items.add(createItem(connection, groupTitleResId));
            }
        }
        return items;
    }

    /**
     * A command hint: shows its usage text and, when picked, puts the command into the quick connect field.
     */
    public static SuggestionItem createCommandItem(String usageText, int groupTitleResId, String command) {
        // The usage text becomes the row text, while the command becomes the title that goes into
        // the field.
        return new SuggestionItem(null, groupTitleResId, null, null, usageText, command, true);
    }

    /**
     * An action row with an icon, told apart by its key.
     */
    public static SuggestionItem create(String text, int iconResId, int groupTitleResId, String key) {
        // The drawable is loaded only when the provider is called with a context, so no context is
        // needed here.
        return new SuggestionItem(null, groupTitleResId, context -> ContextCompat.getDrawable(context, iconResId),
                key, text, text, false);
    }

    /**
     * A host found on the local network by DNS-SD.
     */
    public static SuggestionItem fromServiceInfo(NsdServiceInfo serviceInfo, int groupTitleResId) {
        // Uses the resolved host's IP address, and falls back to the service name when the service
        // has not been resolved to a host.
        String address = serviceInfo.getHost() != null ? serviceInfo.getHost().getHostAddress() : serviceInfo.getServiceName();
        SshProperties sshProperties = new SshProperties();
        // A port of zero or less is ignored, leaving the SSH properties at their default port.
        if (serviceInfo.getPort() > 0) {
            sshProperties.setPort(serviceInfo.getPort());
        }
        // The host gets the address, the service name and the SSH settings, and then goes through
        // createItem like a saved connection.
        Host host = new Host(address, serviceInfo.getServiceName(), sshProperties);
        return createItem(host, groupTitleResId);
    }
}

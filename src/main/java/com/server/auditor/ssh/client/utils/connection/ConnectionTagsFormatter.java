/*
 * Builds short text labels for a connection: a protocol label, the SSH and Telnet user names, the
 * OS type and the titles of tags linked to its host. The constructor takes one snapshot of the
 * tag-host links not marked deleted. getHostTags filters that snapshot by host id and fetches each
 * tag, so links made after construction are not seen. getTagList produces the list that
 * buildSpannableTags joins and highlights, while buildTagsText assembles its own narrower string.
 * The context is held weakly, and protocol labels are skipped once it is gone.
 */
package com.server.auditor.ssh.client.utils.connection;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.database.models.TagHostDBModel;
import com.server.auditor.ssh.client.icons.HostIconResolver;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.utils.TextHighlighter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ConnectionTagsFormatter {

    /**
     * Held weakly so the formatter does not keep the context reachable; a cleared reference only
     * drops the protocol label, which needs string resources.
     */
    private WeakReference<Context> contextRef;
    private HostsDBAdapter hostsDbAdapter;
    /**
     * Filled once in the constructor and never reloaded, so a new formatter is needed to see later
     * tag changes.
     */
    private final List<TagHostDBModel> tagHosts = new ArrayList<>();


    public ConnectionTagsFormatter(Context context) {
        this.hostsDbAdapter = AdapterRegistry.getInstance().getHostsDbAdapter();
        this.contextRef = new WeakReference<>(context);
        tagHosts.addAll(AdapterRegistry.getInstance().getTagHostDbAdapter().getItemListWhichNotDeleted());
    }

    /**
     * Takes every cached link whose host id equals the connection id and looks each tag up by
     * local id, one adapter query per match. The HashSet drops repeats as far as TagDBModel
     * equality allows. Sorting by the tags' natural order and then reversing yields that order
     * backwards. Returns an empty list when nothing matches.
     */
    private ArrayList<TagDBModel> getHostTags(Connection connection) {
        Set<TagDBModel> tagDBModels = new HashSet<>();
        for (TagHostDBModel tagHostDBModel : tagHosts) {
            if (connection.getId() == tagHostDBModel.getHostId()) {
                tagDBModels.add(AdapterRegistry.getInstance().getTagDbAdapter().getItemByLocalId(tagHostDBModel.getTagId()));
            }
        }

        ArrayList<TagDBModel> sortedTagsList = new ArrayList<>(tagDBModels);
        Collections.sort(sortedTagsList);
        Collections.reverse(sortedTagsList);

        return sortedTagsList;
    }

    /**
     * Joins getTagList with ", ", so ssh, root and web give "ssh, root, web", and an empty list
     * gives an empty builder. A call with no query strings still passes an empty, non-null array
     * to TextHighlighter; only an explicit null skips highlighting.
     */
    public SpannableStringBuilder buildSpannableTags(Connection connection, String... queryArr) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        List<String> hostTags = getTagList(connection);

        for (int index = 0; index < hostTags.size(); index++) {
            String tag = hostTags.get(index);
            builder.append(tag);
            if (index < hostTags.size() - 1) {
                builder.append(", ");
            }
        }
        if (queryArr != null) {
            return TextHighlighter.highlightMatches(queryArr, builder);
        }

        return builder;
    }

    /**
     * Unlike getTagList, it has no both_ssh_telnet case, so such connections get no protocol
     * label, and it never adds the OS type. Host tags are added only when a host id is set, by
     * loading that host model and matching on its id.
     */
    public String buildTagsText(Connection connection) {
        Context context = contextRef.get();
        List<String> tags = new ArrayList<>();

        if (context != null) {
            switch (connection.getType()) {
                case ssh:
                    if (!connection.getSafeSshProperties().isUseMosh()) {
                        tags.add(connection.getType().toString());
                    } else {
                        tags.add(context.getString(R.string.mosh_tag));
                    }
                    break;
                case telnet:
                case local:
                    tags.add(connection.getType().toString());
                    break;

                default:
                    break;
            }
        }

        // The SSH user and the Telnet username are checked separately, so the same name can appear
        // twice.
        if (!TextUtils.isEmpty(connection.getSafeSshProperties().getUser())) {
            tags.add(connection.getSafeSshProperties().getUser());
        }
        if (connection.getTelnetProperties() != null
                && connection.getTelnetProperties().getIdentity() != null
                && !TextUtils.isEmpty(connection.getTelnetProperties().getIdentity().getUsername())) {
            tags.add(connection.getTelnetProperties().getIdentity().getUsername());
        }
        if (connection.getHostId() != null) {
            ArrayList<TagDBModel> hostTags = getHostTags(hostsDbAdapter.getApplicationModel(connection.getHostId()));
            for (TagDBModel tag: hostTags){
                tags.add(tag.getTitle());
            }
        }
        StringBuilder tagBuilder = new StringBuilder();
        for (int i = 0; i < tags.size(); i++) {
            tagBuilder.append(tags.get(i));
            if (i < tags.size() - 1) {
                tagBuilder.append(", ");
            }
        }

        return tagBuilder.toString();
    }


    /**
     * Entries come in this order: protocol label, SSH user, Telnet username, lower-cased OS type,
     * then host tag titles, matched on the connection's own id.
     */
    public List<String> getTagList(Connection connection) {
        List<String> hostTags = new ArrayList<>();
        Context context = contextRef.get();

        if (context != null) {
            switch (connection.getType()) {
                case ssh:
                    if (!connection.getSafeSshProperties().isUseMosh()) {
                        hostTags.add(connection.getType().toString());
                    } else {
                        hostTags.add(context.getString(R.string.mosh_tag));
                    }
                    break;
                case telnet:
                case local:
                    hostTags.add(connection.getType().toString());
                    break;

                // Produces two labels, the ssh or mosh label and then the telnet label, taken from
                // string resources rather than the enum name.
                case both_ssh_telnet:
                    if (!connection.getSafeSshProperties().isUseMosh()) {
                        hostTags.add(context.getString(R.string.ssh_tag));
                    } else {
                        hostTags.add(context.getString(R.string.mosh_tag));
                    }
                    hostTags.add(context.getString(R.string.telnet_tag));

                    break;
                default:
                    break;
            }
        }

        if (!TextUtils.isEmpty(connection.getSafeSshProperties().getUser())) {
            hostTags.add(connection.getSafeSshProperties().getUser());
        }
        if (connection.getTelnetProperties() != null
                && connection.getTelnetProperties().getIdentity() != null
                && !TextUtils.isEmpty(connection.getTelnetProperties().getIdentity().getUsername())) {
            hostTags.add(connection.getTelnetProperties().getIdentity().getUsername());
        }
        // The none type adds nothing; any other type uses its enum text lower-cased with the
        // default locale.
        if (connection.getOsModelType() != HostIconResolver.OsModelType.none) {
            hostTags.add(connection.getOsModelType().toString().toLowerCase());
        }

        ArrayList<TagDBModel> hostTagDbModels = getHostTags(connection);
        for (TagDBModel host : hostTagDbModels){
            hostTags.add(host.getTitle());
        }

        return hostTags;
    }

}

/*
 * Turns an incoming intent into a Host. Its data URI gives the user, host and port, and its extras
 * give a group name and a password. A stored host with the same URI and group title is reused;
 * otherwise the new host is saved through the registry's HostSaver and tagged with the group name.
 * Both group and tag are matched against stored ones, and an empty name falls back to
 * "ConnectBot".
 */
package com.server.auditor.ssh.client.utils;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.utils.connection.HostSaver;
import com.server.auditor.ssh.client.utils.connection.HostTagsAssigner;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class SshIntentHelper {

    private static GroupDBModel getOrCreateGroup(String groupName) {
        // The group is only created in memory. When no stored group equals it, the unsaved model
        // is returned and nothing is written here.
        String groupTitle = TextUtils.isEmpty(groupName) ? "ConnectBot" : groupName;
        GroupDBModel result = new GroupDBModel(groupTitle);

        List<GroupDBModel> storedGroups = AdapterRegistry.getInstance().getGroupDbAdapter().getItemList(null);
        if (storedGroups.contains(result)) {
            result = storedGroups.get(storedGroups.indexOf(result));
        }
        return result;
    }

    public static Host hostFromIntent(Intent intent) {
        // The intent must carry data, since the URI is dereferenced without a check. If no ssh URI
        // can be built from it, the method returns null.
        Uri uri = intent.getData();
        String groupName = intent.getStringExtra("com.serverauditor.groupname");
        String password = intent.getStringExtra("com.serverauditor.password");

        URI sshUri = SshUriUtils.sshUri(uri.getUserInfo(), uri.getHost(), uri.getPort());
        if (sshUri == null) {
            return null;
        }

        GroupDBModel group = getOrCreateGroup(groupName);
        TagDBModel tag = getOrCreateTag(groupName);

        SshProperties sshProperties = new SshProperties(
                sshUri.getPort(),
                null,
                null,
                null,
                new Identity(
                        sshUri.getUserInfo(), password, null, false),
                false,
                null);
        Host host = new Host(
                sshUri.getHost(),
                sshUri.getHost(),
                sshProperties,
                null,
                null,
                group,
                false
        );

        List<TagDBModel> tags = new ArrayList<>();
        tags.add(tag);

        HostsDBAdapter hostsDBAdapter = AdapterRegistry.getInstance().getHostsDbAdapter();
        SyncServiceHelper syncServiceHelper = AdapterRegistry.getInstance().getSyncServiceHelper();
        HostSaver hostSaver = AdapterRegistry.getInstance().getSyncHelper(syncServiceHelper);

        List<Host> storedHosts = hostsDBAdapter.getItemsForBaseAdapter();
        List<Host> operatingHosts = new ArrayList<>();
        // A stored host matches only if its URI equals the new one and either both lack a group or
        // both group titles are the same. A stored host without a group is skipped whenever the
        // new host has one. Each match replaces host, so the last match is what gets returned.
        for (Host storedHost : storedHosts) {
            if (storedHost.getUri().equals(host.getUri())) {
                if (storedHost.getGroup() == null) {
                    if (host.getGroup() != null) {
                        continue;
                    }
                    operatingHosts.add(storedHost);
                } else if (host.getGroup() == null ||
                        !storedHost.getGroup().getTitle().equals(host.getGroup().getTitle())) {
                    continue;
                } else {
                    operatingHosts.add(storedHost);
                }
                host = storedHost;
            }
        }
        // Only when nothing matched is the host saved and tagged. Either way the method returns
        // the local object, not what addHost returns.
        if (operatingHosts.isEmpty()) {
            HostTagsAssigner.assignTags(hostSaver.addHost(host), tags);
        }

        return host;
    }

    private static TagDBModel getOrCreateTag(String tagTitle) {
        // Works like the group lookup: an empty or null title becomes "ConnectBot", and an equal
        // stored tag replaces the new model.
        String title = TextUtils.isEmpty(tagTitle) ? "ConnectBot" : tagTitle;
        TagDBModel result = new TagDBModel(title);
        List<TagDBModel> storedTags = AdapterRegistry.getInstance().getTagDbAdapter().getItemList(null);
        if (storedTags.contains(result)) {
            result = storedTags.get(storedTags.indexOf(result));
        }
        return result;
    }
}

/*
 * Carries one bulk sync request for Gson: a flag, fifteen lists of changed objects keyed by set
 * name, a DeleteSet of removed ids, and the last sync time. The constructor stores each argument
 * as given, so the caller keeps ownership of the lists. Any change made to a list before
 * serialization ends up in the request. Its set keys match those of BulkModelFullData, so each set
 * is sent and received under the same name.
 */
package com.server.auditor.ssh.client.synchronization.api.models.bulk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.synchronization.api.models.chainhost.ChainHostBulk;
import com.server.auditor.ssh.client.synchronization.api.models.group.GroupBulk;
import com.server.auditor.ssh.client.synchronization.api.models.host.HostBulk;
import com.server.auditor.ssh.client.synchronization.api.models.identity.IdentityBulk;
import com.server.auditor.ssh.client.synchronization.api.models.knownhost.KnownHostBulk;
import com.server.auditor.ssh.client.synchronization.api.models.pfrule.RuleBulk;
import com.server.auditor.ssh.client.synchronization.api.models.portknocking.PortKnockingBulk;
import com.server.auditor.ssh.client.synchronization.api.models.proxy.ProxyBulk;
import com.server.auditor.ssh.client.synchronization.api.models.snippet.SnippetBulk;
import com.server.auditor.ssh.client.synchronization.api.models.snippethost.SnippetHostBulk;
import com.server.auditor.ssh.client.synchronization.api.models.ssh.config.SshConfigBulk;
import com.server.auditor.ssh.client.synchronization.api.models.ssh.key.SshKeyBulk;
import com.server.auditor.ssh.client.synchronization.api.models.tag.Tag;
import com.server.auditor.ssh.client.synchronization.api.models.taghost.TagHostBulk;
import com.server.auditor.ssh.client.synchronization.api.models.telnet.config.TelnetConfigBulk;

import java.util.List;

/**
 * Body of a bulk sync request: the locally changed objects of every set, the
 * deleted ones, and the time of the last synchronization.
 */
public class BulkModel {

    /**
     * Being a primitive, return_full is always written, even as false. A null list or string below
     * is left out under Gson's default settings.
     */
    @Expose
    @SerializedName("return_full")
    private boolean mIsFull;

    @Expose
    @SerializedName("host_set")
    private List<HostBulk> mHosts;

    @Expose
    @SerializedName("sshconfig_set")
    private List<SshConfigBulk> mSshConfigs;

    @Expose
    @SerializedName("telnetconfig_set")
    private List<TelnetConfigBulk> mTelnetConfigs;

    @Expose
    @SerializedName("proxycommand_set")
    private List<ProxyBulk> mProxies;

    @Expose
    @SerializedName("snippet_set")
    private List<SnippetBulk> mSnippets;

    @Expose
    @SerializedName("portknocking_set")
    private List<PortKnockingBulk> mPortKnockings;

    @Expose
    @SerializedName("sshkeycrypt_set")
    private List<SshKeyBulk> mSshKeys;

    @Expose
    @SerializedName("group_set")
    private List<GroupBulk> mGroups;

    /**
     * This set takes Tag objects directly, whereas the other sets take a Bulk type.
     */
    @Expose
    @SerializedName("tag_set")
    private List<Tag> mTags;

    /**
     * TagHostBulkApiAdapter builds lists of this element type, and it leaves out links whose host
     * is not synchronized.
     */
    @Expose
    @SerializedName("taghost_set")
    private List<TagHostBulk> mTagHosts;

    @Expose
    @SerializedName("snippethost_set")
    private List<SnippetHostBulk> mSnippetHosts;

    @Expose
    @SerializedName("hostchain_set")
    private List<ChainHostBulk> mChainHosts;

    @Expose
    @SerializedName("knownhost_set")
    private List<KnownHostBulk> mKnownHosts;

    @Expose
    @SerializedName("pfrule_set")
    private List<RuleBulk> mRules;

    /**
     * Identities are sent as their own set, next to the SSH keys under sshkeycrypt_set.
     */
    @Expose
    @SerializedName("identity_set")
    private List<IdentityBulk> mIdentities;

    /**
     * Deletions travel apart from the changed lists, as remote ids grouped per set.
     */
    @Expose
    @SerializedName("delete_sets")
    private DeleteSet mDeleteSet;

    /**
     * Sent as the string the caller passes, without being parsed or checked here.
     */
    @Expose
    @SerializedName("last_synced")
    private String mLastSynced;

    /**
     * The arguments follow the field order. Each list has its own element type, so swapping two
     * list arguments fails to compile.
     */
    public BulkModel(boolean isFull,
                     List<HostBulk> hosts,
                     List<SshConfigBulk> sshConfigs,
                     List<TelnetConfigBulk> telnetConfigs,
                     List<ProxyBulk> proxies,
                     List<SnippetBulk> snippets,
                     List<PortKnockingBulk> portKnockings,
                     List<SshKeyBulk> sshKeys,
                     List<GroupBulk> groups,
                     List<Tag> tags,
                     List<TagHostBulk> tagHosts,
                     List<SnippetHostBulk> snippetHosts,
                     List<ChainHostBulk> chainHosts,
                     List<KnownHostBulk> knownHosts,
                     List<RuleBulk> rules,
                     List<IdentityBulk> identities,
                     DeleteSet deleteSet,
                     String lastSynced) {
        mIsFull = isFull;
        mHosts = hosts;
        mSshConfigs = sshConfigs;
        mTelnetConfigs = telnetConfigs;
        mProxies = proxies;
        mSnippets = snippets;
        mPortKnockings = portKnockings;
        mSshKeys = sshKeys;
        mGroups = groups;
        mTags = tags;
        mTagHosts = tagHosts;
        mSnippetHosts = snippetHosts;
        mChainHosts = chainHosts;
        mKnownHosts = knownHosts;
        mRules = rules;
        mIdentities = identities;
        mDeleteSet = deleteSet;
        mLastSynced = lastSynced;
    }
}

/*
 * Receives one bulk sync response through Gson: the server's now time, fifteen lists of full
 * objects keyed by set name, and a DeleteSet of removed ids. The fields are public so that code
 * applying the response can read them directly. Every list and the delete set start out empty, so
 * a set whose key is absent from the JSON reads as an empty list rather than null.
 */
package com.server.auditor.ssh.client.synchronization.api.models.bulk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.synchronization.api.models.chainhost.ChainHostFullData;
import com.server.auditor.ssh.client.synchronization.api.models.group.GroupFullData;
import com.server.auditor.ssh.client.synchronization.api.models.host.HostFullData;
import com.server.auditor.ssh.client.synchronization.api.models.identity.IdentityFullData;
import com.server.auditor.ssh.client.synchronization.api.models.knownhost.KnownHostFullData;
import com.server.auditor.ssh.client.synchronization.api.models.pfrule.RuleFullData;
import com.server.auditor.ssh.client.synchronization.api.models.portknocking.PortKnockingFullData;
import com.server.auditor.ssh.client.synchronization.api.models.proxy.ProxyFullData;
import com.server.auditor.ssh.client.synchronization.api.models.snippet.SnippetFullData;
import com.server.auditor.ssh.client.synchronization.api.models.snippethost.SnippetHostFullData;
import com.server.auditor.ssh.client.synchronization.api.models.ssh.config.SshConfigFullData;
import com.server.auditor.ssh.client.synchronization.api.models.ssh.key.SshKeyFullData;
import com.server.auditor.ssh.client.synchronization.api.models.tag.TagFullData;
import com.server.auditor.ssh.client.synchronization.api.models.taghost.TagHostFullData;
import com.server.auditor.ssh.client.synchronization.api.models.telnet.config.TelnetConfigFullData;

import java.util.ArrayList;
import java.util.List;

/**
 * Body of a bulk sync response: the objects changed on the server since the last
 * synchronization, the deleted ones, and the server time of this synchronization.
 * Sets the server leaves out stay empty.
 */
public class BulkModelFullData {

    /**
     * Has no initializer, so it is null when the response carries no now key.
     */
    @Expose
    @SerializedName("now")
    public String lastSync;

    /**
     * The initializers run because the class has only the implicit no-argument constructor, which
     * Gson calls when it builds the object. A key present in the JSON replaces the empty list with
     * the parsed one.
     */
    @Expose
    @SerializedName("sshkeycrypt_set")
    public List<SshKeyFullData> sshKeys = new ArrayList<>();

    @Expose
    @SerializedName("identity_set")
    public List<IdentityFullData> sshIdentities = new ArrayList<>();

    @Expose
    @SerializedName("sshconfig_set")
    public List<SshConfigFullData> sshConfigs = new ArrayList<>();

    @Expose
    @SerializedName("telnetconfig_set")
    public List<TelnetConfigFullData> telnetConfigs = new ArrayList<>();

    @Expose
    @SerializedName("proxycommand_set")
    public List<ProxyFullData> proxies = new ArrayList<>();

    @Expose
    @SerializedName("group_set")
    public List<GroupFullData> groups = new ArrayList<>();

    /**
     * The set keys here match BulkModel's request keys one for one.
     */
    @Expose
    @SerializedName("host_set")
    public List<HostFullData> hosts = new ArrayList<>();

    @Expose
    @SerializedName("pfrule_set")
    public List<RuleFullData> pfRules = new ArrayList<>();

    /**
     * Tags arrive as TagFullData, whereas the request side sends Tag.
     */
    @Expose
    @SerializedName("tag_set")
    public List<TagFullData> tags = new ArrayList<>();

    @Expose
    @SerializedName("knownhost_set")
    public List<KnownHostFullData> knownHosts = new ArrayList<>();

    @Expose
    @SerializedName("taghost_set")
    public List<TagHostFullData> tagHosts = new ArrayList<>();

    @Expose
    @SerializedName("snippethost_set")
    public List<SnippetHostFullData> snippetHosts = new ArrayList<>();

    /**
     * hostchain_set comes with changed objects here, but DeleteSet has no list under that key.
     */
    @Expose
    @SerializedName("hostchain_set")
    public List<ChainHostFullData> chainHosts = new ArrayList<>();

    @Expose
    @SerializedName("snippet_set")
    public List<SnippetFullData> snippets = new ArrayList<>();

    @Expose
    @SerializedName("portknocking_set")
    public List<PortKnockingFullData> portKnockings = new ArrayList<>();

    /**
     * Built with DeleteSet's no-argument constructor, so its fourteen lists also start out empty.
     */
    @Expose
    @SerializedName("delete_sets")
    public DeleteSet deleteSet = new DeleteSet();
}

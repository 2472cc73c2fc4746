/*
 * Holds, for Gson, a list of Long ids under each of fourteen set keys, used in both the bulk
 * request and the bulk response. The no-argument constructor leaves every list empty, and it is
 * the one Gson uses when parsing, so absent keys read as empty lists. The other constructor
 * replaces all fourteen lists with the ones passed in, nulls included.
 */
package com.server.auditor.ssh.client.synchronization.api.models.bulk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Remote ids of the deleted objects of each set, sent with a bulk request and
 * received with a bulk response.
 */
public class DeleteSet {

    /**
     * Each list starts out empty, so a sender can add ids to just the sets that had deletions.
     */
    @Expose
    @SerializedName("sshkeycrypt_set")
    public List<Long> sshKeys = new ArrayList<>();

    @Expose
    @SerializedName("taghost_set")
    public List<Long> tagHosts = new ArrayList<>();

    @Expose
    @SerializedName("identity_set")
    public List<Long> identities = new ArrayList<>();

    @Expose
    @SerializedName("host_set")
    public List<Long> hosts = new ArrayList<>();

    @Expose
    @SerializedName("sshconfig_set")
    public List<Long> sshConfigs = new ArrayList<>();

    @Expose
    @SerializedName("telnetconfig_set")
    public List<Long> telnetConfigs = new ArrayList<>();

    @Expose
    @SerializedName("proxycommand_set")
    public List<Long> proxies = new ArrayList<>();

    @Expose
    @SerializedName("snippet_set")
    public List<Long> snippets = new ArrayList<>();

    @Expose
    @SerializedName("portknocking_set")
    public List<Long> portKnockings = new ArrayList<>();

    @Expose
    @SerializedName("pfrule_set")
    public List<Long> pfRules = new ArrayList<>();

    @Expose
    @SerializedName("group_set")
    public List<Long> groups = new ArrayList<>();

    @Expose
    @SerializedName("tag_set")
    public List<Long> tags = new ArrayList<>();

    @Expose
    @SerializedName("knownhost_set")
    public List<Long> knownHosts = new ArrayList<>();

    /**
     * Of the fifteen sets in the bulk models, only hostchain_set has no list here.
     */
    @Expose
    @SerializedName("snippethost_set")
    public List<Long> snippetHosts = new ArrayList<>();

    /**
     * Lets Gson create the object with the field initializers applied when it parses a response.
     */
    public DeleteSet() {
    }

    /**
     * All fourteen parameters share the type List<Long>, so two swapped arguments still compile
     * and would send ids under the wrong set. Keep the argument order the same as the field order.
     */
    public DeleteSet(List<Long> sshKeys,
                     List<Long> tagHosts,
                     List<Long> identities,
                     List<Long> hosts,
                     List<Long> sshConfigs,
                     List<Long> telnetConfigs,
                     List<Long> proxies,
                     List<Long> snippets,
                     List<Long> portKnockings,
                     List<Long> pfRules,
                     List<Long> groups,
                     List<Long> tags,
                     List<Long> knownHosts,
                     List<Long> snippetHosts) {
        this.sshKeys = sshKeys;
        this.tagHosts = tagHosts;
        this.identities = identities;
        this.hosts = hosts;
        this.sshConfigs = sshConfigs;
        this.telnetConfigs = telnetConfigs;
        this.proxies = proxies;
        this.snippets = snippets;
        this.portKnockings = portKnockings;
        this.pfRules = pfRules;
        this.groups = groups;
        this.tags = tags;
        this.knownHosts = knownHosts;
        this.snippetHosts = snippetHosts;
    }
}

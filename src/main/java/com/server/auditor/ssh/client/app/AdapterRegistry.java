/*
 * Builds and caches, once per process, every local database adapter, sync API adapter and bulk API
 * adapter the app uses, along with a few shared Android handles and device strings. Callers reach
 * the registry through getInstance, and every other getter creates its object on the first call
 * and returns that same object afterwards. Database adapters are all built on the one
 * ContentResolver from getContentResolver. API and bulk adapters get their database adapters by
 * calling the database getters, so an API adapter and any direct caller of the matching database
 * getter hold the same database adapter instance. Because each getter pulls its own dependencies
 * through other getters, any getter may be called first.
 */
package com.server.auditor.ssh.client.app;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.server.auditor.ssh.client.database.adapters.ChainHostsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.CompletionDBAdapter;
import com.server.auditor.ssh.client.database.adapters.GroupDBAdapter;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.IdentityDBAdapter;
import com.server.auditor.ssh.client.database.adapters.KnownHostsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.LastConnectionCacheDBAdapter;
import com.server.auditor.ssh.client.database.adapters.LastConnectionDBAdapter;
import com.server.auditor.ssh.client.database.adapters.LocalConfigDBAdapter;
import com.server.auditor.ssh.client.database.adapters.PFRulesDBAdapter;
import com.server.auditor.ssh.client.database.adapters.PortKnockingDBAdapter;
import com.server.auditor.ssh.client.database.adapters.ProxyDBAdapter;
import com.server.auditor.ssh.client.database.adapters.ShortcutsTrainDBAdapter;
import com.server.auditor.ssh.client.database.adapters.SnippetDBAdapter;
import com.server.auditor.ssh.client.database.adapters.SnippetHostDBAdapter;
import com.server.auditor.ssh.client.database.adapters.SshConfigDBAdapter;
import com.server.auditor.ssh.client.database.adapters.SshKeyDBAdapter;
import com.server.auditor.ssh.client.database.adapters.TagDBAdapter;
import com.server.auditor.ssh.client.database.adapters.TagHostDBAdapter;
import com.server.auditor.ssh.client.database.adapters.TelnetConfigDBAdapter;
import com.server.auditor.ssh.client.database.models.ChainHostsDBModel;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.KnownHostsDBModel;
import com.server.auditor.ssh.client.database.models.PortKnockingDBModel;
import com.server.auditor.ssh.client.database.models.ProxyDBModel;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.database.models.SnippetHostDBModel;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.database.models.TagHostDBModel;
import com.server.auditor.ssh.client.database.models.config.SshRemoteConfigDBModel;
import com.server.auditor.ssh.client.database.models.config.TelnetRemoteConfigDBModel;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.GroupApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.HistoryApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.HostBulkApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.HostsApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.IdentityApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.KnownHostsApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.PFApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.PortKnockingApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.ProxyApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.SnippetApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.SnippetHostApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.SnippetHostBulkApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.SshConfigApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.SshKeyApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.TagApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.TagHostApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.TagHostBulkApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.TelnetConfigApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.models.chainhost.ChainHostBulk;
import com.server.auditor.ssh.client.synchronization.api.models.chainhost.ChainHostBulkLocal;
import com.server.auditor.ssh.client.synchronization.api.models.chainhost.ChainHostBulkRemote;
import com.server.auditor.ssh.client.synchronization.api.models.group.GroupBulk;
import com.server.auditor.ssh.client.synchronization.api.models.group.GroupBulkLocal;
import com.server.auditor.ssh.client.synchronization.api.models.group.GroupBulkRemote;
import com.server.auditor.ssh.client.synchronization.api.models.host.HostBulk;
import com.server.auditor.ssh.client.synchronization.api.models.host.HostBulkLocal;
import com.server.auditor.ssh.client.synchronization.api.models.host.HostBulkRemote;
import com.server.auditor.ssh.client.synchronization.api.models.identity.IdentityBulk;
import com.server.auditor.ssh.client.synchronization.api.models.identity.IdentityBulkLocal;
import com.server.auditor.ssh.client.synchronization.api.models.identity.IdentityBulkRemote;
import com.server.auditor.ssh.client.synchronization.api.models.knownhost.KnownHostBulk;
import com.server.auditor.ssh.client.synchronization.api.models.knownhost.KnownHostBulkLocal;
import com.server.auditor.ssh.client.synchronization.api.models.knownhost.KnownHostBulkRemote;
import com.server.auditor.ssh.client.synchronization.api.models.pfrule.RuleBulk;
import com.server.auditor.ssh.client.synchronization.api.models.pfrule.RuleBulkLocal;
import com.server.auditor.ssh.client.synchronization.api.models.pfrule.RuleBulkRemote;
import com.server.auditor.ssh.client.synchronization.api.models.portknocking.PortKnockingBulk;
import com.server.auditor.ssh.client.synchronization.api.models.portknocking.PortKnockingBulkLocal;
import com.server.auditor.ssh.client.synchronization.api.models.portknocking.PortKnockingBulkRemote;
import com.server.auditor.ssh.client.synchronization.api.models.proxy.ProxyBulk;
import com.server.auditor.ssh.client.synchronization.api.models.proxy.ProxyBulkLocal;
import com.server.auditor.ssh.client.synchronization.api.models.proxy.ProxyBulkRemote;
import com.server.auditor.ssh.client.synchronization.api.models.snippet.SnippetBulk;
import com.server.auditor.ssh.client.synchronization.api.models.snippet.SnippetBulkLocal;
import com.server.auditor.ssh.client.synchronization.api.models.snippet.SnippetBulkRemote;
import com.server.auditor.ssh.client.synchronization.api.models.snippethost.SnippetHostBulk;
import com.server.auditor.ssh.client.synchronization.api.models.snippethost.SnippetHostBulkLocal;
import com.server.auditor.ssh.client.synchronization.api.models.snippethost.SnippetHostBulkRemote;
import com.server.auditor.ssh.client.synchronization.api.models.ssh.config.SshConfigBulk;
import com.server.auditor.ssh.client.synchronization.api.models.ssh.config.SshConfigBulkLocal;
import com.server.auditor.ssh.client.synchronization.api.models.ssh.config.SshConfigBulkRemote;
import com.server.auditor.ssh.client.synchronization.api.models.ssh.key.SshKeyBulk;
import com.server.auditor.ssh.client.synchronization.api.models.ssh.key.SshKeyBulkLocal;
import com.server.auditor.ssh.client.synchronization.api.models.ssh.key.SshKeyBulkRemote;
import com.server.auditor.ssh.client.synchronization.api.models.tag.Tag;
import com.server.auditor.ssh.client.synchronization.api.models.tag.TagBulkLocal;
import com.server.auditor.ssh.client.synchronization.api.models.tag.TagBulkRemote;
import com.server.auditor.ssh.client.synchronization.api.models.taghost.TagHostBulk;
import com.server.auditor.ssh.client.synchronization.api.models.taghost.TagHostBulkLocal;
import com.server.auditor.ssh.client.synchronization.api.models.taghost.TagHostBulkRemote;
import com.server.auditor.ssh.client.synchronization.api.models.telnet.config.TelnetConfigBulk;
import com.server.auditor.ssh.client.synchronization.api.models.telnet.config.TelnetConfigBulkLocal;
import com.server.auditor.ssh.client.synchronization.api.models.telnet.config.TelnetConfigBulkRemote;
import com.server.auditor.ssh.client.utils.connection.HostSaver;

import java.io.File;
import java.io.IOException;

/**
 * Unified provider for various Adapters including local database ones as well as the ones
 * responsible for API interactions.
 */
public class AdapterRegistry {

    /**
     * The one registry every caller shares; it stays null until the first getInstance call, and
     * nothing shown ever clears it, so every cached adapter lives as long as the process.
     */
    private static volatile AdapterRegistry instance = null;

    /**
     * Application context captured in the constructor; the content resolver, resources, package
     * lookup, cache directory and sync service helper all come from it.
     */
    private final Context context;
    /**
     * Filled by getSyncServiceHelper on first use; getSyncHelper does not read this field and
     * takes its helper as an argument instead.
     */
    private SyncServiceHelper syncServiceHelper;

    // Local db adapters

    private HostsDBAdapter hostsDbAdapter;
    /**
     * Like every adapter field in this group, stays null until its getter first runs, then holds
     * the single instance built on the shared ContentResolver.
     */
    private LastConnectionDBAdapter lastConnectionDbAdapter;
    /**
     * Paired with lastConnectionDbAdapter when the history API adapter is built, cache first and
     * plain adapter second.
     */
    private LastConnectionCacheDBAdapter lastConnectionCacheDbAdapter;
    /**
     * Wrapped by both the known-hosts API adapter and the known-host bulk adapter, which therefore
     * work on the same instance.
     */
    private KnownHostsDBAdapter knownHostsDbAdapter;
    /**
     * Shared by the PF API adapter, which also takes the hosts adapter, and by the rule bulk
     * adapter.
     */
    private PFRulesDBAdapter pfRulesDbAdapter;
    private SshKeyDBAdapter sshKeyDbAdapter;
    private SshConfigDBAdapter sshConfigDbAdapter;
    private TelnetConfigDBAdapter telnetConfigDbAdapter;
    /**
     * Built only on request through its getter; no API or bulk adapter here is created from it.
     */
    private LocalConfigDBAdapter localConfigDbAdapter;
    private IdentityDBAdapter identityDbAdapter;
    private SnippetDBAdapter snippetDbAdapter;
    private PortKnockingDBAdapter portKnockingDbAdapter;
    /**
     * Built only on request through its getter; no API or bulk adapter here depends on it.
     */
    private ShortcutsTrainDBAdapter shortcutsTrainDbAdapter;
    /**
     * Likewise reachable only through its own getter, with no API or bulk counterpart in this
     * registry.
     */
    private CompletionDBAdapter completionDbAdapter;
    private ProxyDBAdapter proxyDbAdapter;
    /**
     * Has a bulk adapter but no plain API adapter in this registry.
     */
    private ChainHostsDBAdapter chainHostsDbAdapter;
    private GroupDBAdapter groupDbAdapter;
    private TagDBAdapter tagDbAdapter;
    private TagHostDBAdapter tagHostDbAdapter;
    /**
     * Used by the snippet-host API adapter and the snippet-host bulk adapter.
     */
    private SnippetHostDBAdapter snippetHostDbAdapter;
    
    // Db resource providers

    private ContentResolver contentResolver;
    /**
     * Cached handle to the application resources, fetched from the context on first request.
     */
    private Resources resources;
    /**
     * Default preferences of the app, fetched once and then reused.
     */
    private SharedPreferences sharedPreferences;

    // api

    private HostsApiAdapter hostsApiAdapter;
    /**
     * Each API adapter field here is filled by its getter, which wraps the database adapter
     * returned by the matching database getter.
     */
    private SshKeyApiAdapter sshKeyApiAdapter;
    /**
     * Built from two database adapters, hosts and PF rules, unlike most API adapters, which take
     * one.
     */
    private PFApiAdapter pfApiAdapter;
    private SshConfigApiAdapter sshConfigApiAdapter;
    private IdentityApiAdapter identityApiAdapter;
    private TelnetConfigApiAdapter telnetConfigApiAdapter;
    private SnippetApiAdapter snippetApiAdapter;
    private PortKnockingApiAdapter portKnockingApiAdapter;
    private GroupApiAdapter groupApiAdapter;
    private TagApiAdapter tagApiAdapter;
    private TagHostApiAdapter tagHostApiAdapter;
    private SnippetHostApiAdapter snippetHostApiAdapter;
    private KnownHostsApiAdapter knownHostsApiAdapter;
    private ProxyApiAdapter proxyApiAdapter;
    /**
     * Built from two database adapters: the last-connection cache and the last-connection table.
     */
    private HistoryApiAdapter historyApiAdapter;

    // sync helper

    private HostSaver syncHelper;

    // bulk adapters

    private HostBulkApiAdapter hostBulkApiAdapter;
    /**
     * Each bulk field here pairs a database adapter with a local and a remote BULK_CREATOR; the
     * host bulk field is typed as its concrete subclass, while its getter returns the generic base
     * type.
     */
    private BulkApiAdapter<SshKeyBulk, SshKeyDBModel> sshKeyBulkApiAdapter;
    private BulkApiAdapter<RuleBulk, RuleDBModel> ruleBulkApiAdapter;
    private BulkApiAdapter<TelnetConfigBulk, TelnetRemoteConfigDBModel> telnetConfigBulkApiAdapter;
    private BulkApiAdapter<SshConfigBulk, SshRemoteConfigDBModel> sshConfigBulkApiAdapter;
    private BulkApiAdapter<ProxyBulk, ProxyDBModel> proxyBulkApiAdapter;
    private BulkApiAdapter<IdentityBulk, IdentityDBModel> identityBulkApiAdapter;
    private BulkApiAdapter<SnippetBulk, SnippetDBModel> snippetBulkApiAdapter;
    private BulkApiAdapter<PortKnockingBulk, PortKnockingDBModel> portKnockingBulkApiAdapter;
    private BulkApiAdapter<GroupBulk, GroupDBModel> groupBulkApiAdapter;
    private BulkApiAdapter<Tag, TagDBModel> tagBulkApiAdapter;
    /**
     * Holds a TagHostBulkApiAdapter subclass instance, which also receives the hosts database
     * adapter.
     */
    private BulkApiAdapter<TagHostBulk, TagHostDBModel> tagHostBulkApiAdapter;
    /**
     * Holds a SnippetHostBulkApiAdapter subclass instance, which also receives the hosts database
     * adapter.
     */
    private BulkApiAdapter<SnippetHostBulk, SnippetHostDBModel> snippetHostBulkApiAdapter;
    private BulkApiAdapter<KnownHostBulk, KnownHostsDBModel> knownHostBulkApiAdapter;
    /**
     * Bulk adapter over the chain-hosts database adapter; it is the only sync adapter built for
     * chain hosts here.
     */
    private BulkApiAdapter<ChainHostBulk, ChainHostsDBModel> chainHostBulkApiAdapter;

    // utils

    private String androidId;
    /**
     * Version name of the installed package, cached after the first successful lookup.
     */
    private String appVersion;

    /**
     * Private so that only getInstance creates the registry; reads the application context from
     * the application class's static accessor.
     */
    private AdapterRegistry() {
        context = TermiusApplication.getAppContext();
    }

    /**
     * Returns the shared registry, creating it on the first call; later calls return the same
     * object with all adapters already cached.
     */
    public static AdapterRegistry getInstance() {
        // Creation happens only while the field is still null, so the context is captured exactly
        // once for the registry's lifetime.
        if (instance == null) {
            instance = new AdapterRegistry();
        }
        return instance;
    }

    /**
     * Utils
     */

    public String getAndroidId() {
        // Looks up the device identifier only while the cached value is null; if the lookup itself
        // returns null, it is attempted again on the next call.
        if (androidId == null) {
            // Reads Settings.Secure.ANDROID_ID through the shared ContentResolver rather than a
            // fresh one from the context.
            androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return androidId;
    }

    public String getAppVersion() {
        // The package lookup runs only while no version string is cached; after a non-null
        // versionName is stored, later calls return it directly.
        if (appVersion == null) {
            PackageInfo appInfo = null;
            try {
                // Queries this app's own package by name with flags 0, which asks only for the
                // basic PackageInfo fields such as versionName.
                appInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                // The exception is printed through the desugar runtime helper and is not rethrown,
                // so execution continues to the versionName read.
                ThrowableExtension.printStackTrace(e);
            }
            appVersion = appInfo.versionName;
        }
        return appVersion;
    }

    /**
     * Db Resources
     */

    public ContentResolver getContentResolver() {
        // Fetched from the context once; every database adapter built below receives this same
        // resolver.
        if (contentResolver == null) {
            contentResolver = context.getContentResolver();
        }
        return contentResolver;
    }

    public Resources getResources() {
        if (resources == null) {
            // Cached on first request so later callers skip the context call.
            resources = context.getResources();
        }
        return resources;
    }

    public SharedPreferences getSharedPreferences() {
        if (sharedPreferences == null) {
            // Uses the application class's static context instead of the stored context field, and
            // loads the app's default preferences file.
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(TermiusApplication.getAppContext());
        }
        return sharedPreferences;
    }

    /**
     * Not API providers
     */

    public HostsDBAdapter getHostsDbAdapter() {
        // Created on first request; the hosts adapter is the most shared one here, since the hosts
        // API, PF API, host bulk, tag-host bulk and snippet-host bulk adapters all receive this
        // same instance.
        if (hostsDbAdapter == null) {
            hostsDbAdapter = new HostsDBAdapter(getContentResolver());
        }
        return hostsDbAdapter;
    }

    public LastConnectionDBAdapter getLastConnectionDbAdapter() {
        if (lastConnectionDbAdapter == null) {
            // The same instance is later passed as the second argument of the history API adapter.
            lastConnectionDbAdapter = new LastConnectionDBAdapter(getContentResolver());
        }
        return lastConnectionDbAdapter;
    }

    public KnownHostsDBAdapter getKnownHostsDbAdapter() {
        if (knownHostsDbAdapter == null) {
            // The known-hosts API adapter and the known-host bulk adapter both receive this
            // instance.
            knownHostsDbAdapter = new KnownHostsDBAdapter(getContentResolver());
        }
        return knownHostsDbAdapter;
    }

    public LastConnectionCacheDBAdapter getLastConnectionCacheDbAdapter() {
        if (lastConnectionCacheDbAdapter == null) {
            // The same instance is later passed as the first argument of the history API adapter.
            lastConnectionCacheDbAdapter = new LastConnectionCacheDBAdapter(getContentResolver());
        }
        return lastConnectionCacheDbAdapter;
    }

    public PFRulesDBAdapter getPfRulesDbAdapter() {
        if (pfRulesDbAdapter == null) {
            // The PF API adapter and the rule bulk adapter both build on this instance.
            pfRulesDbAdapter = new PFRulesDBAdapter(getContentResolver());
        }
        return pfRulesDbAdapter;
    }

    public SshKeyDBAdapter getSshKeyDbAdapter() {
        if (sshKeyDbAdapter == null) {
            // The SSH key API adapter and the SSH key bulk adapter both build on this instance.
            sshKeyDbAdapter = new SshKeyDBAdapter(getContentResolver());
        }
        return sshKeyDbAdapter;
    }
    
    public SshConfigDBAdapter getSshConfigDbAdapter() {
        if (sshConfigDbAdapter == null) {
            // The SSH config API adapter and the SSH config bulk adapter both wrap this instance.
            sshConfigDbAdapter = new SshConfigDBAdapter(getContentResolver());
        }
        return sshConfigDbAdapter;
    }

    public LocalConfigDBAdapter getLocalConfigDbAdapter() {
        if (localConfigDbAdapter == null) {
            localConfigDbAdapter = new LocalConfigDBAdapter(getContentResolver());
        }
        return localConfigDbAdapter;
    }
    
    public TelnetConfigDBAdapter getTelnetConfigDbAdapter() {
        if (telnetConfigDbAdapter == null) {
            // The telnet config API and bulk adapters both wrap this instance.
            telnetConfigDbAdapter = new TelnetConfigDBAdapter(getContentResolver());
        }
        return telnetConfigDbAdapter;
    }

    public IdentityDBAdapter getIdentityDbAdapter() {
        if (identityDbAdapter == null) {
            // The identity API and bulk adapters both wrap this instance.
            identityDbAdapter = new IdentityDBAdapter(getContentResolver());
        }
        return identityDbAdapter;
    }

    public SnippetDBAdapter getSnippetDbAdapter() {
        if (snippetDbAdapter == null) {
            // The snippet API and bulk adapters both wrap this instance.
            snippetDbAdapter = new SnippetDBAdapter(getContentResolver());
        }
        return snippetDbAdapter;
    }

    public PortKnockingDBAdapter getPortKnockingDbAdapter() {
        if (portKnockingDbAdapter == null) {
            // The port knocking API and bulk adapters both wrap this instance.
            portKnockingDbAdapter = new PortKnockingDBAdapter(getContentResolver());
        }
        return portKnockingDbAdapter;
    }

    public ProxyDBAdapter getProxyDbAdapter() {
        if (proxyDbAdapter == null) {
            // The proxy API and bulk adapters both wrap this instance.
            proxyDbAdapter = new ProxyDBAdapter(getContentResolver());
        }
        return proxyDbAdapter;
    }

    public ChainHostsDBAdapter getChainHostsDbAdapter() {
        if (chainHostsDbAdapter == null) {
           // Only the chain-host bulk adapter builds on this instance.
           chainHostsDbAdapter = new ChainHostsDBAdapter(getContentResolver());
        }
        return chainHostsDbAdapter;
    }

    public ShortcutsTrainDBAdapter getShortcutsTrainDbAdapter() {
        if (shortcutsTrainDbAdapter == null) {
            shortcutsTrainDbAdapter = new ShortcutsTrainDBAdapter(getContentResolver());
        }
        return shortcutsTrainDbAdapter;
    }

    public CompletionDBAdapter getCompletionDbAdapter() {
        if (completionDbAdapter == null) {
            completionDbAdapter = new CompletionDBAdapter(getContentResolver());
        }
        return completionDbAdapter;
    }

    public GroupDBAdapter getGroupDbAdapter() {
        if (groupDbAdapter == null) {
            // The group API and bulk adapters both wrap this instance.
            groupDbAdapter = new GroupDBAdapter(getContentResolver());
        }
        return groupDbAdapter;
    }

    public TagDBAdapter getTagDbAdapter() {
        if (tagDbAdapter == null) {
            // The tag API adapter and the tag bulk adapter both wrap this instance.
            tagDbAdapter = new TagDBAdapter(getContentResolver());
        }
        return tagDbAdapter;
    }

    public TagHostDBAdapter getTagHostDbAdapter() {
        if (tagHostDbAdapter == null) {
            // The tag-host API adapter and the tag-host bulk adapter both wrap this instance.
            tagHostDbAdapter = new TagHostDBAdapter(getContentResolver());
        }
        return tagHostDbAdapter;
    }

    public SnippetHostDBAdapter getSnippetHostDbAdapter() {
        if (snippetHostDbAdapter == null) {
            // The snippet-host API adapter and the snippet-host bulk adapter both wrap this
            // instance.
            snippetHostDbAdapter = new SnippetHostDBAdapter(getContentResolver());
        }
        return snippetHostDbAdapter;
    }

    /**
     * Api-related adapters
     */

    public SyncServiceHelper getSyncServiceHelper() {
        // Built from the stored application context on first request and reused afterwards.
        if (null == syncServiceHelper) {
            syncServiceHelper = new SyncServiceHelper(context);
        }
        return syncServiceHelper;
    }

    public HostsApiAdapter getHostsApiAdapter() {
        if (hostsApiAdapter == null) {
            // Gets the hosts adapter through its getter, so creating this API adapter first also
            // creates and caches the hosts database adapter.
            hostsApiAdapter = new HostsApiAdapter(getHostsDbAdapter());
        }
        return hostsApiAdapter;
    }

    public SshKeyApiAdapter getSshKeyApiAdapter() {
        if (sshKeyApiAdapter == null) {
            // Wraps the cached SSH key database adapter, creating it first if needed.
            sshKeyApiAdapter = new SshKeyApiAdapter(getSshKeyDbAdapter());
        }
        return sshKeyApiAdapter;
    }

    public PFApiAdapter getPfApiAdapter() {
        if (pfApiAdapter == null) {
            // Takes the hosts adapter first and the PF rules adapter second; both come from their
            // getters and are shared with other callers.
            pfApiAdapter = new PFApiAdapter(
                    getHostsDbAdapter(),
                    getPfRulesDbAdapter());
        }
        return pfApiAdapter;
    }
    
    public SshConfigApiAdapter getSshConfigApiAdapter() {
        if (sshConfigApiAdapter == null) {
            // Wraps the cached SSH config database adapter.
            sshConfigApiAdapter = new SshConfigApiAdapter(getSshConfigDbAdapter());
        }
        return sshConfigApiAdapter;
    }

    public IdentityApiAdapter getIdentityApiAdapter() {
        if (identityApiAdapter == null) {
            // Wraps the cached identity database adapter.
            identityApiAdapter = new IdentityApiAdapter(getIdentityDbAdapter());
        }
        return identityApiAdapter;
    }

    public TelnetConfigApiAdapter getTelnetConfigApiAdapter() {
        if (telnetConfigApiAdapter == null) {
            // Wraps the cached telnet config database adapter.
            telnetConfigApiAdapter = new TelnetConfigApiAdapter(getTelnetConfigDbAdapter());
        }
        return telnetConfigApiAdapter;
    }

    public SnippetApiAdapter getSnippetApiAdapter() {
        if (snippetApiAdapter == null) {
            // Wraps the cached snippet database adapter.
            snippetApiAdapter = new SnippetApiAdapter(getSnippetDbAdapter());
        }
        return snippetApiAdapter;
    }

    public PortKnockingApiAdapter getPortKnockingApiAdapter() {
        if (portKnockingApiAdapter == null) {
            // Wraps the cached port knocking database adapter.
            portKnockingApiAdapter = new PortKnockingApiAdapter(getPortKnockingDbAdapter());
        }
        return portKnockingApiAdapter;
    }

    public ProxyApiAdapter getProxyApiAdapter() {
        if (proxyApiAdapter == null) {
            // Wraps the cached proxy database adapter.
            proxyApiAdapter = new ProxyApiAdapter(getProxyDbAdapter());
        }
        return proxyApiAdapter;
    }

    public GroupApiAdapter getGroupApiAdapter() {
        if (groupApiAdapter == null) {
            // Wraps the cached group database adapter.
            groupApiAdapter = new GroupApiAdapter(getGroupDbAdapter());
        }
        return groupApiAdapter;
    }

    public TagApiAdapter getTagApiAdapter() {
        if (tagApiAdapter == null) {
            // Wraps the cached tag database adapter.
            tagApiAdapter = new TagApiAdapter(getTagDbAdapter());
        }
        return tagApiAdapter;
    }

    public TagHostApiAdapter getTagHostApiAdapter() {
        if (tagHostApiAdapter == null) {
            // Wraps the cached tag-host database adapter; the tag-host bulk adapter wraps the same
            // one.
            tagHostApiAdapter = new TagHostApiAdapter(getTagHostDbAdapter());
        }
        return tagHostApiAdapter;
    }

    public SnippetHostApiAdapter getSnippetHostApiAdapter() {
        if (snippetHostApiAdapter == null) {
            // Wraps the cached snippet-host database adapter.
            snippetHostApiAdapter = new SnippetHostApiAdapter(getSnippetHostDbAdapter());
        }
        return snippetHostApiAdapter;
    }

    public KnownHostsApiAdapter getKnownHostsApiAdapter() {
        if (knownHostsApiAdapter == null) {
            // Wraps the cached known-hosts database adapter.
            knownHostsApiAdapter = new KnownHostsApiAdapter(getKnownHostsDbAdapter());
        }
        return knownHostsApiAdapter;
    }

    public HistoryApiAdapter getHistoryApiAdapter() {
        if (historyApiAdapter == null) {
            // Argument order matters for the constructor: the last-connection cache adapter first,
            // then the last-connection adapter.
            historyApiAdapter = new HistoryApiAdapter(
                    getLastConnectionCacheDbAdapter(),
                    getLastConnectionDbAdapter());
        }
        return historyApiAdapter;
    }

    /**
     * Sync helpers
     */

    public HostSaver getSyncHelper(SyncServiceHelper syncServiceHelper) {
        // Only the argument of the first call is used; later calls return the HostSaver built
        // then, whatever helper they pass.
        if (syncHelper == null) {
            syncHelper = new HostSaver(syncServiceHelper);
        }
        return syncHelper;
    }

    public File getKnownHostsFile() {
        // Not cached: each call builds a new File from the cache directory's string form followed
        // by the fixed name.
        String knownHostsPath = context.getCacheDir() + "known_hosts.txt";
        File file = new File(knownHostsPath);
        try {
            // Creates the file only when it is missing; createNewFile's boolean result is not
            // checked.
            if( !file.exists()) {
                file.createNewFile();
            }
        } catch (IOException e) {
            // An IOException is only printed, and the File is still returned, so callers cannot
            // rely on the file existing.
            ThrowableExtension.printStackTrace(e);
        }
        return file;
    }

    /**
     * Bulk api adapters
     */

    public BulkApiAdapter<Tag, TagDBModel> getTagBulkApiAdapter() {
        // Built on the tag database adapter with the local and remote tag creators; the generic
        // BulkApiAdapter is used directly, with no subclass.
        if (tagBulkApiAdapter == null) {
            tagBulkApiAdapter = new BulkApiAdapter<>(
                    getTagDbAdapter(),
                    TagBulkLocal.BULK_CREATOR,
                    TagBulkRemote.BULK_CREATOR);
        }
        return tagBulkApiAdapter;
    }

    public BulkApiAdapter<TagHostBulk, TagHostDBModel> getTagHostBulkApiAdapter() {
        if (tagHostBulkApiAdapter == null) {
            // Uses the TagHostBulkApiAdapter subclass, which takes the hosts database adapter
            // after the tag-host adapter and before the two creators.
            tagHostBulkApiAdapter = new TagHostBulkApiAdapter(
                    getTagHostDbAdapter(), getHostsDbAdapter(),
                    TagHostBulkLocal.BULK_CREATOR,
                    TagHostBulkRemote.BULK_CREATOR);
        }
        return tagHostBulkApiAdapter;
    }

    public BulkApiAdapter<SnippetHostBulk, SnippetHostDBModel> getSnippetHostBulkApiAdapter() {
        if (snippetHostBulkApiAdapter == null) {
            // Uses the SnippetHostBulkApiAdapter subclass, which takes the hosts database adapter
            // after the snippet-host adapter and before the two creators.
            snippetHostBulkApiAdapter = new SnippetHostBulkApiAdapter(
                    getSnippetHostDbAdapter(), getHostsDbAdapter(),
                    SnippetHostBulkLocal.BULK_CREATOR,
                    SnippetHostBulkRemote.BULK_CREATOR);
        }
        return snippetHostBulkApiAdapter;
    }

    public BulkApiAdapter<GroupBulk, GroupDBModel> getGroupBulkApiAdapter() {
        if (groupBulkApiAdapter == null) {
            // Plain bulk adapter over the group database adapter with the group local and remote
            // creators.
            groupBulkApiAdapter = new BulkApiAdapter<>(
                    getGroupDbAdapter(),
                    GroupBulkLocal.BULK_CREATOR,
                    GroupBulkRemote.BULK_CREATOR);
        }
        return groupBulkApiAdapter;
    }

    public BulkApiAdapter<SnippetBulk, SnippetDBModel> getSnippetBulkApiAdapter() {
        if (snippetBulkApiAdapter == null) {
            // Plain bulk adapter over the snippet database adapter with the snippet local and
            // remote creators.
            snippetBulkApiAdapter = new BulkApiAdapter<>(
                    getSnippetDbAdapter(),
                    SnippetBulkLocal.BULK_CREATOR,
                    SnippetBulkRemote.BULK_CREATOR);
        }
        return snippetBulkApiAdapter;
    }

    public BulkApiAdapter<PortKnockingBulk, PortKnockingDBModel> getPortKnockingBulkApiAdapter() {
        if (portKnockingBulkApiAdapter == null) {
            // Plain bulk adapter over the port knocking database adapter with its local and remote
            // creators.
            portKnockingBulkApiAdapter = new BulkApiAdapter<>(
                    getPortKnockingDbAdapter(),
                    PortKnockingBulkLocal.BULK_CREATOR,
                    PortKnockingBulkRemote.BULK_CREATOR);
        }
        return portKnockingBulkApiAdapter;
    }

    public BulkApiAdapter<IdentityBulk, IdentityDBModel> getIdentityBulkApiAdapter() {
        if (identityBulkApiAdapter == null) {
            // Plain bulk adapter over the identity database adapter with its local and remote
            // creators.
            identityBulkApiAdapter = new BulkApiAdapter<>(
                    getIdentityDbAdapter(),
                    IdentityBulkLocal.BULK_CREATOR,
                    IdentityBulkRemote.BULK_CREATOR);
        }
        return identityBulkApiAdapter;
    }

    public BulkApiAdapter<SshConfigBulk, SshRemoteConfigDBModel> getSshConfigBulkApiAdapter() {
        if (sshConfigBulkApiAdapter == null) {
            // Plain bulk adapter over the SSH config database adapter with its local and remote
            // creators.
            sshConfigBulkApiAdapter = new BulkApiAdapter<>(
                    getSshConfigDbAdapter(),
                    SshConfigBulkLocal.BULK_CREATOR,
                    SshConfigBulkRemote.BULK_CREATOR);
        }
        return sshConfigBulkApiAdapter;
    }

    public BulkApiAdapter<TelnetConfigBulk, TelnetRemoteConfigDBModel> getTelnetConfigBulkApiAdapter() {
        if (telnetConfigBulkApiAdapter == null) {
            // Plain bulk adapter over the telnet config database adapter with its local and remote
            // creators.
            telnetConfigBulkApiAdapter = new BulkApiAdapter<>(
                    getTelnetConfigDbAdapter(),
                    TelnetConfigBulkLocal.BULK_CREATOR,
                    TelnetConfigBulkRemote.BULK_CREATOR);
        }
        return telnetConfigBulkApiAdapter;
    }

    public BulkApiAdapter<ProxyBulk, ProxyDBModel> getProxyBulkApiAdapter() {
        if (proxyBulkApiAdapter == null) {
            // Plain bulk adapter over the proxy database adapter with its local and remote
            // creators.
            proxyBulkApiAdapter = new BulkApiAdapter<>(
                    getProxyDbAdapter(),
                    ProxyBulkLocal.BULK_CREATOR,
                    ProxyBulkRemote.BULK_CREATOR);
        }
        return proxyBulkApiAdapter;
    }

    public BulkApiAdapter<RuleBulk, RuleDBModel> getRuleBulkApiAdapter() {
        if (ruleBulkApiAdapter == null) {
            // Pairs the PF rules database adapter with the rule creators; the PF API adapter
            // shares this database instance.
            ruleBulkApiAdapter = new BulkApiAdapter<>(
                    getPfRulesDbAdapter(),
                    RuleBulkLocal.BULK_CREATOR,
                    RuleBulkRemote.BULK_CREATOR);
        }
        return ruleBulkApiAdapter;
    }

    public BulkApiAdapter<SshKeyBulk, SshKeyDBModel> getSshKeyBulkApiAdapter() {
        if (sshKeyBulkApiAdapter == null) {
            // Plain bulk adapter over the SSH key database adapter with its local and remote
            // creators.
            sshKeyBulkApiAdapter = new BulkApiAdapter<>(
                    getSshKeyDbAdapter(),
                    SshKeyBulkLocal.BULK_CREATOR,
                    SshKeyBulkRemote.BULK_CREATOR);
        }
        return sshKeyBulkApiAdapter;
    }

    public BulkApiAdapter<HostBulk, HostDBModel> getHostBulkApiAdapter() {
        if (hostBulkApiAdapter == null) {
            // Builds the HostBulkApiAdapter subclass, stores it in its concretely typed field, and
            // returns it as the generic BulkApiAdapter type.
            hostBulkApiAdapter = new HostBulkApiAdapter(
                    getHostsDbAdapter(),
                    HostBulkLocal.BULK_CREATOR,
                    HostBulkRemote.BULK_CREATOR);
        }
        return hostBulkApiAdapter;
    }

    public BulkApiAdapter<KnownHostBulk, KnownHostsDBModel> getKnownHostBulkApiAdapter() {
        if (knownHostBulkApiAdapter == null) {
            // Plain bulk adapter over the known-hosts database adapter with its local and remote
            // creators.
            knownHostBulkApiAdapter = new BulkApiAdapter<>(
                    getKnownHostsDbAdapter(),
                    KnownHostBulkLocal.BULK_CREATOR,
                    KnownHostBulkRemote.BULK_CREATOR);
        }
        return knownHostBulkApiAdapter;
    }

    public BulkApiAdapter<ChainHostBulk, ChainHostsDBModel> getChainHostBulkApiAdapter() {
        if (chainHostBulkApiAdapter == null) {
            // Plain bulk adapter over the chain-hosts database adapter, which has no separate API
            // adapter here.
            chainHostBulkApiAdapter = new BulkApiAdapter<>(
                    getChainHostsDbAdapter(),
                    ChainHostBulkLocal.BULK_CREATOR,
                    ChainHostBulkRemote.BULK_CREATOR);
        }
        return chainHostBulkApiAdapter;
    }
}

/*
 * Holds one SSH connection config as a syncable row and moves it between the database, the sync
 * layer and the connection code. The cursor constructor fills every setting through ConfigColumns,
 * and toContentValues writes the same columns back, so storage keeps null for unset values.
 * getSshConfigDBModelWithExternalReferences reads a row and swaps its identity, proxy and snippet
 * references for server ids. convertToSshConfig instead treats those references as local ids and
 * loads the linked identity, proxy and snippet into SshProperties.
 */
package com.server.auditor.ssh.client.database.models.config;

import android.content.ContentValues;
import android.database.Cursor;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.ProxyDBModel;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.database.models.SyncableModel;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.proxy.Proxy;

public class SshRemoteConfigDBModel extends SyncableModel {

    /**
     * Every setting is boxed so that null means unset: a column missing from the cursor, or
     * holding NULL, reads as null and is written back as NULL.
     */
    private String mColorScheme;
    private String mCharset;
    private Integer mFontSize;
    private Integer mPort;
    private Boolean mStrictCheckHostKey;
    private Boolean mUseSshKey;
    private Integer mTimeout;
    private Boolean mIsPortForwarding;
    private Integer mKeepAlivePackages;
    private Boolean mIsCursorBlink;
    private Boolean mUseMosh;
    private String mMoshServerCommand;
    private Boolean mUseAgentForwarding;
    private String mEnvironmentVariables;
    /**
     * These three ids are local row ids of the identity, proxy and startup snippet, except in a
     * model from getSshConfigDBModelWithExternalReferences, where they may be server ids.
     */
    private Long mIdentityId;
    private Long mProxyId;
    private Long mStartupSnippetId;

    /**
     * Empty model with every setting null; fields are filled afterwards through the setters.
     */
    public SshRemoteConfigDBModel() {
    }

    /**
     * Builds a model from values given in field order; any argument may be null to mean unset. The
     * base part comes from SyncableModel's no-argument constructor.
     */
    public SshRemoteConfigDBModel(String colorScheme, String charset, Integer fontSize, Integer port,
                                  Boolean strictCheckHostKey, Boolean useSshKey, Integer timeout,
                                  Boolean isPortForwarding, Integer keepAlivePackages, Boolean isCursorBlink,
                                  Boolean useMosh, String moshServerCommand, Boolean useAgentForwarding,
                                  String environmentVariables, Long identityId, Long proxyId,
                                  Long startupSnippetId) {
        mColorScheme = colorScheme;
        mCharset = charset;
        mFontSize = fontSize;
        mPort = port;
        mStrictCheckHostKey = strictCheckHostKey;
        mUseSshKey = useSshKey;
        mTimeout = timeout;
        mIsPortForwarding = isPortForwarding;
        mKeepAlivePackages = keepAlivePackages;
        mIsCursorBlink = isCursorBlink;
        mUseMosh = useMosh;
        mMoshServerCommand = moshServerCommand;
        mUseAgentForwarding = useAgentForwarding;
        mEnvironmentVariables = environmentVariables;
        mIdentityId = identityId;
        mProxyId = proxyId;
        mStartupSnippetId = startupSnippetId;
    }

    /**
     * SyncableModel reads the base part first; each setting then comes from its own column, and a
     * missing column is allowed.
     */
    public SshRemoteConfigDBModel(Cursor cursor) {
        super(cursor);
        mColorScheme = ConfigColumns.getString(cursor, "color_schema");
        mCharset = ConfigColumns.getString(cursor, "charset");
        mFontSize = ConfigColumns.getInteger(cursor, "font_size");
        mPort = ConfigColumns.getInteger(cursor, "port");
        mStrictCheckHostKey = ConfigColumns.getBoolean(cursor, "strict_check_host_key");
        mUseSshKey = ConfigColumns.getBoolean(cursor, "use_ssh_key");
        mTimeout = ConfigColumns.getInteger(cursor, "timeout");
        mIsPortForwarding = ConfigColumns.getBoolean(cursor, "is_forward_port");
        mKeepAlivePackages = ConfigColumns.getInteger(cursor, "keep_alive_packages");
        mIsCursorBlink = ConfigColumns.getBoolean(cursor, "is_cursor_blink");
        mUseMosh = ConfigColumns.getBoolean(cursor, "is_use_mosh");
        mMoshServerCommand = ConfigColumns.getString(cursor, "mosh_server_command");
        mUseAgentForwarding = ConfigColumns.getBoolean(cursor, "is_use_agent_forwarding");
        mEnvironmentVariables = ConfigColumns.getString(cursor, "env_variables");
        mIdentityId = ConfigColumns.getLong(cursor, "identity_id");
        mProxyId = ConfigColumns.getLong(cursor, "proxy_id");
        mStartupSnippetId = ConfigColumns.getLong(cursor, "start_up_snippet_id");
    }

    /**
     * Model whose identity, proxy and snippet references point at their server ids, where the server knows them.
     */
    public static SshRemoteConfigDBModel getSshConfigDBModelWithExternalReferences(Cursor cursor) {
        // The row is read through the cursor constructor, so the starting ids are the local ones
        // stored in the table.
        SshRemoteConfigDBModel model = new SshRemoteConfigDBModel(cursor);
        AdapterRegistry registry = AdapterRegistry.getInstance();
        // Each reference is swapped on its own: null stays null, and a local id with no row, or
        // with server id -1, stays local. For example, identity 3 with server id 40 becomes 40,
        // while an unsynced proxy 7 stays 7.
        if (model.mIdentityId != null) {
            SyncableModel identity = registry.getIdentityDbAdapter().getItemByLocalId(model.mIdentityId);
            if (identity != null && identity.getIdOnServer() != -1) {
                model.mIdentityId = identity.getIdOnServer();
            }
        }
        if (model.mProxyId != null) {
            SyncableModel proxy = registry.getProxyDbAdapter().getItemByLocalId(model.mProxyId);
            if (proxy != null && proxy.getIdOnServer() != -1) {
                model.mProxyId = proxy.getIdOnServer();
            }
        }
        if (model.mStartupSnippetId != null) {
            SyncableModel snippet = registry.getSnippetDbAdapter().getItemByLocalId(model.mStartupSnippetId);
            if (snippet != null && snippet.getIdOnServer() != -1) {
                model.mStartupSnippetId = snippet.getIdOnServer();
            }
        }
        return model;
    }

    /**
     * The config as connection properties, with its identity, proxy and startup snippet.
     */
    public SshProperties convertToSshConfig() {
        // A null reference, or a local id with no row, leaves that part null instead of throwing.
        AdapterRegistry registry = AdapterRegistry.getInstance();
        Identity identity = null;
        if (mIdentityId != null) {
            // The lookup is by local id, so mIdentityId must hold a local id here, not a server id
            // from the external-reference form.
            IdentityDBModel identityDBModel = registry.getIdentityDbAdapter().getItemByLocalId(mIdentityId);
            if (identityDBModel != null) {
                identity = identityDBModel.convertToIdentity();
            }
        }
        Proxy proxy = null;
        if (mProxyId != null) {
            ProxyDBModel proxyDBModel = registry.getProxyDbAdapter().getItemByLocalId(mProxyId);
            if (proxyDBModel != null) {
                proxy = new Proxy(proxyDBModel);
            }
        }
        SnippetItem snippet = null;
        if (mStartupSnippetId != null) {
            SnippetDBModel snippetDBModel = registry.getSnippetDbAdapter().getItemByLocalId(mStartupSnippetId);
            if (snippetDBModel != null) {
                snippet = new SnippetItem(snippetDBModel);
            }
        }
        // Mosh and agent forwarding are unboxed with Boolean.TRUE.equals, so null counts as off.
        // Port, color scheme, font size and charset go in as they are, and may be null. Strict
        // host key check, SSH key use, timeout, port forwarding, keep-alive and cursor blink are
        // not passed.
        return new SshProperties(mPort, mColorScheme, mFontSize, mCharset, identity, mId, snippet, proxy,
                Boolean.TRUE.equals(mUseMosh), mMoshServerCommand, mEnvironmentVariables,
                Boolean.TRUE.equals(mUseAgentForwarding));
    }

    @Override
    public ContentValues toContentValues() {
        // SyncableModel's base columns come first. Column names must match the cursor constructor
        // for a row to read back as written; Booleans go through ContentValues and are read back
        // by ConfigColumns.getBoolean, which takes only 1 as true.
        ContentValues values = super.toContentValues();
        values.put("color_schema", mColorScheme);
        values.put("charset", mCharset);
        values.put("font_size", mFontSize);
        values.put("port", mPort);
        values.put("strict_check_host_key", mStrictCheckHostKey);
        values.put("use_ssh_key", mUseSshKey);
        values.put("timeout", mTimeout);
        values.put("is_forward_port", mIsPortForwarding);
        values.put("keep_alive_packages", mKeepAlivePackages);
        values.put("is_cursor_blink", mIsCursorBlink);
        values.put("is_use_mosh", mUseMosh);
        values.put("mosh_server_command", mMoshServerCommand);
        values.put("is_use_agent_forwarding", mUseAgentForwarding);
        values.put("env_variables", mEnvironmentVariables);
        values.put("identity_id", mIdentityId);
        values.put("proxy_id", mProxyId);
        values.put("start_up_snippet_id", mStartupSnippetId);
        return values;
    }

    public String getColorScheme() {
        return mColorScheme;
    }

    public void setColorScheme(String colorScheme) {
        mColorScheme = colorScheme;
    }

    public String getCharset() {
        return mCharset;
    }

    public void setCharset(String charset) {
        mCharset = charset;
    }

    public Integer getFontSize() {
        return mFontSize;
    }

    public void setFontSize(Integer fontSize) {
        mFontSize = fontSize;
    }

    public Integer getPort() {
        return mPort;
    }

    public void setPort(Integer port) {
        mPort = port;
    }

    /**
     * Returns null when the setting is unset; unboxing it without a check throws
     * NullPointerException.
     */
    public Boolean isStrictCheckHostKey() {
        return mStrictCheckHostKey;
    }

    public void setStrictCheckHostKey(Boolean strictCheckHostKey) {
        mStrictCheckHostKey = strictCheckHostKey;
    }

    public Boolean isUseSshKey() {
        return mUseSshKey;
    }

    public void setUseSshKey(Boolean useSshKey) {
        mUseSshKey = useSshKey;
    }

    public Integer getTimeout() {
        return mTimeout;
    }

    public void setTimeout(Integer timeout) {
        mTimeout = timeout;
    }

    public Boolean isIsPortForwarding() {
        return mIsPortForwarding;
    }

    public void setIsPortForwarding(Boolean isPortForwarding) {
        mIsPortForwarding = isPortForwarding;
    }

    public Integer getKeepAlivePackages() {
        return mKeepAlivePackages;
    }

    public void setKeepAlivePackages(Integer keepAlivePackages) {
        mKeepAlivePackages = keepAlivePackages;
    }

    public Boolean isIsCursorBlink() {
        return mIsCursorBlink;
    }

    public void setIsCursorBlink(Boolean isCursorBlink) {
        mIsCursorBlink = isCursorBlink;
    }

    /**
     * Returns the stored Boolean as it is, including null, whereas convertToSshConfig turns null
     * into false.
     */
    public Boolean isUseMosh() {
        return mUseMosh;
    }

    public void setUseMosh(Boolean useMosh) {
        mUseMosh = useMosh;
    }

    public String getMoshServerCommand() {
        return mMoshServerCommand;
    }

    public void setMoshServerCommand(String moshServerCommand) {
        mMoshServerCommand = moshServerCommand;
    }

    public Boolean isUseAgentForwarding() {
        return mUseAgentForwarding;
    }

    public void setUseAgentForwarding(Boolean useAgentForwarding) {
        mUseAgentForwarding = useAgentForwarding;
    }

    public String getEnvironmentVariables() {
        return mEnvironmentVariables;
    }

    public void setEnvironmentVariables(String environmentVariables) {
        mEnvironmentVariables = environmentVariables;
    }

    public Long getIdentityId() {
        return mIdentityId;
    }

    /**
     * Expects a local identity id when the model is to be stored or passed through
     * convertToSshConfig.
     */
    public void setIdentityId(Long identityId) {
        mIdentityId = identityId;
    }

    public Long getProxyId() {
        return mProxyId;
    }

    public void setProxyId(Long proxyId) {
        mProxyId = proxyId;
    }

    public Long getStartupSnippetId() {
        return mStartupSnippetId;
    }

    public void setStartupSnippetId(Long startupSnippetId) {
        mStartupSnippetId = startupSnippetId;
    }
}

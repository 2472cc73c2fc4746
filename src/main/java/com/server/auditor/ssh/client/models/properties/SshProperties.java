/*
 * Holds the SSH-only settings of a connection on top of the port, identity and common terminal
 * settings. These are the proxy, mosh, environment variables, agent forwarding and several
 * nullable terminal and session flags. Instances are built from stored config values or rebuilt
 * from a parcel, merged with the group's SSH config through patchConfig, and turned back into an
 * SSH config row by toDBModel. Group settings are resolved through the SSH group patcher, and the
 * default port is 22.
 */
package com.server.auditor.ssh.client.models.properties;

import android.os.Parcel;
import android.text.TextUtils;

import com.server.auditor.ssh.client.database.models.config.SshRemoteConfigDBModel;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.models.proxy.Proxy;
import com.server.auditor.ssh.client.utils.groupconfig.SshGroupConfigPatcher;

/**
 * SSH config of a connection.
 */
public class SshProperties extends ConnectionRemoteProperties {

    private Proxy mProxy;
    /**
     * These are plain booleans, so they always hold a value and default to false.
     */
    private boolean mUseMosh;
    private String mMoshServerCommand;
    private String mEnvironmentVariables;
    private boolean mUseAgentForwarding;
    /**
     * These are nullable wrappers, where null means the value is not set; writeValue and readValue
     * in the parcel code carry the null through.
     */
    private Boolean mIsCursorBlink;
    private Boolean mIsPortForwarding;
    private Integer mKeepAlivePackages;
    private Boolean mStrictCheckHostKey;
    private Integer mTimeout;
    private Boolean mUseSshKey;

    public SshProperties() {
    }

    /**
     * The config gets no database id, and a null useMosh counts as false.
     */
    public SshProperties(Integer port, String colorScheme, Integer fontSize, String charset,
                         Identity identity, Boolean useMosh, SnippetItem startupSnippet) {
        super(null, colorScheme, fontSize, charset, startupSnippet, port, identity);
        mUseMosh = useMosh != null && useMosh;
    }

    public SshProperties(Integer port, String colorScheme, Integer fontSize, String charset,
                         Identity identity, long dbId, SnippetItem startupSnippet, Proxy proxy,
                         boolean useMosh, String moshServerCommand, String environmentVariables,
                         boolean useAgentForwarding) {
        super(dbId, colorScheme, fontSize, charset, startupSnippet, port, identity);
        mProxy = proxy;
        mUseMosh = useMosh;
        mMoshServerCommand = moshServerCommand;
        mEnvironmentVariables = environmentVariables;
        mUseAgentForwarding = useAgentForwarding;
    }

    /**
     * Fields follow the remote fields in exactly the order that writeToParcel writes them. A new
     * field must be added at the same place in both methods, or every later field is read from the
     * wrong position.
     */
    protected SshProperties(Parcel in) {
        super(in);
        mProxy = in.readParcelable(Proxy.class.getClassLoader());
        mUseMosh = in.readByte() != 0;
        mMoshServerCommand = in.readString();
        mEnvironmentVariables = in.readString();
        mUseAgentForwarding = in.readByte() != 0;
        mIsCursorBlink = (Boolean) in.readValue(Boolean.class.getClassLoader());
        mIsPortForwarding = (Boolean) in.readValue(Boolean.class.getClassLoader());
        mKeepAlivePackages = (Integer) in.readValue(Integer.class.getClassLoader());
        mStrictCheckHostKey = (Boolean) in.readValue(Boolean.class.getClassLoader());
        mTimeout = (Integer) in.readValue(Integer.class.getClassLoader());
        mUseSshKey = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(mProxy, flags);
        // Each primitive boolean is written as one byte, 1 for true, which the parcel constructor
        // reads back with != 0.
        dest.writeByte((byte) (mUseMosh ? 1 : 0));
        dest.writeString(mMoshServerCommand);
        dest.writeString(mEnvironmentVariables);
        dest.writeByte((byte) (mUseAgentForwarding ? 1 : 0));
        dest.writeValue(mIsCursorBlink);
        dest.writeValue(mIsPortForwarding);
        dest.writeValue(mKeepAlivePackages);
        dest.writeValue(mStrictCheckHostKey);
        dest.writeValue(mTimeout);
        dest.writeValue(mUseSshKey);
    }

    public static final Creator<SshProperties> CREATOR = new Creator<SshProperties>() {
        @Override
        public SshProperties createFromParcel(Parcel in) {
            return new SshProperties(in);
        }

        @Override
        public SshProperties[] newArray(int size) {
            return new SshProperties[size];
        }
    };

    @Override
    protected int getDefaultPort() {
        return 22;
    }

    /**
     * getMergedColorScheme and the other merged getters read their values from the result of this
     * lookup for the given group.
     */
    @Override
    protected ConnectionProperties resolveGroupProperties(long groupId) {
        return SshGroupConfigPatcher.resolveSshProperties(groupId);
    }

    @Override
    public void patchConfig(ConnectionProperties other) {
        super.patchConfig(other);
        // Only another SSH config supplies a proxy and environment variables. Mosh and agent
        // forwarding are plain booleans, so they are never taken from the group.
        if (!(other instanceof SshProperties)) {
            return;
        }
        SshProperties ssh = (SshProperties) other;
        if (mProxy == null) {
            mProxy = ssh.getProxy();
        }
        // An empty string counts as unset, so "" here takes the group's environment variables.
        if (TextUtils.isEmpty(mEnvironmentVariables)) {
            mEnvironmentVariables = ssh.getEnvironmentVariables();
        }
    }

    /**
     * The config as a new row of the SSH configs table, linked to the already stored identity,
     * proxy and startup snippet.
     */
    public SshRemoteConfigDBModel toDBModel() {
        // Copies the settings as they are, nulls included, and sets no row id from mDbId.
        SshRemoteConfigDBModel model = new SshRemoteConfigDBModel();
        model.setCharset(getCharset());
        model.setColorScheme(getColorScheme());
        model.setFontSize(getFontSize());
        model.setIsCursorBlink(isCursorBlink());
        model.setIsPortForwarding(isIsPortForwarding());
        model.setPort(getPort());
        model.setKeepAlivePackages(getKeepAlivePackages());
        model.setStrictCheckHostKey(isStrictCheckHostKey());
        model.setTimeout(getTimeout());
        model.setUseSshKey(isUseSshKey());
        model.setUseMosh(isUseMosh());
        model.setUseAgentForwarding(isUseAgentForwarding());
        model.setEnvironmentVariables(getEnvironmentVariables());
        model.setMoshServerCommand(getMoshServerCommand());
        // Each link is set only for an object that is already stored, with an id above 0. A proxy
        // that is not saved yet has getId -1 and is left unlinked.
        if (mIdentity != null && mIdentity.getId() > 0) {
            model.setIdentityId(mIdentity.getId());
        }
        if (mProxy != null && mProxy.getId() > 0) {
            model.setProxyId(mProxy.getId());
        }
        if (mStartupSnippet != null && mStartupSnippet.getId() > 0) {
            model.setStartupSnippetId(mStartupSnippet.getId());
        }
        return model;
    }

    /**
     * Overrides the null returned by the remote base class, so callers holding a
     * ConnectionRemoteProperties get the proxy of an SSH config.
     */
    @Override
    public Proxy getProxy() {
        return mProxy;
    }

    public void setProxy(Proxy proxy) {
        mProxy = proxy;
    }

    public boolean isUseMosh() {
        return mUseMosh;
    }

    public void setUseMosh(boolean useMosh) {
        mUseMosh = useMosh;
    }

    public String getMoshServerCommand() {
        return mMoshServerCommand;
    }

    public void setMoshServerCommand(String moshServerCommand) {
        mMoshServerCommand = moshServerCommand;
    }

    /**
     * Environment variables as a JSON object of names to values.
     */
    public String getEnvironmentVariables() {
        return mEnvironmentVariables;
    }

    public void setEnvironmentVariables(String environmentVariables) {
        mEnvironmentVariables = environmentVariables;
    }

    public boolean isUseAgentForwarding() {
        return mUseAgentForwarding;
    }

    public void setUseAgentForwarding(boolean useAgentForwarding) {
        mUseAgentForwarding = useAgentForwarding;
    }

    public Boolean isCursorBlink() {
        return mIsCursorBlink;
    }

    public Boolean isIsPortForwarding() {
        return mIsPortForwarding;
    }

    public Integer getKeepAlivePackages() {
        return mKeepAlivePackages;
    }

    public Boolean isStrictCheckHostKey() {
        return mStrictCheckHostKey;
    }

    public Integer getTimeout() {
        return mTimeout;
    }

    public Boolean isUseSshKey() {
        return mUseSshKey;
    }
}

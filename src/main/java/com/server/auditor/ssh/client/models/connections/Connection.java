/*
 * Base of the connection models: holds an address, an alias, an optional explicit protocol and up
 * to three protocol configs (SSH, telnet, local), plus backspace and SFTP flags. Several getters
 * derive from these: getType picks the protocol, getCurrentProperties picks the config for it, and
 * charset, color scheme, font size and getUri read from that choice. Host and UsedHost parcel by
 * calling this class's writeToParcel and Parcel constructor first and then adding their own
 * fields, and cloneConnection relies on that round trip. equals and hashCode compare type, alias
 * and host, with equals also checking the URI.
 */
package com.server.auditor.ssh.client.models.connections;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.server.auditor.ssh.client.icons.HostIconResolver;
import com.server.auditor.ssh.client.models.properties.ConnectionProperties;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.utils.LocalHostUri;
import com.server.auditor.ssh.client.utils.SshUriUtils;

import java.net.URI;

/**
 * Something the app can connect to: an address with the configs of the protocols it is reached
 * by. Saved hosts ({@code Host}), history items ({@code UsedHost}) and running sessions
 * ({@code ActiveConnection}) are connections.
 */
public abstract class Connection implements Parcelable {

    /**
     * -1 while the connection has no stored row; subclasses set it to their own row id.
     */
    protected long mId = -1;
    /**
     * Set here only by parcelling and the copy constructor; Host reports its own id instead.
     */
    protected Long mHostId;
    protected String mHost;
    protected String mAlias;
    /**
     * Null means the protocol is derived from the configs in getType.
     */
    protected ConnectionType mType;
    protected SshProperties mSshProperties;
    protected TelnetProperties mTelnetProperties;
    protected LocalProperties mLocalProperties;
    protected Boolean mBackspaceType;
    protected String mCreatedAt;
    protected String mSftpCommand;
    protected boolean mSftpEdit;
    protected boolean mQuickSftpEdit;

    protected Connection() {
    }

    protected Connection(String host) {
        mHost = host;
    }

    protected Connection(Parcel in) {
        mId = in.readLong();
        mHostId = (Long) in.readValue(Long.class.getClassLoader());
        mHost = in.readString();
        mAlias = in.readString();
        int type = in.readInt();
        // -1 stands for a null type; other values are ordinals, so writer and reader need the same
        // ConnectionType order.
        mType = type < 0 ? null : ConnectionType.values()[type];
        // Each of the three configs may be null; readParcelable returns null for what
        // writeParcelable wrote as null.
        mSshProperties = in.readParcelable(SshProperties.class.getClassLoader());
        mTelnetProperties = in.readParcelable(TelnetProperties.class.getClassLoader());
        mLocalProperties = in.readParcelable(LocalProperties.class.getClassLoader());
        mBackspaceType = (Boolean) in.readValue(Boolean.class.getClassLoader());
        mCreatedAt = in.readString();
        mSftpCommand = in.readString();
        mSftpEdit = in.readByte() != 0;
        mQuickSftpEdit = in.readByte() != 0;
    }

    /**
     * Takes over the connection part of {@code other} (its configs are shared, not copied).
     */
    protected Connection(Connection other) {
        mId = other.mId;
        // Goes through the getters so subclass rules apply: copying a saved Host with id 12 gives
        // mHostId 12 even though that Host's own field is null.
        mHostId = other.getHostId();
        mHost = other.mHost;
        mAlias = other.mAlias;
        mType = other.mType;
        mSshProperties = other.mSshProperties;
        mTelnetProperties = other.mTelnetProperties;
        mLocalProperties = other.mLocalProperties;
        mBackspaceType = other.getBackspaceType();
        mCreatedAt = other.mCreatedAt;
        mSftpCommand = other.mSftpCommand;
        mSftpEdit = other.mSftpEdit;
        mQuickSftpEdit = other.mQuickSftpEdit;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeValue(mHostId);
        dest.writeString(mHost);
        dest.writeString(mAlias);
        dest.writeInt(mType == null ? -1 : mType.ordinal());
        dest.writeParcelable(mSshProperties, flags);
        dest.writeParcelable(mTelnetProperties, flags);
        dest.writeParcelable(mLocalProperties, flags);
        dest.writeValue(mBackspaceType);
        dest.writeString(mCreatedAt);
        dest.writeString(mSftpCommand);
        dest.writeByte((byte) (mSftpEdit ? 1 : 0));
        dest.writeByte((byte) (mQuickSftpEdit ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Deep copy of this connection, of the same class.
     */
    public Connection cloneConnection() {
        Parcel parcel = Parcel.obtain();
        try {
            // writeParcelable records the class name, so readParcelable rebuilds the runtime
            // subclass through its CREATOR, which each subclass must declare.
            parcel.writeParcelable(this, 0);
            // Rewinds to the start so the read sees what was just written.
            parcel.setDataPosition(0);
            return parcel.readParcelable(getClass().getClassLoader());
        } finally {
            // Recycled in finally so the pooled parcel is returned even when reading fails.
            parcel.recycle();
        }
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    /**
     * Local id of the saved host this connection belongs to, null when it has none.
     */
    public Long getHostId() {
        return mHostId;
    }

    public String getHost() {
        return mHost;
    }

    /**
     * The alias, "" when there is none.
     */
    public String getAlias() {
        return mAlias == null ? "" : mAlias;
    }

    public void setAlias(String alias) {
        mAlias = alias;
    }

    /**
     * The protocol set with {@link #setType}, else the one the configs give: local when there is
     * a local config, ssh/telnet when there is one of them, both_ssh_telnet when there are both.
     */
    public ConnectionType getType() {
        // Configs are checked in a fixed order: a local config wins over any remote one, then both
        // remote configs give both_ssh_telnet; e.g. SSH and telnet set with no type yields
        // both_ssh_telnet, and nothing set yields none.
        if (mType != null) {
            return mType;
        }
        if (mLocalProperties != null) {
            return ConnectionType.local;
        }
        if (mSshProperties != null && mTelnetProperties != null) {
            return ConnectionType.both_ssh_telnet;
        }
        if (mSshProperties != null) {
            return ConnectionType.ssh;
        }
        if (mTelnetProperties != null) {
            return ConnectionType.telnet;
        }
        return ConnectionType.none;
    }

    public void setType(ConnectionType type) {
        mType = type;
    }

    public ConnectionHostType getHostType() {
        // Every type but local, including none, counts as remote.
        return getType() == ConnectionType.local ? ConnectionHostType.local : ConnectionHostType.remote;
    }

    /**
     * Sets (or with null removes) the config of the given protocol.
     */
    public void setConfig(ConnectionType type, ConnectionProperties properties) {
        // Types other than ssh, telnet and local are ignored; a properties object of the wrong
        // class throws ClassCastException.
        switch (type) {
            case ssh:
                mSshProperties = (SshProperties) properties;
                break;
            case telnet:
                mTelnetProperties = (TelnetProperties) properties;
                break;
            case local:
                mLocalProperties = (LocalProperties) properties;
                break;
        }
    }

    public SshProperties getSshProperties() {
        return mSshProperties;
    }

    public TelnetProperties getTelnetProperties() {
        return mTelnetProperties;
    }

    public LocalProperties getLocalProperties() {
        return mLocalProperties;
    }

    /**
     * The SSH config, or an empty one (not attached) when there is none.
     */
    public SshProperties getSafeSshProperties() {
        // Changes to the returned empty config are lost; use getOrCreateSshPropertiesIfNotExist to
        // keep them.
        return mSshProperties != null ? mSshProperties : new SshProperties();
    }

    /**
     * The telnet config, or an empty one (not attached) when there is none.
     */
    public TelnetProperties getSafeTelnetProperties() {
        return mTelnetProperties != null ? mTelnetProperties : new TelnetProperties();
    }

    public SshProperties getOrCreateSshPropertiesIfNotExist() {
        // Attaches the new config, so without an explicit type or local config getType then
        // reports ssh, or both_ssh_telnet if telnet is set too.
        if (mSshProperties == null) {
            mSshProperties = new SshProperties();
        }
        return mSshProperties;
    }

    /**
     * Config of the protocol the connection uses.
     */
    protected ConnectionProperties getCurrentProperties() {
        switch (getType()) {
            case local:
                return mLocalProperties;
            case telnet:
                return mTelnetProperties;
            case ssh:
                return mSshProperties;
            default:
                // For both_ssh_telnet and none the SSH config is preferred, then telnet; null when
                // neither exists.
                return mSshProperties != null ? mSshProperties : mTelnetProperties;
        }
    }

    public String getCharset() {
        ConnectionProperties properties = getCurrentProperties();
        return properties != null ? properties.getCharset() : null;
    }

    public String getColorScheme() {
        ConnectionProperties properties = getCurrentProperties();
        return properties != null ? properties.getColorScheme() : null;
    }

    public void setColorScheme(String colorScheme) {
        ConnectionProperties properties = getCurrentProperties();
        // With no config for the current protocol the new scheme is dropped.
        if (properties != null) {
            properties.setColorScheme(colorScheme);
        }
    }

    public Integer getFontSize() {
        ConnectionProperties properties = getCurrentProperties();
        return properties != null ? properties.getFontSize() : null;
    }

    /**
     * Address of the connection: ssh://user@host:port, telnet://user@host:port or the local URI;
     * null when the host is not a valid address.
     */
    public URI getUri() {
        switch (getType()) {
            case local:
                return LocalHostUri.getLocalUri();
            case telnet:
                // Telnet falls back to the default port when none is set, through
                // getPortOrDefaultValue.
                TelnetProperties telnet = getSafeTelnetProperties();
                return SshUriUtils.telnetUri(mHost, telnet.getUser(), telnet.getPortOrDefaultValue());
            default:
                // ssh, both_ssh_telnet and none all build an SSH URI from the SSH config, an empty
                // one if it is absent.
                SshProperties ssh = getSafeSshProperties();
                return SshUriUtils.sshUri(ssh.getUser(), mHost, ssh.getPort());
        }
    }

    public HostIconResolver.OsModelType getOsModelType() {
        return HostIconResolver.OsModelType.none;
    }

    /**
     * Backspace mode of the terminal: true sends ^H (legacy) instead of DEL; null for default.
     */
    public Boolean getBackspaceType() {
        return mBackspaceType;
    }

    public String getCreatedAt() {
        return mCreatedAt;
    }

    public String getSftpCommand() {
        return mSftpCommand;
    }

    public void setSftpCommand(String sftpCommand) {
        mSftpCommand = sftpCommand;
    }

    public boolean isSftpEdit() {
        return mSftpEdit;
    }

    public void setSftpEdit(boolean sftpEdit) {
        mSftpEdit = sftpEdit;
    }

    public boolean isQuickSftpEdit() {
        return mQuickSftpEdit;
    }

    public void setQuickSftpEdit(boolean quickSftpEdit) {
        mQuickSftpEdit = quickSftpEdit;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof lets different subclasses compare equal, e.g. a Host and a UsedHost with the
        // same type, alias, host and URI.
        if (!(o instanceof Connection)) return false;
        Connection that = (Connection) o;
        URI uri = getUri();
        URI thatUri = that.getUri();
        // getAlias maps null to "", so a missing alias equals an empty one.
        return getType() == that.getType()
                && TextUtils.equals(getAlias(), that.getAlias())
                && TextUtils.equals(mHost, that.mHost)
                && (uri != null ? uri.equals(thatUri) : thatUri == null);
    }

    @Override
    public int hashCode() {
        // Built from the fields equals compares, minus the URI, so equal connections always hash
        // alike; the alias is read through getAlias for the same null rule.
        int result = getType().hashCode();
        result = 31 * result + getAlias().hashCode();
        result = 31 * result + (mHost != null ? mHost.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Shows the derived type but the raw alias field, so a missing alias prints as null.
        return getClass().getSimpleName() + "{id=" + mId + ", hostId=" + mHostId
                + ", type=" + getType() + ", alias=" + mAlias + ", host=" + mHost + "}";
    }
}

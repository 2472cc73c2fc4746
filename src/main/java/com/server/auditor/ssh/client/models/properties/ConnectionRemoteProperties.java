/*
 * Adds the port and login identity that SSH and telnet configs share to the common terminal
 * settings, and carries them through parcels after the base fields. When a host config is merged
 * with a group config, patchConfig first fills the common settings through the base class, then
 * fills in the port and identity fields still missing here. Subclasses supply the default port and
 * may override getProxy, while getLocalPath stays null for every remote config.
 */
package com.server.auditor.ssh.client.models.properties;

import android.os.Parcel;
import android.text.TextUtils;

import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.models.proxy.Proxy;

/**
 * Settings of a config that connects to a remote machine: port and identity.
 */
public abstract class ConnectionRemoteProperties extends ConnectionProperties {

    /**
     * Null or a value of 0 or less means unset: getPortOrDefaultValue then falls back to
     * getDefaultPort, and patchConfig takes the group's port.
     */
    protected Integer mPort;
    protected Identity mIdentity;

    protected ConnectionRemoteProperties() {
    }

    protected ConnectionRemoteProperties(Long dbId, String colorScheme, Integer fontSize, String charset,
                                         SnippetItem startupSnippet, Integer port, Identity identity) {
        super(dbId, colorScheme, fontSize, charset, startupSnippet);
        mPort = port;
        mIdentity = identity;
    }

    /**
     * Reads in the same order that writeToParcel writes: first the base fields, then the port and
     * identity. A subclass must read its own fields after this call.
     */
    protected ConnectionRemoteProperties(Parcel in) {
        super(in);
        mPort = (Integer) in.readValue(Integer.class.getClassLoader());
        mIdentity = in.readParcelable(Identity.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeValue(mPort);
        dest.writeParcelable(mIdentity, flags);
    }

    /**
     * Port used when none is set: 22 for SSH, 23 for telnet.
     */
    protected abstract int getDefaultPort();

    @Override
    public void patchConfig(ConnectionProperties other) {
        super.patchConfig(other);
        // The port and identity are inherited only from another remote config, so a local config
        // passed here changes nothing beyond the common settings.
        if (!(other instanceof ConnectionRemoteProperties)) {
            return;
        }
        ConnectionRemoteProperties remote = (ConnectionRemoteProperties) other;
        if (mPort == null || mPort <= 0) {
            mPort = remote.getPort();
        }
        Identity groupIdentity = remote.getIdentity();
        // With no identity of its own, the config shares the group's Identity object itself. A
        // visible identity is kept whole. A hidden one takes only the username, password and SSH
        // key it lacks: for example, a hidden identity with user "root" and an empty password
        // keeps "root" and gets the group's password.
        if (mIdentity == null) {
            mIdentity = groupIdentity;
        } else if (!mIdentity.isVisible() && groupIdentity != null) {
            if (TextUtils.isEmpty(mIdentity.getUsername())) {
                mIdentity.setUsername(groupIdentity.getUsername());
            }
            if (TextUtils.isEmpty(mIdentity.getPassword())) {
                mIdentity.setPassword(groupIdentity.getPassword());
            }
            if (mIdentity.getSshKey() == null) {
                mIdentity.setSshKey(groupIdentity.getSshKey());
            }
        }
    }

    public Integer getPort() {
        return mPort;
    }

    public void setPort(Integer port) {
        mPort = port;
    }

    /**
     * For an SSH config a port of 0 or null gives 22, while 2222 stays 2222.
     */
    public Integer getPortOrDefaultValue() {
        return mPort == null || mPort <= 0 ? getDefaultPort() : mPort;
    }

    public Identity getIdentity() {
        return mIdentity;
    }

    public void setIdentity(Identity identity) {
        mIdentity = identity;
    }

    /**
     * Returns null when there is no identity; getPassword and getSshKey behave the same way.
     */
    public String getUser() {
        return mIdentity != null ? mIdentity.getUsername() : null;
    }

    public String getPassword() {
        return mIdentity != null ? mIdentity.getPassword() : null;
    }

    public SshKeyDBModel getSshKey() {
        return mIdentity != null ? mIdentity.getSshKey() : null;
    }

    /**
     * Proxy the connection goes through; only SSH configs have one.
     */
    public Proxy getProxy() {
        return null;
    }

    /**
     * Shell path of a local config; a remote config has none.
     */
    public String getLocalPath() {
        return null;
    }
}

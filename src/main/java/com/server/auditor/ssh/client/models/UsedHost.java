/*
 * Rebuilds a history row into exactly one config matching its stored connection type: local,
 * telnet, or SSH for every other or unreadable type. The row's user name, password and private key
 * become an Identity, with password, passphrase and key encrypted through a shared LocalCryptor,
 * and a stored startup command becomes an untitled snippet. Parcelling adds only the server id
 * after the Connection fields.
 */
package com.server.auditor.ssh.client.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.server.auditor.ssh.client.crypto.LocalCryptor;
import com.server.auditor.ssh.client.crypto.api.Cryptor;
import com.server.auditor.ssh.client.database.models.LastConnectionDbModel;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.models.proxy.Proxy;
import com.server.auditor.ssh.client.models.proxy.ProxyType;

/**
 * A history item (a row of the last connections table) as a connection that can be started again.
 * Its id is the id of the history row.
 */
public class UsedHost extends Connection {

    /**
     * One cryptor shared by all instances, used only while building identities from rows.
     */
    private static final Cryptor sCryptor = new LocalCryptor();

    private long mRemoteId;

    public UsedHost(LastConnectionDbModel model) {
        super(model.getHost());
        mId = model.getId();
        mRemoteId = model.getIdOnServer();
        mAlias = model.getTitle();
        mCreatedAt = model.getCreatedAt();
        try {
            // valueOf throws on a null or unknown name; either case leaves the type null, which
            // falls into the SSH branch below.
            mType = ConnectionType.valueOf(model.getConnectionType());
        } catch (RuntimeException e) {
            mType = null;
        }

        // a row saved without a font size reads back as 0: no font size of its own
        Integer fontSize = model.getFontSize() != null && model.getFontSize() == 0 ? null : model.getFontSize();
        if (mType == ConnectionType.local) {
            mLocalProperties = new LocalProperties(-1, model.getColorScheme(), fontSize,
                    model.getCharset(), startupSnippet(model), model.getLocalShellPath(),
                    model.getLocalShellArgc());
        } else if (mType == ConnectionType.telnet) {
            mTelnetProperties = new TelnetProperties(-1, model.getColorScheme(), fontSize,
                    model.getCharset(), model.getPort(), identity(model));
        } else {
            // A proxy is made only when the row names a proxy type; "socks" gives SOCKS and any
            // other non-empty value gives HTTP.
            Proxy proxy = null;
            if (!TextUtils.isEmpty(model.getProxyType())) {
                Identity proxyIdentity = null;
                // A proxy identity needs a user name or a password; otherwise the proxy has no
                // credentials.
                if (!TextUtils.isEmpty(model.getProxyUsername()) || !TextUtils.isEmpty(model.getProxyPassword())) {
                    proxyIdentity = new Identity(model.getProxyUsername(), model.getProxyPassword(), null, false);
                }
                ProxyType proxyType = "socks".equals(model.getProxyType()) ? ProxyType.socks : ProxyType.http;
                proxy = new Proxy(proxyType, model.getProxyHost(), model.getProxyPort(), proxyIdentity);
            }
            mSshProperties = new SshProperties(model.getPort(), model.getColorScheme(),
                    fontSize, model.getCharset(), identity(model), -1,
                    startupSnippet(model), proxy, model.isUseMosh(), model.getMoshServerCommand(),
                    model.getEnvironmentVariables(), false);
        }
    }

    protected UsedHost(Parcel in) {
        super(in);
        // Read after the Connection fields, matching the order writeToParcel uses.
        mRemoteId = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(mRemoteId);
    }

    public static final Parcelable.Creator<UsedHost> CREATOR = new Parcelable.Creator<UsedHost>() {
        @Override
        public UsedHost createFromParcel(Parcel in) {
            return new UsedHost(in);
        }

        @Override
        public UsedHost[] newArray(int size) {
            return new UsedHost[size];
        }
    };

    private static SnippetItem startupSnippet(LastConnectionDbModel model) {
        return TextUtils.isEmpty(model.getStartupCommand()) ? null
                : new SnippetItem(model.getStartupCommand(), -1);
    }

    // The history table keeps credentials as LastConnectionDbModel wrote them; turn them back.
    private static Identity identity(LastConnectionDbModel model) {
        SshKeyDBModel sshKey = null;
        if (!TextUtils.isEmpty(model.getPrivateKey())) {
            // A null passphrase is turned into "" before encryption, and the key model holds the
            // encrypted passphrase and private key.
            sshKey = new SshKeyDBModel(null, sCryptor.encrypt(emptyIfNull(model.getPassphrase())),
                    sCryptor.encrypt(model.getPrivateKey()), "");
        }
        // An empty password is kept as null so the check below treats it as absent.
        String password = TextUtils.isEmpty(model.getPassword()) ? null : sCryptor.encrypt(model.getPassword());
        if (TextUtils.isEmpty(model.getUserName()) && password == null && sshKey == null) {
            // With no user, password or key the config gets no identity at all.
            return null;
        }
        return new Identity(model.getUserName(), password, sshKey, false);
    }

    private static String emptyIfNull(String value) {
        return value == null ? "" : value;
    }

    /**
     * Server id of the history row.
     */
    public long getRemoteId() {
        return mRemoteId;
    }

    /**
     * Whether the item was made from a saved host (then {@link #getHostId()} is its id).
     */
    public boolean isHostHistory() {
        return mHostId != null;
    }
}

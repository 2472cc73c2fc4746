/*
 * Describes one proxy that an SSH config connects through: its type, host, port and optional
 * identity. A proxy is built directly, from a stored proxy row (in which case its identity is
 * looked up by local id), or from a parcel. toJTEModel turns it into the terminal library's
 * HostKeyStore, adding the identity's login. getId reports -1 until a database id is set.
 */
package com.server.auditor.ssh.client.models.proxy;

import android.os.Parcel;
import android.os.Parcelable;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.ProxyDBModel;
import com.server.auditor.ssh.client.models.Identity;
import com.valmenex.terminal.transport.ssh.HostKeyStore;

/**
 * App model of the proxy an SSH config connects through.
 */
public class Proxy implements Parcelable {

    private Long mId = null;
    private ProxyType mType;
    private String mHost;
    private int mPort;
    private Identity mIdentity;

    public Proxy(ProxyType type, String host, int port, Identity identity) {
        mType = type;
        mHost = host;
        mPort = port;
        mIdentity = identity;
    }

    public Proxy(ProxyDBModel proxyDBModel) {
        // A stored row with no port gives 0, which toString then leaves out.
        this(parseType(proxyDBModel.getType()), proxyDBModel.getHost(),
                proxyDBModel.getPort() != null ? proxyDBModel.getPort() : 0, null);
        mId = proxyDBModel.getIdInDatabase();
        Long identityId = proxyDBModel.getIdentityId();
        if (identityId != null) {
            // The identity is read from the identity table by its local id; if no row matches, the
            // proxy keeps a null identity.
            IdentityDBModel identityDBModel = AdapterRegistry.getInstance().getIdentityDbAdapter()
                    .getItemByLocalId(identityId);
            if (identityDBModel != null) {
                mIdentity = identityDBModel.convertToIdentity();
            }
        }
    }

    public Proxy(Parcel in) {
        mId = (Long) in.readValue(Long.class.getClassLoader());
        int type = in.readInt();
        // The type travels as its ordinal, with -1 for null, so ProxyType.values() must list its
        // constants in the same order on the writing and the reading side.
        mType = type < 0 ? null : ProxyType.values()[type];
        mHost = in.readString();
        mPort = in.readInt();
        mIdentity = in.readParcelable(Identity.class.getClassLoader());
    }

    private static ProxyType parseType(String type) {
        // Any stored type that starts with "socks" in any letter case, for example "SOCKS5", is
        // socks; everything else, null included, is http.
        return type != null && type.toLowerCase().startsWith("socks") ? ProxyType.socks : ProxyType.http;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(mId);
        dest.writeInt(mType == null ? -1 : mType.ordinal());
        dest.writeString(mHost);
        dest.writeInt(mPort);
        dest.writeParcelable(mIdentity, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Proxy> CREATOR = new Creator<Proxy>() {
        @Override
        public Proxy createFromParcel(Parcel in) {
            return new Proxy(in);
        }

        @Override
        public Proxy[] newArray(int size) {
            return new Proxy[size];
        }
    };

    /**
     * Local database id, or -1 for a proxy that is not stored yet.
     */
    public long getId() {
        return mId == null ? -1 : mId;
    }

    public void setId(Long id) {
        mId = id;
    }

    public ProxyType getType() {
        return mType;
    }

    public String getHost() {
        return mHost;
    }

    public int getPort() {
        return mPort;
    }

    public Identity getIdentity() {
        return mIdentity;
    }

    public void setIdentity(Identity identity) {
        mIdentity = identity;
    }

    /**
     * The proxy settings in the form the terminal library's SSH sessions take.
     */
    public HostKeyStore toJTEModel() {
        String username = mIdentity != null ? mIdentity.getUsername() : null;
        String password = mIdentity != null ? mIdentity.getPassword() : null;
        // The type is passed as its constant name, and a missing identity gives a null username
        // and password.
        return new HostKeyStore(mType != null ? mType.name() : null, mHost, mPort, username, password);
    }

    @Override
    public String toString() {
        // Port 8080 gives "host:8080", while port 0 gives the host alone, or "null" when the host
        // is null.
        return mPort > 0 ? mHost + ":" + mPort : String.valueOf(mHost);
    }
}

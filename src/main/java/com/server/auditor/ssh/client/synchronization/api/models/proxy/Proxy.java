/*
 * Holds the proxy fields that the sync models share: a type, a hostname and a port. Gson maps them
 * to the JSON keys type, hostname and port. Instances are built from explicit values, from a
 * ProxyDBModel or from a Parcel. Subclasses place their own fields after these three in both JSON
 * and parcels.
 */
package com.server.auditor.ssh.client.synchronization.api.models.proxy;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.annotations.FieldMarker;
import com.server.auditor.ssh.client.database.models.ProxyDBModel;

public abstract class Proxy implements Parcelable {

    @Expose
    @SerializedName("type")
    public String mType;
    @Expose
    @SerializedName("hostname")
    @FieldMarker
    public String mHostname;
    @Expose
    @SerializedName("port")
    public Integer mPort;

    /**
     * The creator builds instances of the Proxy class in the models.proxy package, because this
     * abstract class cannot be instantiated.
     */
    public static final Parcelable.Creator<com.server.auditor.ssh.client.models.proxy.Proxy> CREATOR
            = new Parcelable.Creator<com.server.auditor.ssh.client.models.proxy.Proxy>() {

        public com.server.auditor.ssh.client.models.proxy.Proxy createFromParcel(Parcel in) {
            return new com.server.auditor.ssh.client.models.proxy.Proxy(in);
        }

        public com.server.auditor.ssh.client.models.proxy.Proxy[] newArray(int size) {
            return new com.server.auditor.ssh.client.models.proxy.Proxy[size];
        }
    };

    /**
     * The type is lowercased, so "SOCKS" is stored as "socks"; a null type throws
     * NullPointerException here.
     */
    public Proxy(String type, String host, int port) {
        this.mType = type.toLowerCase();
        this.mHostname = host;
        this.mPort = port;
    }

    /**
     * Copies the database values as they are, without lowercasing the type.
     */
    public Proxy(ProxyDBModel proxyDBModel) {
        this.mType = proxyDBModel.getType();
        this.mHostname = proxyDBModel.getHost();
        this.mPort = proxyDBModel.getPort();
    }

    /**
     * Reads type, hostname and port in the order writeToParcel writes them; subclasses read their
     * own fields only after calling this.
     */
    public Proxy(Parcel in) {
        this.mType = in.readString();
        this.mHostname = in.readString();
        this.mPort = in.readInt();
    }

    public String getHostname() {
        return mHostname;
    }

    /**
     * Unboxes mPort, so a null port throws NullPointerException here.
     */
    public int getPort() {
        return mPort;
    }

    public String getType() {
        return mType;
    }

    public void setHostname(String hostname) {
        this.mHostname = hostname;
    }

    public void setPort(int port) {
        this.mPort = port;
    }

    public void setType(String type) {
        this.mType = type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mType);
        dest.writeString(mHostname);
        dest.writeInt(mPort);
    }
}

/*
 * Carries the fields of a rule: a type string, nullable local and remote ports, a host and a bound
 * address, exposed through plain getters and setters. Values come from a RuleDBModel, from
 * explicit arguments, from JSON through the Gson key names on each field, or from a Parcel. The
 * class is abstract and declares no CREATOR, so a subclass must supply one and call the protected
 * Parcel constructor, which reads the fields in the same order that writeToParcel writes them.
 */
package com.server.auditor.ssh.client.synchronization.api.models.pfrule;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.annotations.FieldMarker;
import com.server.auditor.ssh.client.database.models.RuleDBModel;

public abstract class RuleWithoutForeign implements Parcelable {

    /**
     * Three rule-kind strings; nothing in this class assigns them, so mType holds whatever a
     * caller, the database model or the JSON supplies.
     */
    public static final String DYNAMIC = "Dynamic Rule";
    public static final String LOCAL = "Local Rule";
    public static final String REMOTE = "Remote Rule";

    @Expose
    @SerializedName(value = "pf_type")
    public String mType;
    @Expose
    @SerializedName(value = "local_port")
    private Integer mLocalPort;
    @Expose
    @SerializedName(value = "hostname")
    @FieldMarker
    public String mHost;
    @Expose
    @SerializedName(value = "remote_port")
    private Integer mRemotePort;
    @Expose
    @SerializedName(value = "bound_address")
    private String mBoundAddress;

    public RuleWithoutForeign() {
    }

    protected RuleWithoutForeign(Parcel source) {
        mType = source.readString();
        // Ports are read with readValue so that a null Integer survives the round trip; the read
        // order must match writeToParcel: type, local port, host, remote port, bound address.
        mLocalPort = (Integer) source.readValue(Integer.class.getClassLoader());
        mHost = source.readString();
        mRemotePort = (Integer) source.readValue(Integer.class.getClassLoader());
        mBoundAddress = source.readString();
    }

    public RuleWithoutForeign(RuleDBModel rule) {
        this.mType = rule.getType();
        this.mBoundAddress = rule.getBoundAddress();
        this.mLocalPort = rule.getLocalPort();
        this.mRemotePort = rule.getRemotePort();
        this.mHost = rule.getHost();
    }

    public RuleWithoutForeign(String type, String boundAdddress, Integer localPort, Integer remotePort, String host) {
        this.mType = type;
        this.mBoundAddress = boundAdddress;
        this.mLocalPort = localPort;
        this.mRemotePort = remotePort;
        this.mHost = host;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getBoundAddress() {
        return mBoundAddress;
    }

    public String getHost() {
        return mHost;
    }

    public Integer getLocalPort() {
        return mLocalPort;
    }

    public Integer getRemotePort() {
        return mRemotePort;
    }

    public String getType() {
        return mType;
    }

    public void setBoundAddress(String boundAddress) {
        this.mBoundAddress = boundAddress;
    }

    public void setHost(String host) {
        this.mHost = host;
    }

    public void setLocalPort(Integer localPort) {
        this.mLocalPort = localPort;
    }

    public void setRemotePort(Integer remotePort) {
        this.mRemotePort = remotePort;
    }

    public void setType(String type) {
        this.mType = type;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mType);
        // writeValue stores a type tag before the value, which lets a null port be written and
        // read back as null.
        dest.writeValue(mLocalPort);
        dest.writeString(mHost);
        dest.writeValue(mRemotePort);
        dest.writeString(mBoundAddress);
    }

}

/*
 * Port-forwarding rule payload that adds the host's server id, sent under server, to the rule
 * fields that carry no foreign key. Constructor chaining funnels every variant into the one that
 * takes Integer ports and a long host id. The String-port form parses the numbers first, and the
 * database form builds from a rule row plus its host row. The host id is parcelled after the
 * inherited rule data.
 */
package com.server.auditor.ssh.client.synchronization.api.models.pfrule;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.RuleDBModel;

public class RuleWithForeign extends RuleWithoutForeign {

    @Expose
    @SerializedName(value = "server")
    private long mHostId;

    public RuleWithForeign() {
    }

    public RuleWithForeign(String type, String boundAddress, Integer localPort, Integer remotePort, String host) {
        // Without a host id, the field defaults to 0.
        this(type, boundAddress, localPort, remotePort, host, 0);
    }

    public RuleWithForeign(String type, String boundAddress, Integer localPort, Integer remotePort, String host, long hostId){
        super(type, boundAddress, localPort, remotePort, host);
        mHostId = hostId;
    }

    public RuleWithForeign(String type, String boundAddress, String localPort, String remotePort, String host, long hostId) {
        // Integer.valueOf throws NumberFormatException for null or non-numeric text such as "80a".
        this(type, boundAddress, Integer.valueOf(localPort), Integer.valueOf(remotePort), host, hostId);
    }


    protected RuleWithForeign(Parcel in) {
        super(in);
        mHostId = in.readLong();
    }

    public RuleWithForeign(RuleDBModel ruleDBModel, HostDBModel serverData){
        // Starts with empty strings and the row's ports, then overwrites type, host and bound
        // address only where the row has a value. A null in the row therefore leaves an empty
        // string.
        this("", "",
                ruleDBModel.getLocalPort(), ruleDBModel.getRemotePort(), "", serverData.getIdOnServer());
        // The rule must belong to the given host: its host id has to equal the host row's local
        // database id, or construction stops with IllegalArgumentException.
        if (ruleDBModel.getHostId() != serverData.getIdInDatabase()) {
            throw new IllegalArgumentException("uri id in rule not the same as connection id");
        }
        if (ruleDBModel.getType() != null) {
            super.setType(ruleDBModel.getType());
        }
        if (ruleDBModel.getHost() != null) {
            super.setHost(ruleDBModel.getHost());
        }
        if (ruleDBModel.getBoundAddress() != null){
            super.setBoundAddress(ruleDBModel.getBoundAddress());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(mHostId);
    }

    public static final Parcelable.Creator<RuleWithForeign> CREATOR = new Parcelable.Creator<RuleWithForeign>() {
        @Override
        public RuleWithForeign createFromParcel(Parcel in) {
            return new RuleWithForeign(in);
        }

        @Override
        public RuleWithForeign[] newArray(int size) {
            return new RuleWithForeign[size];
        }
    };

    public long getHostId() {
        return mHostId;
    }
}

/*
 * Describes one port-forwarding rule of a host (type, bind address, local port, destination host
 * and remote port) in three forms: a synchronized database row, a Parcel, and the IPFRule view
 * used by the forwarding code. Ports are plain ints, so the constructor turns absent ports into 0.
 * getRuleDBModelWithExternalReferences swaps the host reference for the host's server id when one
 * exists. writeToParcel must write fields in the order in which the Parcel constructor and
 * SyncableModel(Parcel) read them.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.valmenex.terminal.transport.ssh.portforwarding.IPFRule;

public class RuleDBModel extends SyncableModel implements IPFRule {

    /**
     * Rebuilds rules through the protected Parcel constructor.
     */
    public static final Creator<RuleDBModel> CREATOR = new Creator<RuleDBModel>() {
        @Override
        public RuleDBModel createFromParcel(Parcel in) {
            return new RuleDBModel(in);
        }

        @Override
        public RuleDBModel[] newArray(int size) {
            return new RuleDBModel[size];
        }
    };

    private Long mHostId;
    private String mType;
    private String mBoundAddress;
    private int mLocalPort;
    private String mHost;
    private int mRemotePort;

    /**
     * Sets the sync fields directly instead of through the SyncableModel constructor, so the
     * update time stays null; null ports become 0.
     */
    public RuleDBModel(long hostId, String type, String boundAddress, Integer localPort, String host,
                       Integer remotePort, long localId, long idOnServer, int status) {
        mHostId = hostId;
        mType = type;
        mBoundAddress = boundAddress;
        mLocalPort = localPort != null ? localPort : 0;
        mHost = host;
        mRemotePort = remotePort != null ? remotePort : 0;
        mId = localId;
        mIdOnServer = idOnServer;
        mStatus = status;
    }

    public RuleDBModel(Cursor cursor) {
        super(cursor);
        mHostId = HostDBModel.getLongOrNull(cursor, "host_id");
        mType = cursor.getString(cursor.getColumnIndex("type"));
        mBoundAddress = cursor.getString(cursor.getColumnIndex("bound_address"));
        mLocalPort = cursor.getInt(cursor.getColumnIndex("local_port"));
        mHost = cursor.getString(cursor.getColumnIndex("host"));
        mRemotePort = cursor.getInt(cursor.getColumnIndex("remote_port"));
    }

    protected RuleDBModel(Parcel in) {
        super(in);
        // readValue pairs with the writeValue in writeToParcel, which lets the host id travel as
        // null.
        mHostId = (Long) in.readValue(Long.class.getClassLoader());
        mType = in.readString();
        mBoundAddress = in.readString();
        mLocalPort = in.readInt();
        mHost = in.readString();
        mRemotePort = in.readInt();
    }

    /**
     * Model whose host reference points at the server id of the host, where the server knows it.
     */
    public static RuleDBModel getRuleDBModelWithExternalReferences(Cursor cursor) {
        RuleDBModel model = new RuleDBModel(cursor);
        // Example: a rule of local host 4 that the server knows as 90 gets host id 90; a missing
        // host or server id -1 keeps 4.
        if (model.mHostId != null) {
            HostDBModel host = AdapterRegistry.getInstance().getHostsDbAdapter().getItemByLocalId(model.mHostId);
            if (host != null && host.getIdOnServer() != -1) {
                model.mHostId = host.getIdOnServer();
            }
        }
        return model;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        values.put("host_id", mHostId);
        values.put("type", mType);
        values.put("bound_address", mBoundAddress);
        values.put("local_port", mLocalPort);
        values.put("host", mHost);
        values.put("remote_port", mRemotePort);
        return values;
    }

    @Override
    public int getId() {
        // The local id is narrowed to int as the IPFRule method returns int.
        return (int) mId;
    }

    public Long getHostId() {
        return mHostId;
    }

    /**
     * Takes a primitive, so it cannot clear the reference; only the Cursor and Parcel paths can
     * leave it null.
     */
    public void setHostId(long hostId) {
        mHostId = hostId;
    }

    @Override
    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    @Override
    public String getBoundAddress() {
        return mBoundAddress;
    }

    public void setBoundAddress(String boundAddress) {
        mBoundAddress = boundAddress;
    }

    @Override
    public int getLocalPort() {
        return mLocalPort;
    }

    @Override
    public void setLocalPort(int localPort) {
        mLocalPort = localPort;
    }

    @Override
    public String getHost() {
        return mHost;
    }

    public void setHost(String host) {
        mHost = host;
    }

    @Override
    public int getRemotePort() {
        return mRemotePort;
    }

    public void setRemotePort(int remotePort) {
        mRemotePort = remotePort;
    }

    /**
     * Rules are started by the user only.
     */
    @Override
    public boolean isAutoForwarding() {
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The first four writes are the SyncableModel fields in the order its Parcel constructor
        // reads them, and the rest follow the read order of this class's Parcel constructor.
        // Changing the order on only one side misreads every later field.
        dest.writeLong(mId);
        dest.writeLong(mIdOnServer);
        dest.writeString(mUpdateAtTime);
        dest.writeInt(mStatus);
        dest.writeValue(mHostId);
        dest.writeString(mType);
        dest.writeString(mBoundAddress);
        dest.writeInt(mLocalPort);
        dest.writeString(mHost);
        dest.writeInt(mRemotePort);
    }
}

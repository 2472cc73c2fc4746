/*
 * Wraps a proxy for bulk sync requests and adds the linked identity and the update time under the
 * JSON keys identity and updated_at. The identity is sent as its numeric server id when that id is
 * found locally. Otherwise it is sent as a string reference into the same bulk's identity set. It
 * is dropped when identity sync is off, and the parcel carries a flag telling which form was
 * written.
 */
package com.server.auditor.ssh.client.synchronization.api.models.proxy;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;

public class ProxyBulk extends Proxy implements Parcelable {

    // true when mIdentityId holds a local reference string instead of a server id
    private transient boolean mLocalIdentityId = false;

    /**
     * Declared as Object because it holds a Long, a String reference or null.
     */
    @Expose
    @SerializedName("identity")
    private Object mIdentityId;
    @Expose
    @SerializedName("updated_at")
    public String mUpdatedAt;

    public static final Parcelable.Creator<ProxyBulk> CREATOR
            = new Parcelable.Creator<ProxyBulk>() {

        public ProxyBulk createFromParcel(Parcel in) {
            return new ProxyBulk(in);
        }

        public ProxyBulk[] newArray(int size) {
            return new ProxyBulk[size];
        }
    };

    /**
     * Example: identityId 7 with no identity stored under remote id 7 becomes "identity_set/7" and
     * sets the flag; a known id stays the Long 7.
     */
    public ProxyBulk(String type, String host, int port, Long identityId, String updatedAt) {
        super(type, host, port);
        mIdentityId = identityId;
        mUpdatedAt = updatedAt;
        // identity not known by its remote id: refer to it inside the same bulk set
        if (identityId != null && AdapterRegistry.getInstance().getIdentityDbAdapter()
                .getItemByRemoteId(identityId) == null) {
            mIdentityId = String.format("%s/%s", "identity_set", identityId);
            mLocalIdentityId = true;
        }
        // Runs last, so when identity sync is off the identity is null whatever the lookup above
        // decided.
        if (!SyncServiceHelper.isIdentitySynced())
            mIdentityId = null;
    }

    protected ProxyBulk(Parcel in) {
        super(in);
        // The flag is read first because it selects the class loader passed to readValue for the
        // identity.
        boolean[] array = new boolean[1];
        in.readBooleanArray(array);
        mLocalIdentityId = array[0];
        if (mLocalIdentityId)
            mIdentityId = in.readValue(String.class.getClassLoader());
        else
            mIdentityId = in.readValue(Long.class.getClassLoader());
        mUpdatedAt = in.readString();
    }

    public void setIdentityId(Object identityId) {
        this.mIdentityId = identityId;
    }

    public void setUpdatedAt(String updatedAt) {
        mUpdatedAt = updatedAt;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeBooleanArray(new boolean[]{mLocalIdentityId});
        dest.writeValue(mIdentityId);
        dest.writeString(mUpdatedAt);
    }
}

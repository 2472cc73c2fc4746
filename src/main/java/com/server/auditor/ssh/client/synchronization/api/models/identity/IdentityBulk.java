/*
 * Carries an identity's credentials, SSH key reference, edit time and visibility for bulk sync,
 * serialized to JSON through Gson's exposed fields and passed between Android components as a
 * Parcel. The key reference is stored as a numeric remote id, or as a path-style string when the
 * key adapter finds no key for that id. A transient flag records which form is stored, and
 * subclasses append their own id after these parcel fields.
 */
package com.server.auditor.ssh.client.synchronization.api.models.identity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;

public class IdentityBulk extends IdentityWithoutForeign implements Parcelable {
    @Expose
    @SerializedName("ssh_key")
    private Object mSshKeyId;
    @Expose
    @SerializedName("updated_at")
    public String mUpdatedAt;
    @Expose
    @SerializedName("is_visible")
    public boolean mIsVisible;
    /**
     * Transient, so Gson skips it; in a parcel it tells the reader which class loader to use for
     * the key value.
     */
    private transient boolean mLocalSshKey;

    public IdentityBulk(Parcel in) {
        super(in);

        // The flag is read before the key value because writeToParcel writes it first, so both
        // methods must keep this order.
        boolean[] boolArray = new boolean[1];
        in.readBooleanArray(boolArray);
        mLocalSshKey = boolArray[0];

        if (mLocalSshKey) {
            mSshKeyId = in.readValue(String.class.getClassLoader());
        } else {
            mSshKeyId = in.readValue(Long.class.getClassLoader());
        }
    }
    public IdentityBulk(String username, String label, String password, Long sshKeyId, String updatedAt, boolean isVisible) {
        super(username, label, password);
        mSshKeyId = sshKeyId;
        mLocalSshKey = false;
        mIsVisible = isVisible;
        mUpdatedAt = updatedAt;
        // A key not yet known on the server is referenced by its set path instead of its remote id
        if (sshKeyId != null && (SshKeyDBModel) AdapterRegistry.getInstance().getSshKeyDbAdapter().getItemByRemoteId(sshKeyId) == null) {
            // With key id 42 and no key found for it, the value becomes sshkeycrypt_set/42.
            mSshKeyId = String.format("%s/%s", "sshkeycrypt_set", mSshKeyId);
            mLocalSshKey = true;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        boolean[] dataArray = new boolean[1];
        dataArray[0] = mLocalSshKey;
        dest.writeBooleanArray(dataArray);

        dest.writeValue(mSshKeyId);
    }

    public static final Parcelable.Creator<IdentityBulk> CREATOR = new Parcelable.Creator<IdentityBulk>() {
        @Override
        public IdentityBulk createFromParcel(Parcel in) {
            return new IdentityBulk(in);
        }

        @Override
        public IdentityBulk[] newArray(int size) {
            return new IdentityBulk[size];
        }
    };
}

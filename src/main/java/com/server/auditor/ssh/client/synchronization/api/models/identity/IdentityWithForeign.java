/*
 * Adds a nullable numeric SSH key id, serialized as ssh_key, to the base identity fields. Parcels
 * carry the base fields followed by that id, and CREATOR rebuilds the object from them in the same
 * order.
 */
package com.server.auditor.ssh.client.synchronization.api.models.identity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class IdentityWithForeign extends IdentityWithoutForeign {

    @Expose
    @SerializedName("ssh_key")
    private Long mSshKeyId;

    protected IdentityWithForeign(Parcel in) {
        super(in);
        // readValue and writeValue keep a null id as null, which readLong and writeLong could not
        // express.
        mSshKeyId = (Long) in.readValue(Long.class.getClassLoader());
    }

    public IdentityWithForeign(String username, String label, String password, Long sshKeyId) {
        super(username, label, password);
        mSshKeyId = sshKeyId;
    }

    /**
     * Leaves every field null for Gson or a caller to fill.
     */
    public IdentityWithForeign() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeValue(mSshKeyId);
    }

    public static final Parcelable.Creator<IdentityWithForeign> CREATOR = new Parcelable.Creator<IdentityWithForeign>() {
        @Override
        public IdentityWithForeign createFromParcel(Parcel in) {
            return new IdentityWithForeign(in);
        }

        @Override
        public IdentityWithForeign[] newArray(int size) {
            return new IdentityWithForeign[size];
        }
    };

    public Long getSshKeyId() {
        return mSshKeyId;
    }
}

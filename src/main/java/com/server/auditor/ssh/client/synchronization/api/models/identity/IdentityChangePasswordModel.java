/*
 * Sends an identity's username, label and password together with its server id and the constant
 * set name identity_set, which Gson writes as set_name for every instance. Parceling stores only
 * the base fields and the id. The set name needs no parcel storage because each instance is
 * created with the same value.
 */
package com.server.auditor.ssh.client.synchronization.api.models.identity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class IdentityChangePasswordModel extends IdentityWithoutForeign {

    @Expose
    @SerializedName("set_name")
    private final String mSetName = "identity_set";

    @Expose
    @SerializedName("id")
    private long mIdOnServer;

    public IdentityChangePasswordModel(Parcel in) {
        super(in);
        // The id is read after the base fields, matching writeToParcel.
        mIdOnServer = in.readLong();
    }

    public IdentityChangePasswordModel(String username,
                                       String label,
                                       String password,
                                       long idOnServer) {
        super(username, label, password);
        mIdOnServer = idOnServer;
    }

    /**
     * Leaves the base fields null and the id 0 until Gson or a caller fills them.
     */
    public IdentityChangePasswordModel() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Must stay after the superclass write so the Parcel constructor reads fields back in the
        // same order.
        dest.writeLong(mIdOnServer);
    }

    public static final Parcelable.Creator<IdentityChangePasswordModel> CREATOR = new Parcelable.Creator<IdentityChangePasswordModel>() {
        @Override
        public IdentityChangePasswordModel createFromParcel(Parcel in) {
            return new IdentityChangePasswordModel(in);
        }

        @Override
        public IdentityChangePasswordModel[] newArray(int size) {
            return new IdentityChangePasswordModel[size];
        }
    };
}

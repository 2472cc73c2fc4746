/*
 * Key payload that also carries the constant set name "sshkeycrypt_set" and the key's server id.
 * It is built from a database model through SshKey's constructor, so null strings become empty
 * ones, and it can travel in a Parcel through CREATOR.
 */
package com.server.auditor.ssh.client.synchronization.api.models.ssh.key;

import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;

public class SshKeyChangePasswordModel extends SshKey {

    @SerializedName("set_name")
    @Expose
    private final String mSetName = "sshkeycrypt_set";

    /**
     * Sent as id; it holds the server id passed to the model constructor.
     */
    @SerializedName("id")
    @Expose
    private long mIdOnServer;

    public SshKeyChangePasswordModel(SshKeyDBModel sshKeyDBModel, long idOnServer) {
        super(sshKeyDBModel);
        this.mIdOnServer = idOnServer;
    }

    /**
     * Reads SshKey's four strings first and then the server id, the same order writeToParcel uses.
     */
    protected SshKeyChangePasswordModel(Parcel in) {
        super(in);
        mIdOnServer = in.readLong();
    }

    public static final Creator<SshKeyChangePasswordModel> CREATOR = new Creator<SshKeyChangePasswordModel>() {
        @Override
        public SshKeyChangePasswordModel createFromParcel(Parcel in) {
            return new SshKeyChangePasswordModel(in);
        }

        @Override
        public SshKeyChangePasswordModel[] newArray(int size) {
            return new SshKeyChangePasswordModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(mIdOnServer);
    }
}

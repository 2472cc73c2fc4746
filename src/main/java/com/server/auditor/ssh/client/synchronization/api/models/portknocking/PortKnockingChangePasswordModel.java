/*
 * Adds a server id and a fixed set name to the label and knocking expression, so Gson serializes
 * the item with the keys id and set_name. Only the label, the expression and the server id travel
 * through a Parcel; the set name is a constant and needs no transfer.
 */
package com.server.auditor.ssh.client.synchronization.api.models.portknocking;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PortKnockingChangePasswordModel extends PortKnocking {

    public static final Parcelable.Creator<PortKnockingChangePasswordModel> CREATOR = new Parcelable.Creator<PortKnockingChangePasswordModel>() {
        @Override
        public PortKnockingChangePasswordModel createFromParcel(Parcel source) {
            return new PortKnockingChangePasswordModel(source);
        }

        @Override
        public PortKnockingChangePasswordModel[] newArray(int size) {
            return new PortKnockingChangePasswordModel[size];
        }
    };

    @Expose
    @SerializedName(value = "id")
    private long mIdOnServer;

    @Expose
    @SerializedName(value = "set_name")
    private final String mSetName = "portknocking_set";

    public PortKnockingChangePasswordModel() {
    }

    protected PortKnockingChangePasswordModel(Parcel in) {
        super(in);
        mIdOnServer = in.readLong();
    }

    public PortKnockingChangePasswordModel(String label, String knocking, long idOnServer) {
        super(label, knocking);
        this.mIdOnServer = idOnServer;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(this.mIdOnServer);
    }
}

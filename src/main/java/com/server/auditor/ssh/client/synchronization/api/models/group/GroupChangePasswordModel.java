/*
 * Group entry for the password-change request: the name from GroupWithoutForeign, a fixed set_name
 * of group_set and the server id, serialized by Gson under set_name and id. The Parcel constructor
 * reads the server id after the base fields, in the order writeToParcel writes it.
 */
package com.server.auditor.ssh.client.synchronization.api.models.group;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GroupChangePasswordModel extends GroupWithoutForeign {

    @Expose
    @SerializedName("set_name")
    private final String mSetName = "group_set";

    @Expose
    @SerializedName("id")
    private long mIdOnServer;

    public GroupChangePasswordModel(){
        super();
    }

    public GroupChangePasswordModel(String name, long serverId){
        super(name);
        mIdOnServer = serverId;
    }

    public GroupChangePasswordModel(Parcel in) {
        super(in);
        mIdOnServer = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(mIdOnServer);
    }


    public static final Parcelable.Creator<GroupChangePasswordModel> CREATOR = new Parcelable.Creator<GroupChangePasswordModel>() {
        @Override
        public GroupChangePasswordModel createFromParcel(Parcel in) {
            return new GroupChangePasswordModel(in);
        }

        @Override
        public GroupChangePasswordModel[] newArray(int size) {
            return new GroupChangePasswordModel[size];
        }
    };
}

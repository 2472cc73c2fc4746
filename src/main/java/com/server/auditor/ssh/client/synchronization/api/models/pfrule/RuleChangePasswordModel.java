/*
 * Wraps a port-forwarding rule with its server id and the constant set name pfrule_set, in the
 * same shape as the known-host change-password payload. Every constructor assigns the final set
 * name. Only the server id is added to the parcel after the inherited rule data, and reading
 * restores the name as the constant.
 */
package com.server.auditor.ssh.client.synchronization.api.models.pfrule;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.RuleDBModel;

public class RuleChangePasswordModel extends RuleWithoutForeign {

    @Expose
    @SerializedName(value = "set_name")
    private final String mSetName;

    @Expose
    @SerializedName(value = "id")
    private long mIdOnServer;

    /**
     * The id is supplied by the caller, not read from the row.
     */
    public RuleChangePasswordModel(RuleDBModel ruleDBModel, long idOnServer) {
        super(ruleDBModel);
        mSetName = "pfrule_set";
        mIdOnServer = idOnServer;
    }

    public RuleChangePasswordModel(Parcel in) {
        super(in);
        mSetName = "pfrule_set";
        mIdOnServer = in.readLong();
    }

    public RuleChangePasswordModel() {
        mSetName = "pfrule_set";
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

    public static final Parcelable.Creator<RuleChangePasswordModel> CREATOR = new Parcelable.Creator<RuleChangePasswordModel>() {
        @Override
        public RuleChangePasswordModel createFromParcel(Parcel in) {
            return new RuleChangePasswordModel(in);
        }

        @Override
        public RuleChangePasswordModel[] newArray(int size) {
            return new RuleChangePasswordModel[size];
        }
    };
}

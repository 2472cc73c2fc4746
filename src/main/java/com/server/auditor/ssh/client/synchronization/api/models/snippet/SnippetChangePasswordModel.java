/*
 * Carries a snippet's label, script and auto-close flag together with its server id, serialized by
 * Gson with a fixed set_name of snippet_set. It parcels the base snippet fields followed by the
 * server id as a long.
 */
package com.server.auditor.ssh.client.synchronization.api.models.snippet;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SnippetChangePasswordModel extends Snippet {


    //region Fields
    @Expose
    @SerializedName("set_name")
    private final String mSetName = "snippet_set";

    @Expose
    @SerializedName("id")
    private long mIdOnServer;
    //endregion


    //region Constructors


    public SnippetChangePasswordModel() {
        super();
    }

    protected SnippetChangePasswordModel(Parcel in) {
        super(in);
        mIdOnServer = in.readLong();
    }

    public SnippetChangePasswordModel(String label, String expression, Boolean autoClose, long idOnServer) {
        super(label, expression, autoClose);

        mIdOnServer = idOnServer;
    }
    //endregion

    //region Parcelable
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(mIdOnServer);
    }

    public static final Parcelable.Creator<SnippetChangePasswordModel> CREATOR = new Parcelable.Creator<SnippetChangePasswordModel>() {
        @Override
        public SnippetChangePasswordModel createFromParcel(Parcel in) {
            return new SnippetChangePasswordModel(in);
        }

        @Override
        public SnippetChangePasswordModel[] newArray(int size) {
            return new SnippetChangePasswordModel[size];
        }
    };
    //endregion
}

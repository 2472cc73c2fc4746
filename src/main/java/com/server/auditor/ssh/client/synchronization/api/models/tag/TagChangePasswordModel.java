/*
 * Tag payload that also carries the constant set name "tag_set" and the tag's server id as an int.
 * It is built from a TagDBModel, taking only the title, so updated_at stays null. It passes
 * through a Parcel as the label followed by the id.
 */
package com.server.auditor.ssh.client.synchronization.api.models.tag;

import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.TagDBModel;

public class TagChangePasswordModel extends Tag {

    /**
     * The label comes from the model's title; the id is taken from the caller rather than the
     * model.
     */
    public TagChangePasswordModel(TagDBModel tagDBModel, int idOnServer) {
        super(tagDBModel);
        mIdOnServer = idOnServer;
    }

    @SerializedName("set_name")
    @Expose
    private final String mSetName = "tag_set";

    @SerializedName("id")
    @Expose
    private int mIdOnServer;

    /**
     * Leaves the label null and mIdOnServer at 0.
     */
    public TagChangePasswordModel() {
    }

    /**
     * Reads Tag's label first, then the int id, in the order writeToParcel uses.
     */
    public TagChangePasswordModel(Parcel in) {
        super(in);
        mIdOnServer = in.readInt();
    }

    public static final Creator<TagChangePasswordModel> CREATOR = new Creator<TagChangePasswordModel>() {
        @Override
        public TagChangePasswordModel createFromParcel(Parcel in) {
            return new TagChangePasswordModel(in);
        }

        @Override
        public TagChangePasswordModel[] newArray(int size) {
            return new TagChangePasswordModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(mIdOnServer);
    }
}

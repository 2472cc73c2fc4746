/*
 * Holds a server-side record reference, an integer id plus its resource URI. Gson reads it from
 * JSON under the names "id" and "resource_uri", and Android components pass it between them as a
 * Parcelable. The parcel constructor reads the fields in the same order that writeToParcel writes
 * them.
 */
package com.server.auditor.ssh.client.synchronization.api.submodels;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class WithRecourseId implements Parcelable {

    @Expose
    @SerializedName("id")
    protected int mId;

    @Expose
    @SerializedName("resource_uri")
    private String mResourceUri;

    public WithRecourseId(){}

    public WithRecourseId(int id, String resourceUri) {
        mId = id;
        mResourceUri = resourceUri;
    }

    /**
     * Reads the int before the string; changing this order without changing writeToParcel to match
     * would shift the fields into each other's slots.
     */
    public WithRecourseId(Parcel in) {
        mId = in.readInt();
        mResourceUri = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getId() {
        return mId;
    }

    public String getResourceUri() {
        return mResourceUri;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(mId);
        parcel.writeString(mResourceUri);
    }

    /**
     * Android looks up this static field by name to rebuild instances from a parcel and to
     * allocate typed arrays of them.
     */
    public static final Parcelable.Creator<WithRecourseId> CREATOR = new Parcelable.Creator<WithRecourseId>() {
        @Override
        public WithRecourseId createFromParcel(Parcel in) {
            return new WithRecourseId(in);
        }

        @Override
        public WithRecourseId[] newArray(int size) {
            return new WithRecourseId[size];
        }
    };
}

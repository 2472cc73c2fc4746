/*
 * Holds a full identity record as read from JSON: server id, resource URI, nested SSH key
 * reference, visibility, edit time and local id on top of the base credentials. Gson fills it
 * through the no-argument constructor, and the getters expose the fields to callers. The parcel
 * routines carry the base fields, then id, resource URI, edit time and SSH key, in that order.
 */
package com.server.auditor.ssh.client.synchronization.api.models.identity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.synchronization.api.submodels.WithRecourseId;

public class IdentityFullData extends IdentityWithoutForeign implements Parcelable {

    @Expose
    @SerializedName("id")
    private int mId;
    @Expose
    @SerializedName("ssh_key")
    private WithRecourseId mSshKeyId;
    @Expose
    @SerializedName("resource_uri")
    private String mResourceUri;
    @Expose
    @SerializedName("is_visible")
    private boolean mIsVisible;
    @Expose
    @SerializedName("updated_at")
    private String mUpdatedAt;

    /**
     * Boxed, so it stays null when the JSON has no local_id.
     */
    @Expose
    @SerializedName("local_id")
    private Long mLocalId;

    public Long getLocalId() {
        return mLocalId;
    }

    public int getId() {
        return mId;
    }

    public String getRecourseUri() {
        return mResourceUri;
    }

    public boolean isVisible() {
        return mIsVisible;
    }

    public String getUpdatedAt() {
        return mUpdatedAt;
    }

    /**
     * Returns the nested key object from the JSON, not a bare id, and is null when ssh_key was
     * absent.
     */
    public WithRecourseId getSshKeyId() {
        return mSshKeyId;
    }

    public IdentityFullData(Parcel in) {
        super(in);
        mId = in.readInt();
        mResourceUri = in.readString();
        mUpdatedAt = in.readString();
        // readValue returns null for a null written by writeValue; otherwise the stored value must
        // be a WithRecourseId for the cast to succeed.
        mSshKeyId = (WithRecourseId) in.readValue(WithRecourseId.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(mId);
        dest.writeString(mResourceUri);
        dest.writeString(mUpdatedAt);
        // Written last, matching the final read in the Parcel constructor.
        dest.writeValue(mSshKeyId);
    }

    public static final Parcelable.Creator<IdentityFullData> CREATOR = new Parcelable.Creator<IdentityFullData>() {
        @Override
        public IdentityFullData createFromParcel(Parcel in) {
            return new IdentityFullData(in);
        }

        @Override
        public IdentityFullData[] newArray(int size) {
            return new IdentityFullData[size];
        }
    };

    /**
     * Used when Gson builds the object; the exposed fields are then set directly.
     */
    public IdentityFullData() {
    }
}

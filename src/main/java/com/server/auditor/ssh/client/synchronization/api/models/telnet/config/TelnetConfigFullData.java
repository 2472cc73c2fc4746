/*
 * Holds a telnet config as the sync API returns it in full: the shared telnet settings plus the
 * identity reference as a WithRecourseId object, the server id, resource URI, update time and
 * local id. Gson fills the fields from JSON, and the getters expose them without setters.
 * writeToParcel appends five fields after the base settings, in the order id, URI, update time,
 * identity and local id, and the Parcel constructor reads them back in that order.
 */
package com.server.auditor.ssh.client.synchronization.api.models.telnet.config;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.synchronization.api.models.host.HostFullData;
import com.server.auditor.ssh.client.synchronization.api.submodels.WithRecourseId;

public class TelnetConfigFullData extends TelnetConfigWithoutForeign implements Parcelable {

    /**
     * Unlike the bulk models, the identity arrives as an object and not as a bare id or a string.
     */
    @Expose
    @SerializedName("identity")
    private WithRecourseId mIdentityId;

    @Expose
    @SerializedName("updated_at")
    private String mUpdatedAt;

    @Expose
    @SerializedName("resource_uri")
    private String mResourceUri;

    /**
     * This is a primitive int, so a missing id key leaves it at 0.
     */
    @Expose
    @SerializedName("id")
    private int mId;

    @Expose
    @SerializedName("local_id")
    private Long mLocalId;

    public TelnetConfigFullData() {
        super();
    }

    public TelnetConfigFullData(Parcel in) {
        super(in);

        mId = in.readInt();
        mResourceUri = in.readString();
        mUpdatedAt = in.readString();
        // The identity is read with readValue, so its type must be one that Parcel.writeValue can
        // write.
        mIdentityId = (WithRecourseId) in.readValue(WithRecourseId.class.getClassLoader());
        mLocalId = in.readLong();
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
        dest.writeValue(mIdentityId);
        dest.writeLong(mLocalId);
    }

    public int getId() {
        return mId;
    }

    public WithRecourseId getIdentityId() {
        return mIdentityId;
    }

    public Long getLocalId() {
        return mLocalId;
    }

    public String getUpdatedAt() {
        return mUpdatedAt;
    }

    public String getRecourseUri() {
        return mResourceUri;
    }

    public static final Parcelable.Creator<HostFullData> CREATOR =
            new Parcelable.Creator<HostFullData>() {
                @Override
                public HostFullData createFromParcel(Parcel source) {
                    return new HostFullData(source);
                }

                @Override
                public HostFullData[] newArray(int size) {
                    return new HostFullData[size];
                }
            };
}

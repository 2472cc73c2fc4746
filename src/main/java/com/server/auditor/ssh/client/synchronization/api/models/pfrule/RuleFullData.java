/*
 * Full port-forwarding rule as received in JSON, adding local_id, a host reference, the server id,
 * the resource URI and the created and updated times to the rule fields. Gson fills the private
 * fields through the no-argument constructor, and the getters expose them. After the inherited
 * rule data, the parcel carries the host reference, id, resource URI and both times, in the same
 * order on both sides.
 */
package com.server.auditor.ssh.client.synchronization.api.models.pfrule;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.synchronization.api.submodels.WithRecourseId;

public class RuleFullData extends RuleWithoutForeign implements Parcelable {

    @Expose
    @SerializedName(value = "local_id")
    private Long mLocalId;

    /**
     * The host is deserialised into a WithRecourseId object rather than a number.
     */
    @Expose
    @SerializedName(value = "host")
    private WithRecourseId mHostId;

    /**
     * Primitive int, so it is 0 when the JSON omits id.
     */
    @Expose
    @SerializedName(value = "id")
    private int mId;

    @Expose
    @SerializedName(value = "resource_uri")
    private String mResourseUri;

    @Expose
    @SerializedName(value = "created_at")
    private String mCreatedAt;

    @Expose
    @SerializedName(value = "updated_at")
    private String mUpdatedAt;

    public RuleFullData() {
    }

    public RuleFullData(Parcel in) {
        super(in);
        // readValue returns Object, hence the cast; WithRecourseId's class loader is used to
        // rebuild the value. writeValue also accepts a null host.
        mHostId = (WithRecourseId) in.readValue(WithRecourseId.class.getClassLoader());
        mId = in.readInt();
        mResourseUri = in.readString();
        mCreatedAt = in.readString();
        mUpdatedAt = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeValue(mHostId);
        dest.writeInt(mId);
        dest.writeString(mResourseUri);
        dest.writeString(mCreatedAt);
        dest.writeString(mUpdatedAt);
    }

    public static final Parcelable.Creator<RuleFullData> CREATOR = new Parcelable.Creator<RuleFullData>() {
        @Override
        public RuleFullData createFromParcel(Parcel in) {
            return new RuleFullData(in);
        }

        @Override
        public RuleFullData[] newArray(int size) {
            return new RuleFullData[size];
        }
    };

    public String getCreatedAt() {
        return mCreatedAt;
    }

    public WithRecourseId getHostId() {
        return mHostId;
    }

    public int getId() {
        return mId;
    }

    public Long getLocalId() {
        return mLocalId;
    }

    public String getResourseUri() {
        return mResourseUri;
    }

    public String getUpdatedAt() {
        return mUpdatedAt;
    }

}

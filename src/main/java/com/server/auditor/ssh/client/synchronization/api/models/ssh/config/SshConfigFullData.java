/*
 * Models a full SSH config record with server metadata: resource URI, update time, numeric id and
 * local id. It holds the identity, proxy command and startup snippet as WithRecourseId objects
 * rather than bare ids. It exposes only getters, so its values come from Gson filling the
 * annotated fields or from the Parcel constructor. That constructor reads the base fields and then
 * the id, URI, update time and the three references.
 */
package com.server.auditor.ssh.client.synchronization.api.models.ssh.config;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.synchronization.api.models.host.HostFullData;
import com.server.auditor.ssh.client.synchronization.api.submodels.WithRecourseId;

public class SshConfigFullData extends SshConfigWithoutForeign implements Parcelable {

    public static final Creator<HostFullData> CREATOR = new Creator<HostFullData>() {
        @Override
        public HostFullData createFromParcel(Parcel in) {
            return new HostFullData(in);
        }

        @Override
        public HostFullData[] newArray(int size) {
            return new HostFullData[size];
        }
    };

    @Expose
    @SerializedName("resource_uri")
    private String mResourceUri;

    @Expose
    @SerializedName("updated_at")
    private String mUpdatedAt;

    /**
     * A primitive int, so a missing "id" leaves it at 0 instead of null.
     */
    @Expose
    @SerializedName("id")
    private int mId;

    @Expose
    @SerializedName("local_id")
    private Long mLocalId;

    /**
     * Each reference is a nested WithRecourseId object, left null when the key is absent from the
     * JSON.
     */
    @Expose
    @SerializedName("startup_snippet")
    private WithRecourseId mStartupSnippetId;

    @Expose
    @SerializedName("proxycommand")
    private WithRecourseId mProxyId;

    @Expose
    @SerializedName("identity")
    private WithRecourseId mIdentityId;

    /**
     * Leaves every field unset so Gson can fill the annotated fields afterwards.
     */
    public SshConfigFullData() {
        super();
    }

    /**
     * After super, reads id, resource URI, update time, identity, proxy and snippet in the same
     * sequence writeToParcel writes them.
     */
    public SshConfigFullData(Parcel parcel) {
        super(parcel);

        mId = parcel.readInt();
        mResourceUri = parcel.readString();
        mUpdatedAt = parcel.readString();
        mIdentityId = (WithRecourseId) parcel.readValue(WithRecourseId.class.getClassLoader());
        mProxyId = (WithRecourseId) parcel.readValue(WithRecourseId.class.getClassLoader());
        mStartupSnippetId = (WithRecourseId) parcel.readValue(WithRecourseId.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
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

    public WithRecourseId getProxyId() {
        return mProxyId;
    }

    public String getRecourseUri() {
        return mResourceUri;
    }

    public WithRecourseId getStartupSnippetId() {
        return mStartupSnippetId;
    }

    public String getUpdatedAt() {
        return mUpdatedAt;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeInt(mId);
        parcel.writeString(mResourceUri);
        parcel.writeString(mUpdatedAt);
        parcel.writeValue(mIdentityId);
        parcel.writeValue(mProxyId);
        parcel.writeValue(mStartupSnippetId);
        parcel.writeLong(mLocalId);
    }
}

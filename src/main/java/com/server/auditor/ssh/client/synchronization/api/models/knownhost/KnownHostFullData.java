/*
 * Full known-host record as exchanged in JSON: the base fields plus local_id, the server id,
 * updated_at and resource_uri. Gson fills the private fields through the no-argument constructor,
 * and the getters expose the ids and the timestamp. Parcelling writes the base strings, then the
 * id, the resource URI and the update time, in that order on both sides.
 */
package com.server.auditor.ssh.client.synchronization.api.models.knownhost;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class KnownHostFullData extends KnownHost implements Parcelable {

    @Expose
    @SerializedName(value = "local_id")
    private Long mLocalId;

    /**
     * Server id stored as a primitive int, so it stays 0 when the JSON has no id.
     */
    @Expose
    @SerializedName(value = "id")
    private int mId;

    @Expose
    @SerializedName(value = "updated_at")
    private String mUpdatedAt;

    @Expose
    @SerializedName(value = "resource_uri")
    private String mResourceUri;

    public KnownHostFullData() {
    }

    public KnownHostFullData(String hostname, String publicKey, String marker, String comment, Long localId, int id,
                             String updatedAt, String resourceUri) {
        super(hostname, publicKey, marker, comment);
        mLocalId = localId;
        mId = id;
        mUpdatedAt = updatedAt;
        mResourceUri = resourceUri;
    }

    /**
     * Reads id, then resource URI, then update time, matching writeToParcel. This order differs
     * from the field declarations, so both methods must be changed together.
     */
    public KnownHostFullData(Parcel in) {
        super(in);
        mId = in.readInt();
        mResourceUri = in.readString();
        mUpdatedAt = in.readString();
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
    }

    public static final Creator<KnownHostFullData> CREATOR = new Creator<KnownHostFullData>() {
        @Override
        public KnownHostFullData createFromParcel(Parcel in) {
            return new KnownHostFullData(in);
        }

        @Override
        public KnownHostFullData[] newArray(int size) {
            return new KnownHostFullData[size];
        }
    };

    public int getId() {
        return mId;
    }

    public Long getLocalId() {
        return mLocalId;
    }

    public String getUpdatedAt() {
        return mUpdatedAt;
    }
}

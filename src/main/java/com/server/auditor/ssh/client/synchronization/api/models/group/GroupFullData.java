/*
 * Holds a group as received in full from the server and read by Gson from the keys shown. It
 * carries the name from GroupWithoutForeign, the server id, a local id, the resource URI and the
 * update time. The SSH config, Telnet config and parent group references are WithRecourseId
 * objects. Through IParentGroup it reports its own id and its parent's id as Longs.
 */
package com.server.auditor.ssh.client.synchronization.api.models.group;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.synchronization.api.submodels.WithRecourseId;

public class GroupFullData extends GroupWithoutForeign implements Parcelable, IParentGroup {

    @SerializedName("id")
    @Expose(serialize = true)
    private int mId;

    @SerializedName("local_id")
    @Expose(serialize = true)
    private Long mLocalId;

    @SerializedName("resource_uri")
    @Expose(serialize = true)
    private String mResourceUri;

    @SerializedName("updated_at")
    @Expose(serialize = true)
    private String mUpdatedAt;

    @SerializedName("ssh_config")
    @Expose(serialize = true)
    private WithRecourseId mSshConfigId;

    @SerializedName("telnet_config")
    @Expose(serialize = true)
    private WithRecourseId mTelnetConfigId;

    @SerializedName("parent_group")
    @Expose(serialize = true)
    private WithRecourseId mParentGroupId;

    public GroupFullData() {
    }

    public GroupFullData(Parcel in) {
        super(in);
        mId = in.readInt();
        mResourceUri = in.readString();
        mUpdatedAt = in.readString();
        // readValue returns an Object, so this cast relies on writeValue having stored a
        // WithRecourseId or null in that position.
        mSshConfigId = (WithRecourseId) in.readValue(WithRecourseId.class.getClassLoader());
        mTelnetConfigId = (WithRecourseId) in.readValue(WithRecourseId.class.getClassLoader());
        mParentGroupId = (WithRecourseId) in.readValue(WithRecourseId.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public Long parentGroupId() {
        // Returns null when there is no parent group; otherwise it boxes the parent's getId value,
        // so a parent with id 7 gives 7L.
        return mParentGroupId != null ? Long.valueOf(mParentGroupId.getId()) : null;
    }

    @Override
    public Long currentId() {
        // Widens the int server id to a Long, so this never returns null, unlike currentId in
        // GroupBulk.
        return Long.valueOf(mId);
    }

    public int getId() {
        return mId;
    }

    public Long getLocalId() {
        return mLocalId;
    }

    public WithRecourseId getParentGroupId() {
        return mParentGroupId;
    }

    public String getRecourseUri() {
        return mResourceUri;
    }

    public WithRecourseId getSshConfigId() {
        return mSshConfigId;
    }

    public WithRecourseId getTelnetConfigId() {
        return mTelnetConfigId;
    }

    public String getUpdatedAt() {
        return mUpdatedAt;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(mId);
        dest.writeString(mResourceUri);
        dest.writeString(mUpdatedAt);
        dest.writeValue(mSshConfigId);
        dest.writeValue(mTelnetConfigId);
        dest.writeValue(mParentGroupId);
    }

    public static final Creator<GroupFullData> CREATOR = new Creator<GroupFullData>() {
        @Override
        public GroupFullData createFromParcel(Parcel in) {
            return new GroupFullData(in);
        }

        @Override
        public GroupFullData[] newArray(int size) {
            return new GroupFullData[size];
        }
    };
}

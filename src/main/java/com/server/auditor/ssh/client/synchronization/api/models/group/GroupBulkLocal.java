/*
 * Group bulk item that adds a local id, serialized as local_id. It is built either from a
 * GroupDBModel row by BULK_CREATOR or, through the three-argument constructor, as a bare group
 * with no configs and no parent. In parcels the id is written after the base class fields.
 */
package com.server.auditor.ssh.client.synchronization.api.models.group;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

import org.apache.commons.lang3.Validate;

public class GroupBulkLocal extends GroupBulk implements Parcelable {

    @Expose
    @SerializedName("local_id")
    private Long mId;

    public GroupBulkLocal(String groupName, Long sshConfigId, Long telnetConfigId, Long groupId, Long id, String updatedAt) {
        super(groupName, sshConfigId, telnetConfigId, groupId, updatedAt);
        mId = id;
    }

    /**
     * Stores the given currentTimeMillis value as the local id. Because every reference is null,
     * the base constructor does no adapter lookups.
     */
    public GroupBulkLocal(String groupName, long currentTimeMillis, String updatedAt) {
        super(groupName, null, null, null, updatedAt);
        mId = currentTimeMillis;
    }

    public GroupBulkLocal(Parcel in) {
        super(in);
        mId = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(mId);
    }

    public static final Creator<GroupBulkLocal> CREATOR = new Creator<GroupBulkLocal>() {
        @Override
        public GroupBulkLocal createFromParcel(Parcel in) {
            return new GroupBulkLocal(in);
        }

        @Override
        public GroupBulkLocal[] newArray(int size) {
            return new GroupBulkLocal[size];
        }
    };

    public static final BulkApiAdapter.BulkItemCreator<GroupBulk, GroupDBModel> BULK_CREATOR = new BulkApiAdapter.BulkItemCreator<GroupBulk, GroupDBModel>() {
        @Override
        public GroupBulk createItem(GroupDBModel dbModel) {
            // Validate.notNull throws NullPointerException on a null row. The row's SSH config,
            // Telnet config and parent group ids then go through the base constructor's prefix
            // rewrite, and the local id comes from getIdInDatabase.
            Validate.notNull(dbModel);
            return new GroupBulkLocal(dbModel.getTitle(),
                    dbModel.getSshConfigId(),
                    dbModel.getTelnetConfigId(),
                    dbModel.getParentGroupId(),
                    Long.valueOf(dbModel.getIdInDatabase()),
                    dbModel.getUpdatedAtTime());
        }
    };
}

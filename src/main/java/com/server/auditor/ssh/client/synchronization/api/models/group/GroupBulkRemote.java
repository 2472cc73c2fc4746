/*
 * Group bulk item that carries the server id under the key id. It is built either from a
 * GroupDBModel row by BULK_CREATOR, taking the id from getIdOnServer, or through the
 * three-argument constructor for a group that has only a name and an update time. writeToParcel
 * appends the id after the base class fields, and the Parcel constructor reads it last.
 */
package com.server.auditor.ssh.client.synchronization.api.models.group;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

import org.apache.commons.lang3.Validate;

public class GroupBulkRemote extends GroupBulk implements Parcelable {

    @Expose
    @SerializedName("id")
    private Long mId;

    public GroupBulkRemote(String groupName, Long sshConfigId, Long telnetConfigId, Long groupId, Long id, String updatedAt) {
        super(groupName, sshConfigId, telnetConfigId, groupId, updatedAt);
        mId = id;
    }

    /**
     * Passing null for both configs and for the parent makes the base constructor skip every
     * lookup, so those references stay null.
     */
    public GroupBulkRemote(String groupName, long id, String updatedAt) {
        super(groupName, null, null, null, updatedAt);
        mId = id;
    }

    public GroupBulkRemote(Parcel in) {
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

    public static final Creator<GroupBulkRemote> CREATOR = new Creator<GroupBulkRemote>() {
        @Override
        public GroupBulkRemote createFromParcel(Parcel in) {
            return new GroupBulkRemote(in);
        }

        @Override
        public GroupBulkRemote[] newArray(int size) {
            return new GroupBulkRemote[size];
        }
    };

    public static final BulkApiAdapter.BulkItemCreator<GroupBulk, GroupDBModel> BULK_CREATOR = new BulkApiAdapter.BulkItemCreator<GroupBulk, GroupDBModel>() {
        @Override
        public GroupBulk createItem(GroupDBModel dbModel) {
            // A null row fails at Validate.notNull with NullPointerException before any getter
            // runs. The base constructor checks the row's references against local rows.
            Validate.notNull(dbModel);
            return new GroupBulkRemote(dbModel.getTitle(),
                    dbModel.getSshConfigId(),
                    dbModel.getTelnetConfigId(),
                    dbModel.getParentGroupId(),
                    Long.valueOf(dbModel.getIdOnServer()),
                    dbModel.getUpdatedAtTime());
        }
    };
}

/*
 * Extends a snippet with an optional host id so a port knocking entry can be built from a database
 * row or from plain values, attached to a host or not, and passed through a Parcel. The host id
 * follows the snippet fields in the parcel, and null means unattached.
 */
package com.server.auditor.ssh.client.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.server.auditor.ssh.client.database.models.PortKnockingDBModel;

public class PortKnockingItem
        extends SnippetItem {

    private Long mHostId;

    public PortKnockingItem(@NonNull PortKnockingDBModel dbModel) {
        this(dbModel.getTitle(),
                dbModel.getExpression(),
                dbModel.getIdInDatabase());
        // Set after delegating because the three-argument constructor leaves the host id null.
        this.mHostId = dbModel.getHostId();
    }

    protected PortKnockingItem(Parcel in) {
        super(in);
        // Must follow super(in) to match writeToParcel; a null id reads back as null, keeping
        // detached items detached.
        this.mHostId = (Long) in.readValue(Long.class.getClassLoader());
    }

    public PortKnockingItem(String title, String expression, long idInDatabase) {
        super(title, expression, idInDatabase);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Long getHostId() {
        return mHostId;
    }

    public boolean isAttachedToHost() {
        // Only null counts as detached; any id, including 0, counts as attached.
        return mHostId != null;
    }

    public void setHostId(Long hostId) {
        this.mHostId = hostId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // writeValue accepts a null Long, which writeLong could not.
        dest.writeValue(mHostId);
    }

    public static final Parcelable.Creator<PortKnockingItem> CREATOR =
            new Parcelable.Creator<PortKnockingItem>() {
        @Override
        public PortKnockingItem createFromParcel(Parcel in) {
            return new PortKnockingItem(in);
        }

        @Override
        public PortKnockingItem[] newArray(int size) {
            return new PortKnockingItem[size];
        }
    };
}

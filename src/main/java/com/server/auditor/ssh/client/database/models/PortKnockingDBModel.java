/*
 * Holds a port-knocking entry (title, expression and an optional host id) on top of the base sync
 * fields. It is saved as ContentValues, rebuilt from a Cursor, and passed between Android
 * components as a Parcelable.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class PortKnockingDBModel extends SyncableModel implements Parcelable {

    /**
     * Lets Android rebuild instances and arrays from a Parcel through the protected Parcel
     * constructor.
     */
    public static final Creator<PortKnockingDBModel> CREATOR = new Creator<PortKnockingDBModel>() {
        @Override
        public PortKnockingDBModel createFromParcel(Parcel in) {
            return new PortKnockingDBModel(in);
        }

        @Override
        public PortKnockingDBModel[] newArray(int size) {
            return new PortKnockingDBModel[size];
        }
    };
    private String mTitle;
    private String mExpression;
    /**
     * Null means the entry is not linked to any host.
     */
    private Long mHostId = null;

    public PortKnockingDBModel(String title, String expression) {
        mTitle = title;
        mExpression = expression;
    }
    public PortKnockingDBModel(String title, String expression, Long hostId) {
        mTitle = title;
        mExpression = expression;
        mHostId = hostId;
    }

    public PortKnockingDBModel(Cursor cursor) {
        super(cursor);
        mTitle = cursor.getString(cursor.getColumnIndex("title"));
        mExpression = cursor.getString(cursor.getColumnIndex("expression"));
        // Checks for SQL NULL first so an unlinked entry keeps a null host id instead of 0 from
        // getLong.
        if (!cursor.isNull(cursor.getColumnIndex("host_id"))) {
            mHostId = cursor.getLong(cursor.getColumnIndex("host_id"));
        }
    }

    /**
     * The parameter order is (id, status, updAt), but super receives (id, updAt, status).
     */
    public PortKnockingDBModel(String title, String expression, Long hostId, long id, int status, String updAt) {
        super(id, updAt, status);
        mTitle = title;
        mExpression = expression;
        mHostId = hostId;
    }

    /**
     * Reads the own fields in the order writeToParcel writes them, after super(in) has read the
     * base fields.
     */
    protected PortKnockingDBModel(Parcel in) {
        super(in);
        mTitle = in.readString();
        mExpression = in.readString();
        mHostId = (Long) in.readValue(Long.class.getClassLoader());
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getExpression() {
        return mExpression;
    }

    public void setExpression(String expression) {
        mExpression = expression;
    }

    public Long getHostId() {
        return mHostId;
    }

    public void setHostId(Long id) {
        mHostId = id;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        values.put("title", mTitle);
        values.put("expression", mExpression);
        // A null host id is written as a NULL column, which the cursor constructor reads back as
        // null.
        values.put("host_id", mHostId);

        return values;
    }
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The four base fields are written by hand here, so super(in) must read them in this exact
        // order for the round trip to work.
        dest.writeLong(mId);
        dest.writeLong(mIdOnServer);
        dest.writeString(mUpdateAtTime);
        dest.writeInt(mStatus);
        dest.writeString(mTitle);
        dest.writeString(mExpression);
        // writeValue records the type along with the value, so a null host id survives the trip
        // and is read back by readValue.
        dest.writeValue(mHostId);
    }

}

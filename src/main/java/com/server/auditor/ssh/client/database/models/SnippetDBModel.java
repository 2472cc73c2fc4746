/*
 * Keeps one snippet, a titled command expression with a flag for closing after it runs, as a
 * synchronized database row and as a Parcel. The Parcel constructor first lets SyncableModel read
 * the four sync fields. writeToParcel therefore writes those fields first, in the same order,
 * before the snippet's own fields.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class SnippetDBModel extends SyncableModel implements Parcelable {

    public static final Creator<SnippetDBModel> CREATOR = new Creator<SnippetDBModel>() {
        @Override
        public SnippetDBModel createFromParcel(Parcel in) {
            return new SnippetDBModel(in);
        }

        @Override
        public SnippetDBModel[] newArray(int size) {
            return new SnippetDBModel[size];
        }
    };

    private String mTitle;
    private String mExpression;
    private boolean mCloseAfterRun = true;

    public SnippetDBModel(String title, String expression, boolean closeAfterRun) {
        mTitle = title;
        mExpression = expression;
        mCloseAfterRun = closeAfterRun;
    }

    public SnippetDBModel(String title, String expression, boolean closeAfterRun, long idOnServer, int status,
                          String updatedAt) {
        super(idOnServer, updatedAt, status);
        mTitle = title;
        mExpression = expression;
        mCloseAfterRun = closeAfterRun;
    }

    public SnippetDBModel(Cursor cursor) {
        super(cursor);
        mTitle = cursor.getString(cursor.getColumnIndex("title"));
        mExpression = cursor.getString(cursor.getColumnIndex("expression"));
        // Stored as 1 or 0; any value other than 1 reads as false, even though the field starts
        // out true.
        mCloseAfterRun = cursor.getInt(cursor.getColumnIndex("close_after_run")) == 1;
    }

    protected SnippetDBModel(Parcel in) {
        super(in);
        mTitle = in.readString();
        mExpression = in.readString();
        mCloseAfterRun = in.readInt() == 1;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        values.put("title", mTitle);
        values.put("expression", mExpression);
        // The boolean is put as a Boolean; the Cursor constructor reads it back as an int compared
        // with 1.
        values.put("close_after_run", mCloseAfterRun);
        return values;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getExpression() {
        return mExpression;
    }

    public boolean getCloseAfterRunDefault() {
        return mCloseAfterRun;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeLong(mIdOnServer);
        dest.writeString(mUpdateAtTime);
        dest.writeInt(mStatus);
        dest.writeString(mTitle);
        dest.writeString(mExpression);
        // The flag travels as an int, 1 for true and 0 for false, to match readInt() == 1 on the
        // way in.
        dest.writeInt(mCloseAfterRun ? 1 : 0);
    }
}

/*
 * Holds the shared snippet payload (label, script text and auto-close flag) as Gson-mapped fields
 * with JSON keys label, script and auto_close. It gives subclasses constructors that fill these
 * fields from a parcel, a SnippetDBModel or plain values. Subclasses call writeToParcel through
 * super first and then append their own fields, so the Parcel constructor must read the same three
 * values in the same order.
 */
package com.server.auditor.ssh.client.synchronization.api.models.snippet;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.annotations.FieldMarker;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;

public abstract class Snippet  implements Parcelable {


    //region Field
    @Expose
    @SerializedName("auto_close")
    public Boolean mAutoClose;
    //endregion

    @FieldMarker
    @Expose
    @SerializedName("label")
    public String mLabel;

    @FieldMarker
    @Expose
    @SerializedName("script")
    public String mExpression;

    //region Constructors
    public Snippet() {
    }

    /**
     * Reads in the order writeToParcel writes: label, expression, then auto-close. Because
     * writeValue and readValue are used, a null Boolean comes back as null.
     */
    public Snippet(Parcel in) {
        mLabel = in.readString();
        mExpression = in.readString();
        mAutoClose = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    public Snippet(SnippetDBModel dbModel) {
        mLabel = dbModel.getTitle();
        mExpression = dbModel.getExpression();
        mAutoClose = dbModel.getCloseAfterRunDefault();
    }

    public Snippet(String label, String expression, Boolean autoClose) {
        mLabel = label;
        mExpression = expression;
        mAutoClose = autoClose;
    }

    public Boolean getAutoClose() {
        return mAutoClose;
    }

    public String getExpression() {
        return mExpression;
    }

    public String getLabel() {
        return mLabel;
    }

    //endregion

    //region Parcelable
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mLabel);
        dest.writeString(mExpression);
        dest.writeValue(mAutoClose);
    }
    //endregion
}

/*
 * Holds a label and a knocking expression, filled from a PortKnockingDBModel's title and
 * expression, from arguments, from the JSON keys label and knocking, or from a Parcel. Subclasses
 * call the Parcel constructor and writeToParcel first and then handle their own fields, so label
 * followed by knocking must stay the leading part of every parcel.
 */
package com.server.auditor.ssh.client.synchronization.api.models.portknocking;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.annotations.FieldMarker;
import com.server.auditor.ssh.client.database.models.PortKnockingDBModel;

public class PortKnocking implements Parcelable {

    @Expose
    @SerializedName(value = "label")
    @FieldMarker
    public String mLabel;

    @Expose
    @SerializedName(value = "knocking")
    @FieldMarker
    public String mKnocking;

    public PortKnocking() {
    }

    public PortKnocking(Parcel in) {
        mLabel = in.readString();
        mKnocking = in.readString();
    }

    public PortKnocking(PortKnockingDBModel portKnocking) {
        this.mLabel = portKnocking.getTitle();
        this.mKnocking = portKnocking.getExpression();
    }

    public PortKnocking(String label, String knocking) {
        this.mLabel = label;
        this.mKnocking = knocking;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getKnocking() {
        return mKnocking;
    }

    public String getLabel() {
        return mLabel;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The order here must match the Parcel constructor.
        parcel.writeString(mLabel);
        parcel.writeString(mKnocking);
    }
}

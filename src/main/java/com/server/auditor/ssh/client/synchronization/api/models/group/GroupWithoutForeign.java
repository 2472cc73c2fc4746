/*
 * Abstract base that holds a group's label, exposed to Gson as label and marked with FieldMarker.
 * Its Parcel constructor and writeToParcel handle only the label, so a subclass must call super
 * first and then add its own fields in the same order.
 */
package com.server.auditor.ssh.client.synchronization.api.models.group;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.annotations.FieldMarker;

public abstract class GroupWithoutForeign implements Parcelable {
    @SerializedName("label")
    @Expose
    @FieldMarker
    public String mLabel;

    public GroupWithoutForeign() {
    }

    public GroupWithoutForeign(Parcel in) {
        mLabel = in.readString();
    }

    public GroupWithoutForeign(String label) {
        mLabel = label;
    }

    public String getLabel() {
        return mLabel;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mLabel);
    }
}

/*
 * Abstract base for every host payload, holding address, OS name, label, icon, last interaction
 * date and backspace mode. Subclasses call one of its constructors first. In their parcel code
 * they write and read their own fields after these six strings, so the base order fixes where
 * subclass data starts. The constructor turns the backspace flag into the string "legacy" or
 * "default" sent to the server.
 */
package com.server.auditor.ssh.client.synchronization.api.models.host;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.annotations.FieldMarker;
import com.server.auditor.ssh.client.utils.CommonUtils;

public abstract class HostWithoutForeign implements Parcelable {
    public static final String LEGACY_BACKSPACE = "legacy";
    private static final String DEFAULT_BACKSPACE = "default";
    @FieldMarker
    @Expose
    @SerializedName("address")
    public String mAddress;

    @Expose
    @SerializedName("os_name")
    public String mOsName;

    @FieldMarker
    @Expose
    @SerializedName("label")
    public String mLabel;

    @SerializedName("icon")
    public String mIcon;

    @Expose
    @SerializedName("interaction_date")
    private String mInteractionDate;

    @Expose
    @SerializedName("backspace")
    private String mBackspaceType;

    /**
     * backspaceType is unboxed in the if, so it must be non-null: true maps to "legacy", false to
     * "default".
     */
    public HostWithoutForeign(String hostname,
                              String label,
                              String osName,
                              String icon,
                              String interactionDate,
                              Boolean backspaceType) {
        mAddress = hostname;
        mOsName = osName;
        mLabel = label;
        mIcon = CommonUtils.nullToEmpty(icon);
        mInteractionDate = interactionDate;
        if (backspaceType) {
            mBackspaceType = LEGACY_BACKSPACE;
        } else {
            mBackspaceType = DEFAULT_BACKSPACE;
        }
    }

    /**
     * Leaves every field null. HostChangePasswordModel's no-arg constructor calls it implicitly.
     */
    public HostWithoutForeign() {

    }

    /**
     * Reads the six strings in the order writeToParcel writes them. The backspace value comes back
     * as its stored string, not re-derived from a boolean.
     */
    public HostWithoutForeign(Parcel in) {
        mAddress = in.readString();
        mOsName = in.readString();
        mLabel = in.readString();
        mIcon = CommonUtils.nullToEmpty(in.readString());
        mInteractionDate = in.readString();
        mBackspaceType = in.readString();
    }

    public String getAddress() {
        return mAddress;
    }

    public String getBackspaceType() {
        return mBackspaceType;
    }

    public String getIcon() {
        return mIcon;
    }

    public String getInteractionDate() {
        return mInteractionDate;
    }

    public String getLabel() {
        return mLabel;
    }

    public String getOsName() {
        return mOsName;
    }

    /**
     * Subclasses call this first and append their own fields, so any change here shifts every
     * subclass's parcel layout.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mAddress);
        dest.writeString(mOsName);
        dest.writeString(mLabel);
        dest.writeString(mIcon);
        dest.writeString(mInteractionDate);
        dest.writeString(mBackspaceType);
    }
}

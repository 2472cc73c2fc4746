package com.server.auditor.ssh.client.synchronization.api.models.user.errormodels;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Holds a registration error body with username, platform and general error lists, and carries all
 * three lists through a Parcel in that order.
 */
public class RegistrationBadRequest implements Parcelable {

    public static final Parcelable.Creator<RegistrationBadRequest> CREATOR = new Parcelable.Creator<RegistrationBadRequest>() {
        @Override
        public RegistrationBadRequest createFromParcel(Parcel source) {
            return new RegistrationBadRequest(source);
        }

        @Override
        public RegistrationBadRequest[] newArray(int size) {
            return new RegistrationBadRequest[size];
        }
    };

    /**
     * The platform and general lists are only read from JSON and copied through the Parcel; only
     * the username list has a getter.
     */
    @SerializedName("username")
    private List<String> mUsernameErrors;

    @SerializedName("platform")
    private List<String> mPlatformErrors;

    @SerializedName("error")
    private List<String> mErrors;

    public RegistrationBadRequest() {
    }

    /**
     * Reads the three lists in the same order writeToParcel writes them.
     */
    protected RegistrationBadRequest(Parcel in) {
        mUsernameErrors = in.createStringArrayList();
        mPlatformErrors = in.createStringArrayList();
        mErrors = in.createStringArrayList();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns the first username message, or null when the list is null or empty, unlike
     * ChangeUserNameErrorModel, which returns an empty string.
     */
    public String getUsernameError() {
        if (mUsernameErrors == null || mUsernameErrors.size() == 0) {
            return null;
        } else {
            return mUsernameErrors.get(0);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(mUsernameErrors);
        dest.writeStringList(mPlatformErrors);
        dest.writeStringList(mErrors);
    }
}

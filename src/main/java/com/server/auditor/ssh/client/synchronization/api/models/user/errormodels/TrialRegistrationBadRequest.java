package com.server.auditor.ssh.client.synchronization.api.models.user.errormodels;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Holds a trial registration error body with one list, the errors for the email field, and carries
 * that list through a Parcel.
 */
public class TrialRegistrationBadRequest implements Parcelable {

    public static final Parcelable.Creator<TrialRegistrationBadRequest> CREATOR = new Parcelable.Creator<TrialRegistrationBadRequest>() {
        @Override
        public TrialRegistrationBadRequest createFromParcel(Parcel source) {
            return new TrialRegistrationBadRequest(source);
        }

        @Override
        public TrialRegistrationBadRequest[] newArray(int size) {
            return new TrialRegistrationBadRequest[size];
        }
    };

    @SerializedName("email")
    private List<String> mEmailErrors;

    public TrialRegistrationBadRequest() {
    }

    protected TrialRegistrationBadRequest(Parcel in) {
        mEmailErrors = in.createStringArrayList();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads the email error list, which holds what trial sign-up sends as its username. It returns
     * the first message, or null when the list is null or empty, so callers must check for null.
     */
    public String getUsernameError() {
        if (mEmailErrors == null || mEmailErrors.size() == 0) {
            return null;
        } else {
            return mEmailErrors.get(0);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(mEmailErrors);
    }
}

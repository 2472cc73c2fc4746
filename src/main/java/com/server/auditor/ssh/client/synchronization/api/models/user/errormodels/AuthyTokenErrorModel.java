/*
 * Reads the authy_token error list from a server error body and answers whether any two-factor
 * error is present and whether one of them asks for the missing code. Subclasses reuse this field
 * for replies that may also carry Authy errors.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user.errormodels;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class AuthyTokenErrorModel implements Parcelable {

    private static final String AUTHY_CODE_REQUIRED = "This field is required.";

    @SerializedName("authy_token")
    private String[] mAuthyErrors;

    public AuthyTokenErrorModel() {
    }

    protected AuthyTokenErrorModel(Parcel in) {
        mAuthyErrors = in.createStringArray();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getAuthyError() {
        // Precondition: isAuthyCode() must be true, since this reads the first entry directly.
        return mAuthyErrors[0];
    }

    public String[] getAuthyTokenErrorDetails() {
        return mAuthyErrors;
    }

    /**
     * Matches by substring, so a message such as "This field is required." or one that contains
     * that text returns true; a null or empty list returns false.
     */
    public boolean isAuthiCodeRequired() {
        if (mAuthyErrors == null || mAuthyErrors.length <= 0) {
            return false;
        }

        for (String error : mAuthyErrors) {
            if (error.contains(AUTHY_CODE_REQUIRED)) {
                return true;
            }
        }

        return false;
    }

    public boolean isAuthyCode() {
        return mAuthyErrors != null && mAuthyErrors.length > 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(mAuthyErrors);
    }
}

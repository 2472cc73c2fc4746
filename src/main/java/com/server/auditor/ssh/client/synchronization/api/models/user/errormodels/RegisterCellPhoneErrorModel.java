/*
 * Reads a phone registration error body, giving the first cellphone message and the first general
 * error, each as an empty string when its list is null or empty.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user.errormodels;

import com.google.gson.annotations.SerializedName;

public class RegisterCellPhoneErrorModel {

    @SerializedName("cellphone")
    private String[] mCellPhoneError;

    @SerializedName("error")
    private String[] mError;

    public RegisterCellPhoneErrorModel() {
    }

    public String getCellPhoneError() {
        return isCellPhoneError() ? mCellPhoneError[0] : "";
    }

    public String getError() {
        return mError != null && mError.length > 0 ? mError[0] : "";
    }

    public boolean isCellPhoneError() {
        return mCellPhoneError != null && mCellPhoneError.length > 0;
    }
}

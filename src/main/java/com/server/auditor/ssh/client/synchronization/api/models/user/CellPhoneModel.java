/*
 * Request body carrying one cell phone number, serialized by Gson under the key cellphone.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CellPhoneModel {

    @Expose
    @SerializedName("cellphone")
    private String mCellPhone;

    public CellPhoneModel(String cellPhone) {
        mCellPhone = cellPhone;
    }
}

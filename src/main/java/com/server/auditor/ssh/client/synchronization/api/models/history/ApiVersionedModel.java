/*
 * Base model with an integer version code that Gson maps to version_code; it stays zero if never
 * set.
 */
package com.server.auditor.ssh.client.synchronization.api.models.history;

import com.google.gson.annotations.SerializedName;

public class ApiVersionedModel {

    @SerializedName("version_code")
    protected int mVersionCode;

    public int getVersionCode() {
        return mVersionCode;
    }

    public void setVersionCode(int versionCode) {
        mVersionCode = versionCode;
    }
}

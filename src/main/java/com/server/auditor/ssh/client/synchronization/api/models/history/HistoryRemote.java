/*
 * Server-side history entry that adds the server id, the MobileDevice it came from, and created_at
 * and updated_at strings to the inherited local id, command and timestamp. Gson fills all of these
 * from responses.
 */
package com.server.auditor.ssh.client.synchronization.api.models.history;

import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.synchronization.api.models.MobileDevice;

public class HistoryRemote extends HistoryBaseModel {

    /**
     * Server id, kept apart from the inherited local id.
     */
    @SerializedName("id")
    private Integer mId;

    @SerializedName("device")
    private MobileDevice mDevice;

    @SerializedName("created_at")
    private String mCreatedAt;

    @SerializedName("updated_at")
    private String mUpdatedAt;

    public String getCreatedAt() {
        return mCreatedAt;
    }

    public MobileDevice getDevice() {
        return mDevice;
    }

    public Integer getId() {
        return mId;
    }

    public String getUpdatedAt() {
        return mUpdatedAt;
    }
}

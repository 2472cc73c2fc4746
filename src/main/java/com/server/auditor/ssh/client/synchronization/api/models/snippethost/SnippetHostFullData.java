package com.server.auditor.ssh.client.synchronization.api.models.snippethost;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A snippet-to-host link as the server returns it: remote ids of both ends, and the
 * local id when the link was created by this device.
 */
public class SnippetHostFullData {

    /**
     * A missing or null id reads as 0, because the field is a primitive.
     */
    @Expose
    @SerializedName("id")
    private int mId;

    /**
     * Long, so a missing or null local_id stays null, as it does for links not created here.
     */
    @Expose
    @SerializedName("local_id")
    private Long mLocalId;

    @Expose
    @SerializedName("snippet")
    private int mSnippetId;

    @Expose
    @SerializedName("host")
    private int mHostId;

    @Expose
    @SerializedName("updated_at")
    private String mUpdatedAt;

    /**
     * No-arg constructor for Gson, which fills the fields by reflection.
     */
    public SnippetHostFullData() {
    }

    public int getId() {
        return mId;
    }

    public Long getLocalId() {
        return mLocalId;
    }

    public int getSnippetId() {
        return mSnippetId;
    }

    public int getHostId() {
        return mHostId;
    }

    public String getUpdatedAt() {
        return mUpdatedAt;
    }
}

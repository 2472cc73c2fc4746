/*
 * Command history entry for the sync API: local id, command text and timestamp string, mapped by
 * Gson to local_id, command and timestamp.
 */
package com.server.auditor.ssh.client.synchronization.api.models.history;

import com.google.gson.annotations.SerializedName;

public class HistoryBaseModel {
    @SerializedName("local_id")
    private Integer mLocalId;

    @SerializedName("command")
    private String mCommand;

    @SerializedName("timestamp")
    private String mTimestamp;

    public HistoryBaseModel(){

    }

    /**
     * The arguments put the timestamp before the command, which is not the field order.
     */
    public HistoryBaseModel(Integer localId, String timestamp, String command){
        mLocalId = localId;
        mTimestamp = timestamp;
        mCommand = command;
    }

    public String getCommand() {
        return mCommand;
    }

    public Integer getLocalId() {
        return mLocalId;
    }

    public String getTimestamp() {
        return mTimestamp;
    }
}

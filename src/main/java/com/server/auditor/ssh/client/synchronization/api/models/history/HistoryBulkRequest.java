/*
 * Gson request body that uploads history entries under objects and ids to delete under deleted. It
 * keeps both lists as passed.
 */
package com.server.auditor.ssh.client.synchronization.api.models.history;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class HistoryBulkRequest {

    @SerializedName("objects")
    private List<HistoryBaseModel> mObjects;

    @SerializedName("deleted")
    private List<Long> mDeleted;

    public HistoryBulkRequest(List<HistoryBaseModel> objects, List<Long> deleted){
        mObjects = objects;
        mDeleted = deleted;
    }

}

/*
 * Gson response to a bulk history sync: the server time string under now, deleted ids as integers,
 * and the returned entries as HistoryRemote objects.
 */
package com.server.auditor.ssh.client.synchronization.api.models.history;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class HistoryBulkResponse {

    @SerializedName("now")
    private String mNow;

    @SerializedName("deleted")
    private List<Integer> mDeleted;

    @SerializedName("objects")
    private List<HistoryRemote> mObjects;

    public List<Integer> getDeleted() {
        return mDeleted;
    }

    public String getNow() {
        return mNow;
    }

    public List<HistoryRemote> getObjects() {
        return mObjects;
    }
}

/*
 * One page of server history: HistoryRemote entries under objects, with paging data under meta
 * read into PageModel.
 */
package com.server.auditor.ssh.client.synchronization.api.models.history;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class HistoryPageResponse {

    @SerializedName("objects")
    private List<HistoryRemote> mObjects;

    @SerializedName("meta")
    private PageModel mPageModel;

    public List<HistoryRemote> getObjects() {
        return mObjects;
    }

    public PageModel getPageModel() {
        return mPageModel;
    }
}

/*
 * Gson fills these four values from a response's page block. The class has no constructor
 * arguments or setters, so the values come only from deserialization.
 */
package com.server.auditor.ssh.client.synchronization.api.models.history;

import com.google.gson.annotations.SerializedName;

/**
 * Pagination block ("meta") of a paginated server response.
 */
public class PageModel {

    @SerializedName("limit")
    private int mLimit;

    @SerializedName("offset")
    private int mOffset;

    @SerializedName("total_count")
    private int mTotalCount;

    @SerializedName("next")
    private String mNext;

    public int getLimit() {
        return mLimit;
    }

    public int getOffset() {
        return mOffset;
    }

    public int getTotalCount() {
        return mTotalCount;
    }

    public String getNext() {
        return mNext;
    }
}

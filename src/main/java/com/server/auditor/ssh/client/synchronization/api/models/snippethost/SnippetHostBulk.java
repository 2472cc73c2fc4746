/*
 * Represents a link between a snippet and a host for bulk sync, with JSON keys host, snippet and
 * updated_at. The id constructor looks up each id by remote id through the adapters from
 * AdapterRegistry. An id with no local match is replaced by a set path string, so each id field
 * holds either a Long or a String.
 */
package com.server.auditor.ssh.client.synchronization.api.models.snippethost;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.SnippetDBAdapter;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;

public class SnippetHostBulk implements Parcelable {

    //region Field
    @Expose
    @SerializedName("host")
    private Object mHostId;

    @Expose
    @SerializedName("snippet")
    private Object mSnippetId;

    @Expose
    @SerializedName("updated_at")
    public String mUpdatedAt;
    //endregion

    public SnippetHostBulk() {
    }

    //region Constructros
    public SnippetHostBulk(Long snippetId, Long hostId, String updatedAt) {
        mSnippetId = snippetId;
        mHostId = hostId;
        mUpdatedAt = updatedAt;

        HostsDBAdapter hostsDBAdapter = AdapterRegistry.getInstance().getHostsDbAdapter();
        SnippetDBAdapter snippetDBAdapter = AdapterRegistry.getInstance().getSnippetDbAdapter();
        // Items not found locally by remote id are referenced by their set path
        HostDBModel hostDBModel = (HostDBModel) hostsDBAdapter.getItemByRemoteId(hostId);
        if (hostDBModel == null) {
            // Formats mHostId, which still holds the Long hostId at this point, so the path
            // carries the same number that was looked up.
            mHostId = String.format("%s/%s", "host_set", mHostId);
        }

        SnippetDBModel snippetDBModel = (SnippetDBModel) snippetDBAdapter.getItemByRemoteId(snippetId);
        if (snippetDBModel == null) {
            mSnippetId = String.format("%s/%s", "snippet_set", mSnippetId);
        }
    }

    public SnippetHostBulk(Parcel in) {
        boolean[] ids = new boolean[2];
        in.readBooleanArray(ids);
    }
    //endregion

    //region Parcel
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    public static final Creator<SnippetHostBulk> CREATOR = new Creator<SnippetHostBulk>() {
        @Override
        public SnippetHostBulk createFromParcel(Parcel in) {
            return new SnippetHostBulk(in);
        }

        @Override
        public SnippetHostBulk[] newArray(int size) {
            return new SnippetHostBulk[size];
        }
    };
    //endregion
}

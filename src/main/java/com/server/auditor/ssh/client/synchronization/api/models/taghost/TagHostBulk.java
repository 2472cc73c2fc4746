/*
 * Serializes a tag-to-host link for a bulk sync request, and Gson writes only the @Expose fields,
 * under the keys tag, host and updated_at. The constructor looks up each id through the registry's
 * adapters as a remote id. An id with no local match is rewritten into a string that points into
 * the bulk payload's own set, so both id fields are typed Object. Subclasses add the item's own id
 * and are built from database rows by their BULK_CREATOR.
 */
package com.server.auditor.ssh.client.synchronization.api.models.taghost;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.TagDBAdapter;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.TagDBModel;

public class TagHostBulk implements Parcelable {

    public static final Parcelable.Creator<TagHostBulk> CREATOR =
            new Parcelable.Creator<TagHostBulk>() {
                @Override
                public TagHostBulk createFromParcel(Parcel source) {
                    return new TagHostBulk(source);
                }

                @Override
                public TagHostBulk[] newArray(int size) {
                    return new TagHostBulk[size];
                }
            };

    /**
     * Holds either the Long that was passed in or, after the rewrite in the constructor, a
     * "tag_set/<id>" string.
     */
    @Expose
    @SerializedName("tag")
    private Object mTagId;

    @Expose
    @SerializedName("host")
    private Object mHostId;


    @Expose
    @SerializedName("updated_at")
    public String mUpdatedAt;

    public TagHostBulk() {
    }

    /**
     * The fields are assigned first, so the rewrite below can read the raw Long back through
     * this.mHostId and this.mTagId.
     */
    public TagHostBulk(Long tagId, Long hostId, String updatedAt) {
        mTagId = tagId;
        mHostId = hostId;
        mUpdatedAt = updatedAt;

        HostsDBAdapter hostsDBAdapter = AdapterRegistry.getInstance().getHostsDbAdapter();
        TagDBAdapter tagDBAdapter = AdapterRegistry.getInstance().getTagDbAdapter();

        // A null result means no local host has this value as its remote id, so for host 12 the
        // field becomes the string "host_set/12" instead of the number 12.
        HostDBModel hostDBModel = (HostDBModel) hostsDBAdapter.getItemByRemoteId(hostId);
        if (hostDBModel == null) {
            mHostId = String.format("%s/%s", "host_set", this.mHostId);
        }

        // This is the same check for the tag: tag 3 with no local match becomes "tag_set/3".
        TagDBModel tagDBModel = (TagDBModel) tagDBAdapter.getItemByRemoteId(tagId);
        if (tagDBModel == null) {
            mTagId = String.format("%s/%s", "tag_set", this.mTagId);
        }
    }


    public TagHostBulk(Parcel in) {
        boolean[] arrayBool = new boolean[2];
        in.readBooleanArray(arrayBool);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    @Override
    public int describeContents() {
        return 0;
    }
}

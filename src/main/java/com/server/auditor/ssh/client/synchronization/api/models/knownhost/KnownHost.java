/*
 * Holds the four known-host fields that every sync payload in this package shares: hostnames, key,
 * marker and comment, each exposed to Gson under its JSON name. Subclasses chain to the matching
 * constructor here and append their own data after super.writeToParcel. The four strings therefore
 * always come first in the parcel, in a fixed order that the Parcel constructor reads back.
 */
package com.server.auditor.ssh.client.synchronization.api.models.knownhost;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.annotations.FieldMarker;
import com.server.auditor.ssh.client.database.models.KnownHostsDBModel;

public abstract class KnownHost implements Parcelable {

    @FieldMarker
    @Expose
    @SerializedName(value = "hostnames")
    public String mHostname;

    @FieldMarker
    @Expose
    @SerializedName(value = "key")
    public String mPublicKey;

    @Expose
    @SerializedName(value = "marker")
    public String mMarker;

    @Expose
    @SerializedName(value = "comment")
    public String mComment;

    public KnownHost() {
    }

    public KnownHost(String hostname, String publicKey, String marker, String comment) {
        mHostname = hostname;
        mPublicKey = publicKey;
        mMarker = marker;
        mComment = comment;
    }

    /**
     * Reads in exactly the order writeToParcel writes. Changing either order alone would shift
     * every field, including the ones subclasses read after these four.
     */
    public KnownHost(Parcel in) {
        mHostname = in.readString();
        mPublicKey = in.readString();
        mMarker = in.readString();
        mComment = in.readString();
    }

    /**
     * Copies the four matching values from a database row.
     */
    public KnownHost(KnownHostsDBModel knownHostsDBModel) {
        mHostname = knownHostsDBModel.getHostname();
        mPublicKey = knownHostsDBModel.getPublicKey();
        mMarker = knownHostsDBModel.getMarker();
        mComment = knownHostsDBModel.getComment();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mHostname);
        dest.writeString(mPublicKey);
        dest.writeString(mMarker);
        dest.writeString(mComment);
    }

    public String getComment() {
        return mComment;
    }

    public String getHostname() {
        return mHostname;
    }

    public String getMarker() {
        return mMarker;
    }

    public String getPublicKey() {
        return mPublicKey;
    }

}

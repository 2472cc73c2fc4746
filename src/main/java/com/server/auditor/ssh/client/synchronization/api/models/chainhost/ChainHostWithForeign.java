/*
 * Carries a host chain as a list of host ids plus one SSH config id, serialized by Gson under
 * hosts_chain and ssh_config and passed between Android components as a Parcelable. writeToParcel
 * writes the list first and then the config id, and the Parcel constructor reads them back in that
 * same order.
 */
package com.server.auditor.ssh.client.synchronization.api.models.chainhost;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ChainHostWithForeign implements Parcelable {

    @Expose
    @SerializedName("hosts_chain")
    public List<Long> mHostIds;

    @Expose
    @SerializedName("ssh_config")
    public long mSshConfigId;

    public ChainHostWithForeign() {

    }

    public ChainHostWithForeign(long sshConfigId, List<Long> hostsIds) {
        // Keeps the caller's list reference rather than a copy, so later changes to that list are
        // visible here.
        mHostIds = hostsIds;
        mSshConfigId = sshConfigId;
    }

    protected ChainHostWithForeign(Parcel in) {
        mHostIds = new ArrayList<>();
        in.readList(mHostIds, Long.class.getClassLoader());
        mSshConfigId = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(mHostIds);
        dest.writeLong(mSshConfigId);
    }

    public static final Creator<ChainHostWithForeign> CREATOR = new Creator<ChainHostWithForeign>() {
        @Override
        public ChainHostWithForeign createFromParcel(Parcel in) {
            return new ChainHostWithForeign(in);
        }

        @Override
        public ChainHostWithForeign[] newArray(int size) {
            return new ChainHostWithForeign[size];
        }
    };
}

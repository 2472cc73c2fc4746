/*
 * Holds the shared SSH settings plus identity, proxy command and startup snippet references as
 * plain nullable Long ids. These use the same JSON keys that the bulk and full-data models use.
 * The Parcel constructor and writeToParcel handle the base fields first and then the three ids in
 * identity, proxy, snippet order.
 */
package com.server.auditor.ssh.client.synchronization.api.models.ssh.config;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SshConfigWithForeign extends SshConfigWithoutForeign {

    public static final Parcelable.Creator<SshConfigWithForeign> CREATOR = new Parcelable.Creator<SshConfigWithForeign>() {
        @Override
        public SshConfigWithForeign createFromParcel(Parcel parcel) {
            return new SshConfigWithForeign(parcel);
        }

        @Override
        public SshConfigWithForeign[] newArray(int size) {
            return new SshConfigWithForeign[size];
        }
    };

    /**
     * Null means no identity is linked; writeValue and readValue carry that null through a Parcel
     * unchanged.
     */
    @Expose
    @SerializedName("identity")
    private Long mIdentityId;

    @Expose
    @SerializedName("proxycommand")
    private Long mProxyCommandId;

    @Expose
    @SerializedName("startup_snippet")
    private Long mStartupSnippetId;

    public SshConfigWithForeign() {
        super();
    }

    /**
     * The three readValue calls must stay in the order writeToParcel writes the ids, after the
     * base fields read by super.
     */
    public SshConfigWithForeign(Parcel in) {
        super(in);
        mIdentityId = (Long) in.readValue(Long.class.getClassLoader());
        mProxyCommandId = (Long) in.readValue(Long.class.getClassLoader());
        mStartupSnippetId = (Long) in.readValue(Long.class.getClassLoader());

    }

    /**
     * Takes primitive ints and booleans, which are boxed into the base class's Integer and Boolean
     * fields, so settings built this way are never null.
     */
    public SshConfigWithForeign(String colorScheme, int port, int fontSize, boolean strictHostKeyCheck,
                                boolean useSshKey, int timeout, boolean isForwardPorts, int keepAlivePackages,
                                String charset, boolean cursorBlink, boolean isUseMosh, String moshServerCommand,
                                Long mIdentityId, Long mProxyCommandId, Long mStartupSnippetId,
                                String environmentVariables, boolean useAgentForwarding) {
        super(colorScheme, port, fontSize, strictHostKeyCheck, useSshKey,
                timeout, isForwardPorts, keepAlivePackages, charset,
                cursorBlink, isUseMosh, moshServerCommand, environmentVariables,
                useAgentForwarding);

        this.mIdentityId = mIdentityId;
        this.mProxyCommandId = mProxyCommandId;
        this.mStartupSnippetId = mStartupSnippetId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Long getIdentityId() {
        return this.mIdentityId;
    }

    public Long getProxyId() {
        return this.mProxyCommandId;
    }

    public Long getStartupSnippetId() {
        return this.mStartupSnippetId;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeValue(this.mIdentityId);
        parcel.writeValue(this.mProxyCommandId);
        parcel.writeValue(this.mStartupSnippetId);
    }
}

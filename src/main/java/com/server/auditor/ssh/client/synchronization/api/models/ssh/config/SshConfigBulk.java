/*
 * Builds the SSH config payload for bulk sync uploads, holding the shared settings from the base
 * class plus identity, proxy command and startup snippet references and an update time. Each
 * reference is either the numeric id passed in or, when no local item carries that id as its
 * remote id, a String of the form "<set>/<id>". Three transient flags record which form each
 * reference took. The Parcel constructor and writeToParcel exchange the flags before the three
 * values, so both must keep that order, and subclasses append their own id after this data.
 */
package com.server.auditor.ssh.client.synchronization.api.models.ssh.config;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.ProxyDBModel;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;

public class SshConfigBulk extends SshConfigWithoutForeign implements Parcelable {

    public static final Creator<SshConfigBulk> CREATOR = new Creator<SshConfigBulk>() {
        @Override
        public SshConfigBulk createFromParcel(Parcel in) {
            return new SshConfigBulk(in);
        }

        @Override
        public SshConfigBulk[] newArray(int size) {
            return new SshConfigBulk[size];
        }
    };

    private transient boolean mLocalIdentityId = false;
    private transient boolean mLocalProxyId = false;
    private transient boolean mLocalSnippetId = false;

    /**
     * Typed as Object because it holds either a Long or a "snippet_set/<id>" String; Gson writes
     * whichever is present under the same key.
     */
    @Expose
    @SerializedName("startup_snippet")
    private Object mSnippetId;

    @Expose
    @SerializedName("proxycommand")
    private Object mProxyId;

    @Expose
    @SerializedName("identity")
    private Object mIdentityId;

    @Expose
    @SerializedName("updated_at")
    public String mUpdatedAt;

    /**
     * Reads the base fields through super first, then the three flags, then each reference, in the
     * same order writeToParcel wrote them.
     */
    public SshConfigBulk(Parcel parcel) {
        super(parcel);

        boolean[] rawValuesConversion = new boolean[3];
        parcel.readBooleanArray(rawValuesConversion);
        mLocalIdentityId = rawValuesConversion[0];
        mLocalProxyId = rawValuesConversion[1];
        mLocalSnippetId = rawValuesConversion[2];

        // The flag picks the class loader passed to readValue for the String or the Long form;
        // readValue also yields null when null was written.
        if (mLocalIdentityId)
            mIdentityId = parcel.readValue(String.class.getClassLoader());
        else
            mIdentityId = parcel.readValue(Long.class.getClassLoader());

        if (mLocalProxyId)
            mProxyId = parcel.readValue(String.class.getClassLoader());
        else
            mProxyId = parcel.readValue(Long.class.getClassLoader());

        if (mLocalSnippetId)
            mSnippetId = parcel.readValue(String.class.getClassLoader());
        else
            mSnippetId = parcel.readValue(Long.class.getClassLoader());
    }

    /**
     * Argument order differs from the base constructor: charset comes after moshServerCommand here
     * and is moved back into place in the super call.
     */
    public SshConfigBulk(String colorScheme, Integer port, Integer fontSize, Boolean strictHostKeyCheck, Boolean useSshKey,
                         Integer timeout, Boolean isForwardPorts, Integer keepAlivePackages, Boolean cursorBlink, Boolean isUseMosh,
                         String moshServerCommand, String charset, Long mIdentityId, Long mProxyId, Long mSnippetId, String mUpdatedAt,
                         String environmentVariables, Boolean useAgentForwarding) {
        super(colorScheme, port, fontSize, strictHostKeyCheck, useSshKey, timeout,
                isForwardPorts, keepAlivePackages, charset, cursorBlink, isUseMosh,
                moshServerCommand, environmentVariables, useAgentForwarding);

        this.mIdentityId = mIdentityId;
        this.mProxyId = mProxyId;
        this.mSnippetId = mSnippetId;
        this.mUpdatedAt = mUpdatedAt;

        // Ids without a matching local item are sent as "<set>/<id>" references
        if (mIdentityId != null && (IdentityDBModel) AdapterRegistry.getInstance().getIdentityDbAdapter().getItemByRemoteId(mIdentityId) == null) {
            // Example: an id of 42 with no local identity whose remote id is 42 becomes
            // "identity_set/42" and sets the flag.
            this.mIdentityId = String.format("%s/%s", "identity_set", mIdentityId);
            mLocalIdentityId = true;
        }
        // Runs after the rewrite, so when identities are not synced the identity reference is sent
        // as null whichever form it had; proxy and snippet have no such check.
        if (!SyncServiceHelper.isIdentitySynced()) {
            this.mIdentityId = null;
        }
        if (mProxyId != null && (ProxyDBModel) AdapterRegistry.getInstance().getProxyDbAdapter().getItemByRemoteId(mProxyId) == null) {
            this.mProxyId = String.format("%s/%s", "proxycommand_set", mProxyId);
            mLocalProxyId = true;
        }
        if (mSnippetId != null && (SnippetDBModel) AdapterRegistry.getInstance().getSnippetDbAdapter().getItemByRemoteId(mSnippetId) == null) {
            this.mSnippetId = String.format("%s/%s", "snippet_set", mSnippetId);
            mLocalSnippetId = true;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Replaces the identity reference with any value (Long, String or null) without changing
     * mLocalIdentityId.
     */
    public void setIdentityId(Object obj) {
        mIdentityId = obj;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);

        // Flags go first so the Parcel constructor knows how to read the three values that follow.
        parcel.writeBooleanArray(new boolean[]{mLocalIdentityId, mLocalProxyId, mLocalSnippetId});

        parcel.writeValue(mIdentityId);
        parcel.writeValue(mProxyId);
        parcel.writeValue(mSnippetId);
    }
}

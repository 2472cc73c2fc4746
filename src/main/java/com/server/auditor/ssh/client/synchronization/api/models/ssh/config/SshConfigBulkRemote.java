/*
 * Bulk SSH config payload that also carries the config's id on the server, serialized as "id".
 * BULK_CREATOR turns an SshRemoteConfigDBModel into an instance. It converts the color scheme to
 * its API form and hands the reference ids to the parent constructor, which may rewrite them into
 * "<set>/<id>" strings. The Parcel form is the parent's data followed by this id as a long.
 */
package com.server.auditor.ssh.client.synchronization.api.models.ssh.config;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.config.SshRemoteConfigDBModel;
import com.server.auditor.ssh.client.synchronization.api.VariablesConverter;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

import org.apache.commons.lang3.Validate;

public class SshConfigBulkRemote extends SshConfigBulk implements Parcelable {

    /**
     * Used through BulkApiAdapter to build upload items; Validate.notNull throws a
     * NullPointerException for a null model before any getter is called.
     */
    public static final BulkApiAdapter.BulkItemCreator<SshConfigBulk, SshRemoteConfigDBModel> BULK_CREATOR =
            new BulkApiAdapter.BulkItemCreator<SshConfigBulk, SshRemoteConfigDBModel>() {
                @Override
                public SshConfigBulk createItem(SshRemoteConfigDBModel object) {
                    Validate.notNull(object);
                    // Takes the id from getIdOnServer, so the JSON carries the server "id" key
                    // rather than the "local_id" used by SshConfigBulkLocal.
                    return new SshConfigBulkRemote(VariablesConverter.deconvertToAPIColorScheme
                            (object.getColorScheme()), object.getPort(), object.getFontSize(),
                            object.isStrictCheckHostKey(), object.isUseSshKey(), object.getTimeout(),
                            object.isIsPortForwarding(), object.getKeepAlivePackages(), object.getCharset(),
                            object.isIsCursorBlink(), object.isUseMosh(), object.getMoshServerCommand(),
                            object.getIdentityId(), object.getProxyId(),
                            object.getStartupSnippetId(), Long.valueOf(object.getIdOnServer()),
                            object.getUpdatedAtTime(), object.getEnvironmentVariables(), object.isUseAgentForwarding());
                }
            };

    public static final Creator<SshConfigBulkRemote> CREATOR = new Creator<SshConfigBulkRemote>() {
        @Override
        public SshConfigBulkRemote createFromParcel(Parcel parcel) {
            return new SshConfigBulkRemote(parcel);
        }

        @Override
        public SshConfigBulkRemote[] newArray(int size) {
            return new SshConfigBulkRemote[size];
        }
    };

    @Expose
    @SerializedName("id")
    private Long mId;

    /**
     * Reads the parent's data first and then the id, in the order writeToParcel writes them.
     */
    public SshConfigBulkRemote(Parcel parcel) {
        super(parcel);
        mId = parcel.readLong();
    }

    /**
     * Charset follows keepAlivePackages in this signature; the super call reorders it to match
     * SshConfigBulk, which expects it after moshServerCommand.
     */
    public SshConfigBulkRemote(String colorScheme, Integer port, Integer fontSize, Boolean strictHostKeyCheck,
                               Boolean useSshKey, Integer timeout, Boolean isForwardPorts, Integer keepAlivePackages, String charset,
                               Boolean cursorBlink, Boolean isUseMosh, String moshServerCommand, Long mIdentityId, Long mProxyId,
                               Long mSnippetId, Long id, String updatedAt, String environmentVariables, Boolean agentForwarding) {
        super(colorScheme, port, fontSize, strictHostKeyCheck, useSshKey, timeout, isForwardPorts,
                keepAlivePackages, cursorBlink, isUseMosh, moshServerCommand, charset, mIdentityId,
                mProxyId, mSnippetId, updatedAt, environmentVariables, agentForwarding);

        mId = id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeLong(mId);
    }
}

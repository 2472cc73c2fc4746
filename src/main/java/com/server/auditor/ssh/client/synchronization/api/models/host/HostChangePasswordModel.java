/*
 * Carries a host's fields for a password-change request. It adds the fixed set name "host_set",
 * the host's server id and, optionally, the environment variables of its SSH config. The main
 * constructor looks the config up by local id through AdapterRegistry and copies only its
 * environment variables into the nested SshConfig. Gson then writes them under "ssh_config" as
 * "env_variables". Parcel round trips cover only the base host fields and the server id.
 */
package com.server.auditor.ssh.client.synchronization.api.models.host;

import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.annotations.FieldMarker;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.config.SshRemoteConfigDBModel;

public class HostChangePasswordModel extends HostWithoutForeign {
    public static final Creator<HostChangePasswordModel> CREATOR = new Creator<HostChangePasswordModel>() {
        @Override
        public HostChangePasswordModel createFromParcel(Parcel in) {
            return new HostChangePasswordModel(in);
        }

        @Override
        public HostChangePasswordModel[] newArray(int size) {
            return new HostChangePasswordModel[size];
        }
    };

    /**
     * Final and set inline, so every instance serializes "set_name" as "host_set".
     */
    @Expose
    @SerializedName("set_name")
    private final String mSetName = "host_set";

    /**
     * Stays null when no SSH config id is given or no local config matches it.
     */
    @FieldMarker
    @Expose
    @SerializedName("ssh_config")
    public SshConfig mSshConfig;

    @Expose
    @SerializedName("id")
    private long mIdOnServer;

    public HostChangePasswordModel(String hostname,
                                   String label,
                                   String osName,
                                   String icon,
                                   long idOnServer,
                                   String interactionDate,
                                   Boolean backspaceType,
                                   Long sshConfigId) {
        super(hostname, label, osName, icon, interactionDate, backspaceType);
        if (sshConfigId != null) {
            // Looks the config up by local id, unlike HostBulk, which looks references up by
            // remote id.
            SshRemoteConfigDBModel sshDbModel = AdapterRegistry.getInstance().getSshConfigDbAdapter().getItemByLocalId(sshConfigId);
            if (sshDbModel != null) {
                mSshConfig = new SshConfig(sshDbModel.getEnvironmentVariables());
            }
        }
        mIdOnServer = idOnServer;
    }

    /**
     * Leaves the server id at zero and mSshConfig null, and relies on the base no-arg constructor,
     * which sets no host fields.
     */
    public HostChangePasswordModel() {
    }

    /**
     * Reads the server id after the base fields, in the order writeToParcel writes them.
     */
    public HostChangePasswordModel(Parcel in) {
        super(in);
        mIdOnServer = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(mIdOnServer);
    }

    /**
     * An inner, non-static class, so each instance belongs to an enclosing model; it wraps the one
     * config field sent with the host.
     */
    public class SshConfig {
        @FieldMarker
        @Expose
        @SerializedName("env_variables")
        public String mEnvVariables;

        public SshConfig(String envVariables) {
            mEnvVariables = envVariables;
        }
    }
}

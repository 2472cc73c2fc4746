/*
 * Copies one LastConnectionDbModel into a Gson-serialized record stamped with version 1. The
 * constructor does all the work, and the getters only return what it stored. Password, passphrase
 * and private key go through one shared cryptor, and only when present, so absent secrets stay
 * null. A server id of -1 is treated as "none" and leaves mIdOnServer null. The getters for the
 * three secret fields return cipher text, never the values the source model held.
 */
package com.server.auditor.ssh.client.synchronization.api.models.history;

import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.crypto.LocalCryptor;
import com.server.auditor.ssh.client.crypto.api.Cryptor;
import com.server.auditor.ssh.client.database.models.LastConnectionDbModel;

/**
 * Version 1 of a history record as it is sent to the server (as encrypted JSON).
 * Secrets are kept encrypted with the local cryptor, as LastConnectionDbModel expects.
 */
public class HistoryApiModel extends ApiVersionedModel {

    /**
     * Written into the inherited version code by the constructor, so every record built here
     * carries 1.
     */
    private static final int VERSION_CODE = 1;

    /**
     * Static and shared by all instances; the constructor only uses it for the three secret
     * fields.
     */
    private static final Cryptor sCryptor = new LocalCryptor();

    /**
     * Boxed so it can be null for a record that has no server id yet.
     */
    @SerializedName("id_on_server")
    private Long mIdOnServer;

    @SerializedName("title")
    private String mTitle;

    @SerializedName("connection_type")
    private String mConnectionType;

    @SerializedName("username")
    private String mUserName;

    @SerializedName("host")
    private String mHost;

    @SerializedName("port")
    private Integer mPort;

    /**
     * Holds the cryptor's output, not the plain password; null when the source model had none.
     */
    @SerializedName("password")
    private String mPassword;

    @SerializedName("passphrase")
    private String mPassphrase;

    @SerializedName("private_key")
    private String mPrivateKey;

    @SerializedName("startup_command")
    private String mStartupCommand;

    @SerializedName("color_scheme")
    private String mColorScheme;

    @SerializedName("charset")
    private String mCharset;

    @SerializedName("local_shell_path")
    private String mLocalShellPath;

    @SerializedName("local_shell_argc")
    private String mLocalShellArgc;

    @SerializedName("mosh_server_command")
    private String mMoshServerCommand;

    @SerializedName("use_mosh")
    private boolean mUseMosh;

    @SerializedName("host_os")
    private String mHostOsName;

    @SerializedName("connection_status")
    private int mConnectionStatus;

    @SerializedName("error_message")
    private String mErrorMessage;

    @SerializedName("created_at")
    private String mCreatedAt;

    @SerializedName("env_variables")
    private String mEnvironmentVariables;

    public HistoryApiModel(LastConnectionDbModel model) {
        mVersionCode = VERSION_CODE;
        // -1 from the model means "not on the server". For example, a local-only record with id -1
        // keeps mIdOnServer null instead of carrying -1.
        if (model.getIdOnServer() != -1) {
            mIdOnServer = model.getIdOnServer();
        }
        mTitle = model.getTitle();
        mConnectionType = model.getConnectionType();
        mUserName = model.getUserName();
        mHost = model.getHost();
        mPort = model.getPort();
        // Each secret is encrypted only when non-null, because the cryptor is never handed a null
        // and an absent secret stays null.
        if (model.getPassword() != null) {
            mPassword = sCryptor.encrypt(model.getPassword());
        }
        if (model.getPassphrase() != null) {
            mPassphrase = sCryptor.encrypt(model.getPassphrase());
        }
        if (model.getPrivateKey() != null) {
            mPrivateKey = sCryptor.encrypt(model.getPrivateKey());
        }
        mStartupCommand = model.getStartupCommand();
        mColorScheme = model.getColorScheme();
        mCharset = model.getCharset();
        mLocalShellPath = model.getLocalShellPath();
        mLocalShellArgc = model.getLocalShellArgc();
        mMoshServerCommand = model.getMoshServerCommand();
        mUseMosh = model.isUseMosh();
        mHostOsName = model.getHostOsName();
        mConnectionStatus = model.getConnectionStatus();
        mErrorMessage = model.getErrorMessage();
        mCreatedAt = model.getCreatedAt();
        mEnvironmentVariables = model.getEnvironmentVariables();
    }

    /**
     * Null for records whose source model had the id -1.
     */
    public Long getIdOnServer() {
        return mIdOnServer;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getConnectionType() {
        return mConnectionType;
    }

    public String getUserName() {
        return mUserName;
    }

    public String getHost() {
        return mHost;
    }

    public Integer getPort() {
        return mPort;
    }

    /**
     * Returns the encrypted form produced in the constructor, not the original password.
     */
    public String getPassword() {
        return mPassword;
    }

    public String getPassphrase() {
        return mPassphrase;
    }

    public String getPrivateKey() {
        return mPrivateKey;
    }

    public String getStartupCommand() {
        return mStartupCommand;
    }

    public String getColorScheme() {
        return mColorScheme;
    }

    public String getCharset() {
        return mCharset;
    }

    public String getLocalShellPath() {
        return mLocalShellPath;
    }

    public String getLocalShellArgc() {
        return mLocalShellArgc;
    }

    public String getMoshServerCommand() {
        return mMoshServerCommand;
    }

    public boolean isUseMosh() {
        return mUseMosh;
    }

    public String getHostOsName() {
        return mHostOsName;
    }

    public int getConnectionStatus() {
        return mConnectionStatus;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public String getCreatedAt() {
        return mCreatedAt;
    }

    public String getEnvironmenVariables() {
        return mEnvironmentVariables;
    }
}

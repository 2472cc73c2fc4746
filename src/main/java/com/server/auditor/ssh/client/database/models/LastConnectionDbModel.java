/*
 * Builds one connection-history record from a live connection, a synced API model or a database
 * row, and writes it back as ContentValues whose column names match the ones the cursor
 * constructor reads. The live-connection and API constructors pass stored secrets through the
 * shared cryptor's decrypt before keeping them, while the cursor constructor copies columns as
 * they are. For a live connection, at most one of the SSH, Telnet or local property sets fills the
 * protocol fields, and SSH is checked first. Base sync fields such as the row id, server id and
 * status come from SyncableModel. Comparing two records is handed to HistoryHelper.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.server.auditor.ssh.client.crypto.api.Cryptor;
import com.server.auditor.ssh.client.crypto.LocalCryptor;
import com.server.auditor.ssh.client.fragments.history.HistoryHelper;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.synchronization.api.models.history.HistoryApiModel;
import com.server.auditor.ssh.client.utils.StringHelper;
import com.server.auditor.ssh.client.utils.DateHelper;

import java.util.Date;

public class LastConnectionDbModel extends SyncableModel {

    private String mTitle;
    private String mUserName;
    private String mHost;
    /**
     * Stays null for local shells and for live connections with no property set; the cursor
     * constructor always gives it a value, because getInt returns a primitive that is boxed.
     */
    private Integer mPort = null;
    /**
     * Starts as an empty string, so an API record with no password carries "" rather than null.
     */
    private String mPassword = "";
    private String mPassphrase = null;
    private String mPrivateKey = null;
    private String mConnectionType;
    private String mStartupCommand = null;
    private String mProxyType;
    private String mProxyHost;
    /**
     * Primitive, so it reads 0 whenever no proxy was copied.
     */
    private int mProxyPort;
    private String mProxyUsername;
    private String mProxyPassword;
    private Integer mFontSize;
    private String mColorScheme;
    private String mCharset;
    private String mLocalShellPath = null;
    /**
     * Holds the local shell arguments joined by commas, or null when there were none.
     */
    private String mLocalShellArgc = null;
    private String mMoshServerCommand = null;
    private boolean mUseMosh = false;
    private String mHostOsName = null;
    private Integer mDeviceId = null;
    /**
     * Ordinal of the connection status enum, so stored values change meaning if that enum's
     * constants are reordered.
     */
    private int mConnectionStatus = 0;
    private String mErrorMessage = null;
    private String mCreatedAt = null;
    private String mEnvironmentVariables = null;
    /**
     * One cryptor instance is shared by every record and is used here only to decrypt.
     */
    private static final Cryptor sCryptor = new LocalCryptor();


    /**
     * Snapshots a live connection; the common fields at the end are filled whichever protocol
     * branch ran.
     */
    public LastConnectionDbModel(ActiveConnection activeConnection) {
        mCreatedAt = DateHelper.formatDate(new Date());
        mTitle = activeConnection.getAlias();
        mConnectionType = activeConnection.getType().name();

        SshProperties sshProperties = activeConnection.getSshProperties();
        TelnetProperties telnetProperties = activeConnection.getTelnetProperties();
        LocalProperties localProperties = activeConnection.getLocalProperties();

        // SSH wins if more than one property set is present; if all three are null, the protocol
        // fields keep their defaults.
        if (sshProperties != null) {
            mUserName = sshProperties.getUser();
            mPassword = sCryptor.decrypt(StringHelper.emptyIfNull(sshProperties.getPassword()));
            // Passphrase and private key are read only when a key is attached; otherwise both stay
            // null.
            if (sshProperties.getSshKey() != null) {
                mPassphrase = sCryptor.decrypt(StringHelper.emptyIfNull(sshProperties.getSshKey().getPassphrase()));
                mPrivateKey = sCryptor.decrypt(StringHelper.emptyIfNull(sshProperties.getSshKey().getPrivateKey()));
            }
            mPort = sshProperties.getPort();
            if (sshProperties.getStartupSnippet() != null) {
                mStartupCommand = sshProperties.getStartupSnippet().getScript();
            }
            // Proxy fields are filled only when a proxy exists, and the proxy credentials only
            // when it also has an identity.
            if (sshProperties.getProxy() != null) {
                mProxyType = sshProperties.getProxy().getType().name();
                mProxyHost = sshProperties.getProxy().getHost();
                mProxyPort = sshProperties.getProxy().getPort();
                if (sshProperties.getProxy().getIdentity() != null) {
                    mProxyUsername = sshProperties.getProxy().getIdentity().getUsername();
                    mProxyPassword = sshProperties.getProxy().getIdentity().getPassword();
                }
            }
            mFontSize = sshProperties.getFontSize();
            mColorScheme = sshProperties.getColorScheme();
            mCharset = sshProperties.getCharset();
            mUseMosh = sshProperties.isUseMosh();
            mEnvironmentVariables = sshProperties.getEnvironmentVariables();
            mMoshServerCommand = sshProperties.getMoshServerCommand();
        } else if (telnetProperties != null) {
            mUserName = telnetProperties.getUser();
            mPassword = sCryptor.decrypt(StringHelper.emptyIfNull(telnetProperties.getPassword()));
            mPort = telnetProperties.getPort();
            mColorScheme = telnetProperties.getColorScheme();
            mCharset = telnetProperties.getCharset();
        } else if (localProperties != null) {
            // Local shells have no user or port: the username becomes "" and the port is left
            // null.
            mUserName = "";
            mPort = null;
            mLocalShellPath = localProperties.getLocalPath();
            // For an argv of {"-l", "-i"} this stores "-l,-i"; a null or empty argv leaves the
            // field null.
            if ((localProperties.getLocalArgv() != null) && (localProperties.getLocalArgv().length > 0)) {
                mLocalShellArgc = TextUtils.join(",", localProperties.getLocalArgv());
            }
        }

        // These run after the branch, so every connection type gets a host, OS name, status and
        // error message. The creation time set at the top is replaced by the connection's own
        // value.
        mHost = activeConnection.getHost();
        mHostOsName = activeConnection.getOsModelType().name();
        mConnectionStatus = activeConnection.getConnectionStatus().ordinal();
        mErrorMessage = activeConnection.getErrorMessage();
        mCreatedAt = activeConnection.getCreatedAt();
    }

    /**
     * Rebuilds a record from the sync API model. Proxy settings and font size are not taken from
     * it, so they keep their defaults.
     */
    public LastConnectionDbModel(HistoryApiModel historyApiModel) {
        mCreatedAt = DateHelper.formatDate(new Date());
        // A null server id leaves the inherited value untouched.
        if (historyApiModel.getIdOnServer() != null) {
            this.mIdOnServer = historyApiModel.getIdOnServer();
        }
        // Resets the sync status to 0 for records that arrive from the server.
        this.mStatus = 0;
        this.mTitle = historyApiModel.getTitle();
        this.mConnectionType = historyApiModel.getConnectionType();
        this.mUserName = historyApiModel.getUserName();
        // Each secret is decrypted only when present; an absent passphrase or key stays null.
        if (historyApiModel.getPassphrase() != null) {
            this.mPassphrase = sCryptor.decrypt(historyApiModel.getPassphrase());
        }
        if (historyApiModel.getPrivateKey() != null) {
            this.mPrivateKey = sCryptor.decrypt(historyApiModel.getPrivateKey());
        }
        if (historyApiModel.getStartupCommand() != null) {
            this.mStartupCommand = historyApiModel.getStartupCommand();
        }
        this.mColorScheme = historyApiModel.getColorScheme();
        this.mCharset = historyApiModel.getCharset();
        this.mHost = historyApiModel.getHost();
        this.mPort = historyApiModel.getPort();

        // An absent password keeps the "" default instead of becoming null.
        if (historyApiModel.getPassword() != null) {
            this.mPassword = sCryptor.decrypt(historyApiModel.getPassword());
        }
        this.mLocalShellPath = historyApiModel.getLocalShellPath();
        this.mLocalShellArgc = historyApiModel.getLocalShellArgc();
        this.mMoshServerCommand = historyApiModel.getMoshServerCommand();
        this.mUseMosh = historyApiModel.isUseMosh();
        mHostOsName = historyApiModel.getHostOsName();
        mConnectionStatus = historyApiModel.getConnectionStatus();
        mErrorMessage = historyApiModel.getErrorMessage();
        mCreatedAt = historyApiModel.getCreatedAt();
        mEnvironmentVariables = historyApiModel.getEnvironmenVariables();
    }

    /**
     * Reads a stored row by column name after the base class has read its own columns from the
     * same cursor.
     */
    public LastConnectionDbModel(Cursor cursor) {
        super(cursor);
        mCreatedAt = DateHelper.formatDate(new Date());
        mTitle = cursor.getString(cursor.getColumnIndex("title"));
        // TextUtils.isEmpty is true for null as well, so a missing title or username is normalised
        // to "".
        if (TextUtils.isEmpty(mTitle)) {
            mTitle = "";
        }
        mUserName = cursor.getString(cursor.getColumnIndex("username"));
        if (TextUtils.isEmpty(mUserName)) {
            mUserName = "";
        }
        mHost = cursor.getString(cursor.getColumnIndex("host"));
        mPort = cursor.getInt(cursor.getColumnIndex("port"));
        mPassword = cursor.getString(cursor.getColumnIndex("password"));
        mPassphrase = cursor.getString(cursor.getColumnIndex("passPhrase"));
        mPrivateKey = cursor.getString(cursor.getColumnIndex("privateKey"));
        mConnectionType = cursor.getString(cursor.getColumnIndex("history_type"));
        mStartupCommand = cursor.getString(cursor.getColumnIndex("start_up_snippet_expression"));
        mProxyType = cursor.getString(cursor.getColumnIndex("proxy_type"));
        mProxyHost = cursor.getString(cursor.getColumnIndex("proxy_host"));
        mProxyPort = cursor.getInt(cursor.getColumnIndex("proxy_port"));
        mProxyUsername = cursor.getString(cursor.getColumnIndex("proxy_username"));
        mProxyPassword = cursor.getString(cursor.getColumnIndex("proxy_password"));
        mFontSize = cursor.getInt(cursor.getColumnIndex("font_size"));
        mColorScheme = cursor.getString(cursor.getColumnIndex("color_schema"));
        mCharset = cursor.getString(cursor.getColumnIndex("charset"));
        mLocalShellPath = cursor.getString(cursor.getColumnIndex("local_shell_path"));
        mLocalShellArgc = cursor.getString(cursor.getColumnIndex("local_shell_argc"));
        mMoshServerCommand = cursor.getString(cursor.getColumnIndex("mosh_server_command"));
        // Any nonzero stored value counts as true, which matches the boolean written by
        // toContentValues.
        mUseMosh = (cursor.getInt(cursor.getColumnIndex("is_use_mosh")) != 0);
        mHostOsName = cursor.getString(cursor.getColumnIndex("host_os"));
        mDeviceId = cursor.getInt(cursor.getColumnIndex("device_id"));
        mConnectionStatus = cursor.getInt(cursor.getColumnIndex("connection_status"));
        mErrorMessage = cursor.getString(cursor.getColumnIndex("error_message"));
        mCreatedAt = cursor.getString(cursor.getColumnIndex("created_at"));
        // Sets the row id from the "_id" column, overwriting whatever the base constructor
        // assigned.
        mId = cursor.getLong(cursor.getColumnIndex("_id"));
        mEnvironmentVariables = cursor.getString(cursor.getColumnIndex("env_variables"));
    }

    /**
     * Adds this record's columns to the base class values, under the same names the cursor
     * constructor reads, so a written row can be read back.
     */
    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        values.put("title", mTitle);
        values.put("username", mUserName);
        values.put("host", mHost);
        values.put("port", mPort);
        values.put("password", mPassword);
        values.put("passPhrase", mPassphrase);
        values.put("privateKey", mPrivateKey);
        values.put("history_type", mConnectionType);
        values.put("start_up_snippet_expression", mStartupCommand);
        values.put("proxy_type", mProxyType);
        values.put("proxy_host", mProxyHost);
        values.put("proxy_port", mProxyPort);
        values.put("proxy_username", mProxyUsername);
        values.put("proxy_password", mProxyPassword);
        values.put("font_size", mFontSize);
        values.put("color_schema", mColorScheme);
        values.put("charset", mCharset);
        values.put("local_shell_path", mLocalShellPath);
        values.put("local_shell_argc", mLocalShellArgc);
        values.put("host_os", mHostOsName);
        values.put("connection_status", mConnectionStatus);
        values.put("error_message", mErrorMessage);
        values.put("mosh_server_command", mMoshServerCommand);
        values.put("is_use_mosh", mUseMosh);
        values.put("device_id", mDeviceId);
        // An empty or null creation time is left out of the values, so an update keeps the
        // column's existing content instead of clearing it.
        if (!TextUtils.isEmpty(mCreatedAt)) {
            values.put("created_at", mCreatedAt);
        }
        values.put("env_variables", mEnvironmentVariables);

        return values;
    }

    /**
     * Returns the row id held in the inherited field.
     */
    public long getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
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

    public String getPassword() {
        return mPassword;
    }

    public String getPassphrase() {
        return mPassphrase;
    }

    public String getPrivateKey() {
        return mPrivateKey;
    }

    public String getConnectionType() {
        return mConnectionType;
    }

    public String getStartupCommand() {
        return mStartupCommand;
    }

    public String getProxyType() {
        return mProxyType;
    }

    public String getProxyHost() {
        return mProxyHost;
    }

    public int getProxyPort() {
        return mProxyPort;
    }

    public String getProxyUsername() {
        return mProxyUsername;
    }

    public String getProxyPassword() {
        return mProxyPassword;
    }

    public Integer getFontSize() {
        return mFontSize;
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

    public String getHostOsName() {
        return mHostOsName;
    }

    public int getConnectionStatus() {
        return mConnectionStatus;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public String getMoshServerCommand() {
        return mMoshServerCommand;
    }

    public boolean isUseMosh() {
        return mUseMosh;
    }

    public Integer getDeviceId() {
        return mDeviceId;
    }

    public void setDeviceId(Integer deviceId) {
        mDeviceId = deviceId;
    }

    public String getCreatedAt() {
        return mCreatedAt;
    }

    public void setCreatedAt(String createdAt) {
        mCreatedAt = createdAt;
    }

    public String getEnvironmentVariables() {
        return mEnvironmentVariables;
    }

    public void setEnvironmentVariables(String environmentVariables) {
        mEnvironmentVariables = environmentVariables;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * Leaves the rule for when two history entries count as the same connection to
     * HistoryHelper.isSameConnection.
     */
    public boolean equalConnectionUri(LastConnectionDbModel lastConnection) {
        return HistoryHelper.isSameConnection(this, lastConnection);
    }
}

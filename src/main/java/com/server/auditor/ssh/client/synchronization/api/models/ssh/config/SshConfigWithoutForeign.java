/*
 * Abstract base that holds the fourteen SSH settings shared by every config model in this package
 * and maps each one to its JSON key through Gson annotations. Subclasses add references or ids and
 * call the matching super constructor first: the Parcel constructor reads, and writeToParcel
 * writes, these fields before any subclass data. The value constructor normalizes two inputs,
 * lowercasing a non-empty color scheme and turning a null charset into an empty string. It stores
 * the other settings as given, null included.
 */
package com.server.auditor.ssh.client.synchronization.api.models.ssh.config;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.annotations.FieldMarker;

public abstract class SshConfigWithoutForeign implements Parcelable {

    /**
     * Stored lowercased when set through the value constructor, e.g. "Monokai" becomes "monokai";
     * the Parcel constructor keeps whatever was written.
     */
    @Expose
    @SerializedName("color_scheme")
    private String mColorScheme;

    /**
     * Boxed types let each setting be null, meaning no value, both in JSON and across a Parcel.
     */
    @Expose
    @SerializedName("port")
    private Integer mPort;

    @Expose
    @SerializedName("font_size")
    private Integer mFontSize;

    @Expose
    @SerializedName("strict_host_key_check")
    private Boolean mStrictHostKeyCheck;

    @Expose
    @SerializedName("use_ssh_key")
    private Boolean mUseSshKey;

    @Expose
    @SerializedName("timeout")
    private Integer mTimeout;

    @Expose
    @SerializedName("is_forward_ports")
    private Boolean mIsForwardPorts;

    @Expose
    @SerializedName("keep_alive_packages")
    private Integer mKeepAlivePackages;

    /**
     * The value constructor stores "" for a null charset, but values filled by Gson or read from a
     * Parcel can still be null.
     */
    @Expose
    @SerializedName("charset")
    private String mCharset;

    @Expose
    @SerializedName("cursor_blink")
    private Boolean mCursorBlink;

    @Expose
    @SerializedName("use_mosh")
    private Boolean mIsUseMosh;

    @Expose
    @SerializedName("mosh_server_command")
    private String mMoshServerCommand;

    /**
     * Public, so callers can set it directly instead of only through the constructor.
     */
    @Expose
    @FieldMarker
    @SerializedName("env_variables")
    public String mEnvVariables;

    @Expose
    @SerializedName("agent_forwarding")
    private Boolean mIsUseAgentForwarding;

    /**
     * Leaves every field null; SshConfigFullData and SshConfigWithForeign call it from their
     * no-argument constructors.
     */
    public SshConfigWithoutForeign() {
    }

    /**
     * Reads in a fixed order that differs from declaration order: color scheme and charset first,
     * then the boxed values, then the mosh command, environment variables and agent forwarding.
     * writeToParcel must follow the same sequence.
     */
    protected SshConfigWithoutForeign(Parcel parcel) {
        mColorScheme = parcel.readString();
        mCharset = parcel.readString();
        mPort = (Integer) parcel.readValue(Integer.class.getClassLoader());
        mFontSize = (Integer) parcel.readValue(Integer.class.getClassLoader());
        mStrictHostKeyCheck = (Boolean) parcel.readValue(Boolean.class.getClassLoader());
        mUseSshKey = (Boolean) parcel.readValue(Boolean.class.getClassLoader());
        mTimeout = (Integer) parcel.readValue(Integer.class.getClassLoader());
        mIsForwardPorts = (Boolean) parcel.readValue(Boolean.class.getClassLoader());
        mKeepAlivePackages = (Integer) parcel.readValue(Integer.class.getClassLoader());
        mCursorBlink = (Boolean) parcel.readValue(Boolean.class.getClassLoader());
        mIsUseMosh = (Boolean) parcel.readValue(Boolean.class.getClassLoader());
        mMoshServerCommand = parcel.readString();
        mEnvVariables = parcel.readString();
        mIsUseAgentForwarding = (Boolean) parcel.readValue(Boolean.class.getClassLoader());
    }

    public SshConfigWithoutForeign(String colorScheme, Integer port, Integer fontSize, Boolean strictCheckHostKey, Boolean useSshKey,
                                   Integer timeout, Boolean isForwardPorts, Integer keepAlivePackages, String charset, Boolean cursorBlink,
                                   Boolean isUseMosh, String moshServerCommand, String environmentVariables, Boolean useAgentForwarding) {
        mColorScheme = colorScheme;
        // TextUtils.isEmpty covers both null and "", so toLowerCase only runs on a non-empty
        // string.
        if (!TextUtils.isEmpty(mColorScheme)) {
            mColorScheme = mColorScheme.toLowerCase();
        }
        mPort = port;
        mFontSize = fontSize;
        mStrictHostKeyCheck = strictCheckHostKey;
        mUseSshKey = useSshKey;
        mTimeout = timeout;
        mIsForwardPorts = isForwardPorts;
        mKeepAlivePackages = keepAlivePackages;
        mCharset = charset == null ? "" : charset;
        mCursorBlink = cursorBlink;
        mIsUseMosh = isUseMosh;
        mMoshServerCommand = moshServerCommand;
        mEnvVariables = environmentVariables;
        mIsUseAgentForwarding = useAgentForwarding;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getCharset() {
        return this.mCharset;
    }

    public String getColorScheme() {
        return this.mColorScheme;
    }

    public String getEnvVariables() {
        return this.mEnvVariables;
    }

    public Integer getFontSize() {
        return this.mFontSize;
    }

    public Integer getKeepAlivePackages() {
        return this.mKeepAlivePackages;
    }

    public String getMoshServerCommand() {
        return this.mMoshServerCommand;
    }

    public Integer getPort() {
        return this.mPort;
    }

    public Integer getTimeout() {
        return this.mTimeout;
    }

    public Boolean getUseAgentForwarding() {
        return mIsUseAgentForwarding;
    }

    public Boolean isCursorBlink() {
        return mCursorBlink;
    }

    public Boolean isIsForwardPorts() {
        return this.mIsForwardPorts;
    }

    public Boolean isStrictHostKeyCheck() {
        return this.mStrictHostKeyCheck;
    }

    public Boolean isUseMosh() {
        return this.mIsUseMosh;
    }

    public Boolean isUseSshKey() {
        return this.mUseSshKey;
    }

    public void setUseAgentForwarding(Boolean useAgentForwarding) {
        mIsUseAgentForwarding = useAgentForwarding;
    }

    /**
     * Strings go through writeString and boxed values through writeValue, which records a type tag
     * and so can carry null; changing any write here needs the matching change in the Parcel
     * constructor and in every subclass that reads after it.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(mColorScheme);
        parcel.writeString(mCharset);
        parcel.writeValue(mPort);
        parcel.writeValue(mFontSize);
        parcel.writeValue(mStrictHostKeyCheck);
        parcel.writeValue(mUseSshKey);
        parcel.writeValue(mTimeout);
        parcel.writeValue(mIsForwardPorts);
        parcel.writeValue(mKeepAlivePackages);
        parcel.writeValue(mCursorBlink);
        parcel.writeValue(mIsUseMosh);
        parcel.writeString(mMoshServerCommand);
        parcel.writeString(mEnvVariables);
        parcel.writeValue(mIsUseAgentForwarding);
    }
}

package com.server.auditor.ssh.client.models.properties;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.server.auditor.ssh.client.models.SnippetItem;

/**
 * Settings shared by every kind of connection config (SSH, telnet, local): the terminal look
 * and the startup snippet. {@code dbId} is the id of the config row the settings come from.
 */
public abstract class ConnectionProperties implements Parcelable {

    protected Long mDbId;
    protected String mColorScheme;
    protected Integer mFontSize;
    protected String mCharset;
    protected SnippetItem mStartupSnippet;
    /**
     * The default is true. In this class, only the setter or a parcel turns it off.
     */
    protected boolean mNeedShowTerminal = true;

    protected ConnectionProperties() {
    }

    protected ConnectionProperties(Long dbId, String colorScheme, Integer fontSize, String charset,
                                   SnippetItem startupSnippet) {
        mDbId = dbId;
        mColorScheme = colorScheme;
        mFontSize = fontSize;
        mCharset = charset;
        mStartupSnippet = startupSnippet;
    }

    /**
     * Reads must follow writeToParcel field for field and in the same order. Subclasses read their
     * own fields after super(in).
     */
    protected ConnectionProperties(Parcel in) {
        // readValue keeps null for Long and Integer, which readLong and readInt cannot do.
        mDbId = (Long) in.readValue(Long.class.getClassLoader());
        mColorScheme = in.readString();
        mFontSize = (Integer) in.readValue(Integer.class.getClassLoader());
        mCharset = in.readString();
        mStartupSnippet = in.readParcelable(SnippetItem.class.getClassLoader());
        // The boolean travels as a single byte, 1 for true and 0 for false.
        mNeedShowTerminal = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(mDbId);
        dest.writeString(mColorScheme);
        dest.writeValue(mFontSize);
        dest.writeString(mCharset);
        dest.writeParcelable(mStartupSnippet, flags);
        dest.writeByte((byte) (mNeedShowTerminal ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Settings the groups from {@code groupId} up to the root give to a config of this kind.
     */
    protected abstract ConnectionProperties resolveGroupProperties(long groupId);

    /**
     * Fills the settings left empty here from {@code other} (a group config).
     */
    public void patchConfig(ConnectionProperties other) {
        // Without a group config there is nothing to inherit.
        if (other == null) {
            return;
        }
        // Only empty settings take the group value. Anything set on this config wins.
        if (TextUtils.isEmpty(mColorScheme)) {
            mColorScheme = other.getColorScheme();
        }
        // A font size of zero or less counts as unset.
        if (mFontSize == null || mFontSize <= 0) {
            mFontSize = other.getFontSize();
        }
        if (TextUtils.isEmpty(mCharset)) {
            mCharset = other.getCharset();
        }
        if (mStartupSnippet == null) {
            mStartupSnippet = other.getStartupSnippet();
        }
    }

    /**
     * The value comes from the group chain alone, not from this config's own settings.
     */
    public String getMergedColorScheme(long groupId) {
        return resolveGroupProperties(groupId).getColorScheme();
    }

    public Integer getMergeFontSize(long groupId) {
        return resolveGroupProperties(groupId).getFontSize();
    }

    public String getMergedCharset(long groupId) {
        return resolveGroupProperties(groupId).getCharset();
    }

    public Long getDbId() {
        return mDbId;
    }

    public String getColorScheme() {
        return mColorScheme;
    }

    public void setColorScheme(String colorScheme) {
        mColorScheme = colorScheme;
    }

    public Integer getFontSize() {
        return mFontSize;
    }

    public void setFontSize(Integer fontSize) {
        mFontSize = fontSize;
    }

    public String getCharset() {
        return mCharset;
    }

    public void setCharset(String charset) {
        mCharset = charset;
    }

    public SnippetItem getStartupSnippet() {
        return mStartupSnippet;
    }

    public void setStartupSnippet(SnippetItem startupSnippet) {
        mStartupSnippet = startupSnippet;
    }

    /**
     * Whether the terminal screen opens once the session has started (false for sessions that
     * only run a snippet in the background).
     */
    public boolean isNeedShowTerminal() {
        return mNeedShowTerminal;
    }

    public void setNeedShowTerminal(boolean needShowTerminal) {
        mNeedShowTerminal = needShowTerminal;
    }
}

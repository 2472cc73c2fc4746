/*
 * Base for the telnet config models: it holds the color scheme, port, font size, charset and
 * cursor blink, which Gson maps to snake_case keys. Both the value constructor and the Parcel
 * constructor lowercase a non-empty color scheme. The value constructor also turns a null charset
 * into an empty string. Parceling writes the color scheme and charset as strings and the three
 * boxed values with writeValue, which keeps nulls, and subclasses append their own fields after
 * these.
 */
package com.server.auditor.ssh.client.synchronization.api.models.telnet.config;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public abstract class TelnetConfigWithoutForeign implements Parcelable {

    @Expose
    @SerializedName("color_scheme")
    private String mColorScheme;

    @Expose
    @SerializedName("port")
    private Integer mPort;

    @Expose
    @SerializedName("font_size")
    private Integer mFontSize;

    @Expose
    @SerializedName("charset")
    private String mCharset;

    @Expose
    @SerializedName("cursor_blink")
    private Boolean mCursorBlink;

    public TelnetConfigWithoutForeign(String colorScheme, Integer port, Integer fontSize, String charset,
                                      Boolean cursorBlink) {
        mColorScheme = colorScheme;
        // TextUtils.isEmpty covers both null and "", so "Monokai" becomes "monokai" while null
        // stays null.
        if (!TextUtils.isEmpty(mColorScheme)) {
            mColorScheme = mColorScheme.toLowerCase();
        }
        mPort = port;
        mFontSize = fontSize;
        // Only this constructor applies the empty-string default; the Parcel and no-argument paths
        // can leave mCharset null.
        mCharset = charset == null ? "" : charset;
        mCursorBlink = cursorBlink;
    }

    /**
     * The read order must match writeToParcel: scheme, charset, port, font size, then cursor
     * blink.
     */
    public TelnetConfigWithoutForeign(Parcel in) {
        mColorScheme = in.readString();
        if (!TextUtils.isEmpty(mColorScheme)) {
            mColorScheme = mColorScheme.toLowerCase();
        }
        mCharset = in.readString();
        mPort = (Integer) in.readValue(Integer.class.getClassLoader());
        mFontSize = (Integer) in.readValue(Integer.class.getClassLoader());
        mCursorBlink = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    /**
     * This constructor leaves every field null, so each getter can return null for objects built
     * this way.
     */
    public TelnetConfigWithoutForeign() {

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mColorScheme);
        dest.writeString(mCharset);
        dest.writeValue(mPort);
        dest.writeValue(mFontSize);
        dest.writeValue(mCursorBlink);
    }

    public String getCharset() {
        return mCharset;
    }

    public String getColorScheme() {
        return mColorScheme;
    }

    public Integer getFontSize() {
        return mFontSize;
    }

    public Integer getPort() {
        return mPort;
    }

    public Boolean isCursorBlink() {
        return mCursorBlink;
    }
}

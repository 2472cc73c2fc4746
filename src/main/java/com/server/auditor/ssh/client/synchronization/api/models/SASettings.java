/*
 * Moves the account's mobile settings between the default shared preferences and the sync API. The
 * Context constructor reads the preferences into the three fields and converts the color scheme to
 * the API's lower-case form. Gson or a Parcel can also fill the fields. apply writes them back
 * under the same preference keys, converting the scheme back and skipping values that are missing
 * or unusable.
 */
package com.server.auditor.ssh.client.synchronization.api.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.synchronization.api.VariablesConverter;

import com.valmenex.terminal.attr.ColorSchemes;

/**
 * The account-wide mobile settings kept on the server: whether keys and passwords
 * are synchronized, and the terminal color scheme and font size.
 */
public class SASettings implements Parcelable {

    public static final Parcelable.Creator<SASettings> CREATOR = new Parcelable.Creator<SASettings>() {
        @Override
        public SASettings createFromParcel(Parcel source) {
            return new SASettings(source);
        }

        @Override
        public SASettings[] newArray(int size) {
            return new SASettings[size];
        }
    };

    /**
     * All three fields are boxed, so a value absent from the server's JSON stays null and apply
     * leaves that preference unchanged.
     */
    @Expose
    @SerializedName("synchronize_key")
    private Boolean mSynchronizeKey;

    @Expose
    @SerializedName("color_scheme")
    private String mColorScheme;

    @Expose
    @SerializedName("font_size")
    private Integer mFontSize;

    // Reads the current local settings.
    public SASettings(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true when the preference has never been written.
        mSynchronizeKey = preferences.getBoolean(
                context.getString(R.string.settings_key_sync_identities), true);
        // Lower-cased with Locale.ENGLISH, so the result does not vary with the device locale.
        // When no scheme is stored, the fallback scheme's name is converted instead.
        mColorScheme = VariablesConverter.deconvertToAPIColorScheme(
                preferences.getString("color_scheme_settings", ColorSchemes.getFallbackName()));
        try {
            // The font size is stored as a string preference. A value such as "abc" throws
            // NumberFormatException and leaves mFontSize null, which apply then skips.
            mFontSize = Integer.valueOf(preferences.getString("fontSize", "8"));
        } catch (NumberFormatException e) {
            mFontSize = null;
        }
    }

    protected SASettings(Parcel in) {
        // readValue is paired with writeValue so that null Booleans and Integers survive the trip,
        // and the read order must match writeToParcel.
        mSynchronizeKey = (Boolean) in.readValue(Boolean.class.getClassLoader());
        mColorScheme = in.readString();
        mFontSize = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    // Stores the settings received from the server as the local ones.
    public void apply(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        if (mSynchronizeKey != null) {
            editor.putBoolean(context.getString(R.string.settings_key_sync_identities), mSynchronizeKey);
        }
        // Matches the default scheme's name case-insensitively and returns its display form.
        // Otherwise it returns the canonical name, or the value as received when there is none.
        String colorScheme = VariablesConverter.convertFromApiColorScheme(mColorScheme);
        if (!TextUtils.isEmpty(colorScheme)) {
            editor.putString("color_scheme_settings", colorScheme);
        }
        // Zero and negative sizes are ignored along with null, so such a server value leaves the
        // stored size as it was.
        if (mFontSize != null && mFontSize > 0) {
            editor.putString("fontSize", String.valueOf(mFontSize));
        }
        // apply() updates the in-memory preferences at once and writes them to disk in the
        // background.
        editor.apply();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(mSynchronizeKey);
        dest.writeString(mColorScheme);
        dest.writeValue(mFontSize);
    }
}

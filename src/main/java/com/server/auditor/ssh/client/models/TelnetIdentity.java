/*
 * Holds a telnet login's title, username, password, visibility flag and optional database id, and
 * lets it be passed between Android components as a Parcelable. The parcel constructor rebuilds an
 * instance by reading fields in the same order writeToParcel writes them. patchTelnetIdentity
 * fills in missing credentials from another instance.
 */
package com.server.auditor.ssh.client.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class TelnetIdentity implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TelnetIdentity> CREATOR = new Creator<TelnetIdentity>() {
        @Override
        public TelnetIdentity createFromParcel(Parcel in) {
            return new TelnetIdentity(in);
        }

        @Override
        public TelnetIdentity[] newArray(int size) {
            return new TelnetIdentity[size];
        }
    };

    /**
     * Stays null when no database id was given; getId then reports -1.
     */
    private Long mDbId = null;
    private String mTitle;
    private String mUsername;
    private boolean mIsVisible;
    private String mPassword;

    public TelnetIdentity() {
    }

    public TelnetIdentity(String title, String username, String password, long id, boolean visibility) {
        mPassword = password;
        mTitle = title;
        mUsername = username;
        mDbId = id;
        mIsVisible = visibility;
    }

    /**
     * Leaves mDbId null, so getId returns -1, and sets a fixed title.
     */
    public TelnetIdentity(String username, String password, boolean visibility) {
        mTitle = "invisible";
        mPassword = password;
        mUsername = username;
        mIsVisible = visibility;
    }

    /**
     * The read order must match writeToParcel exactly (title, username, id, visibility byte,
     * password), or fields are read into the wrong members.
     */
    protected TelnetIdentity(Parcel in) {
        mTitle = in.readString();
        mUsername = in.readString();
        mDbId = (Long) in.readValue(Long.class.getClassLoader());
        mIsVisible = in.readByte() != 0;
        mPassword = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mTitle);
        dest.writeString(mUsername);
        // writeValue is used because it can write a null Long, which readValue restores as null.
        dest.writeValue(mDbId);
        dest.writeByte((byte) (mIsVisible ? 1 : 0));
        dest.writeString(mPassword);
    }

    public long getId() {
        // For example, an instance from the three-argument constructor returns -1, while one built
        // with id 5 returns 5.
        return mDbId == null ? -1 : mDbId;
    }

    public String getPassword() {
        return mPassword;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getUsername() {
        return mUsername;
    }

    public boolean isVisible() {
        return mIsVisible;
    }

    /**
     * Only an empty or null username or password is copied from the argument, and existing values
     * are kept. Title, visibility and id are never changed.
     */
    public void patchTelnetIdentity(TelnetIdentity telnetIdentity) {
        if (telnetIdentity == null) {
            return;
        }
        if (TextUtils.isEmpty(this.getUsername())) {
            this.setUsername(telnetIdentity.getUsername());
        }
        if (TextUtils.isEmpty(this.getPassword())) {
            this.setPassword(telnetIdentity.getPassword());
        }
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public void setVisible(boolean visible) {
        mIsVisible = visible;
    }
}

/*
 * Implements Authentication for the identity model and parcels it. The password is stored in
 * whatever form it was given and decrypted with AppCipher on each getPassword call, so getType,
 * equals and hashCode all work on the clear text. The SSH key is compared by its database id
 * alone. Parcelling writes the stored password form, not the decrypted one.
 */
package com.server.auditor.ssh.client.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.server.auditor.ssh.client.crypto.AppCipher;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;

/**
 * App model of an identity: a user name with a password and/or an SSH key. A visible identity is
 * one the user keeps in the identities list; an invisible one belongs to a single config.
 */
public class Identity implements Authentication, Parcelable {

    /**
     * Null until the identity is stored; getId reports that as -1.
     */
    private Long mId = null;
    private String mTitle;
    private String mUsername;
    private String mPassword;
    private SshKeyDBModel mSshKey;
    /**
     * False for an identity tied to one config, such as those UsedHost builds from history rows.
     */
    private boolean mIsVisible;

    public Identity() {
    }

    public Identity(String username, String password, SshKeyDBModel sshKey, boolean visible) {
        mUsername = username;
        mPassword = password;
        mSshKey = sshKey;
        mIsVisible = visible;
    }

    public Identity(String title, String username, String password, SshKeyDBModel sshKey,
                    long id, boolean visible) {
        this(username, password, sshKey, visible);
        mTitle = title;
        mId = id;
    }

    protected Identity(Parcel in) {
        mId = (Long) in.readValue(Long.class.getClassLoader());
        mTitle = in.readString();
        mUsername = in.readString();
        mPassword = in.readString();
        mSshKey = in.readParcelable(SshKeyDBModel.class.getClassLoader());
        mIsVisible = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(mId);
        dest.writeString(mTitle);
        dest.writeString(mUsername);
        dest.writeString(mPassword);
        dest.writeParcelable(mSshKey, flags);
        dest.writeByte((byte) (mIsVisible ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Identity> CREATOR = new Creator<Identity>() {
        @Override
        public Identity createFromParcel(Parcel in) {
            return new Identity(in);
        }

        @Override
        public Identity[] newArray(int size) {
            return new Identity[size];
        }
    };

    @Override
    public Type getType() {
        // Tested on the decrypted text; e.g. a key with an empty password gives Key, and a
        // password with no key gives Password.
        boolean hasPassword = !TextUtils.isEmpty(getPassword());
        if (mSshKey != null) {
            return hasPassword ? Type.PasswordAndKey : Type.Key;
        }
        return hasPassword ? Type.Password : Type.None;
    }

    /**
     * Local database id, or -1 for an identity that is not stored yet.
     */
    public long getId() {
        return mId == null ? -1 : mId;
    }

    public void setId(Long id) {
        mId = id;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    @Override
    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    /**
     * The password in clear; identities built from a host's connection data keep it encrypted in memory.
     */
    @Override
    public String getPassword() {
        // A new AppCipher is made on every call, so each read of the password decrypts again.
        return new AppCipher().decrypt(mPassword);
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    @Override
    public SshKeyDBModel getSshKey() {
        return mSshKey;
    }

    public void setSshKey(SshKeyDBModel sshKey) {
        mSshKey = sshKey;
    }

    public boolean isVisible() {
        return mIsVisible;
    }

    public void setVisible(boolean visible) {
        mIsVisible = visible;
    }

    private long getSshKeyId() {
        // -1 stands for no key, so two identities without keys match on this part.
        return mSshKey == null ? -1 : mSshKey.getIdInDatabase();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Identity that = (Identity) o;
        // Two SSH key models with the same database id count as the same key here even if their
        // contents differ; two unstored identities both report id -1 and are told apart only by
        // the other fields.
        return getId() == that.getId()
                && mIsVisible == that.mIsVisible
                && getSshKeyId() == that.getSshKeyId()
                && TextUtils.equals(mTitle, that.mTitle)
                && TextUtils.equals(mUsername, that.mUsername)
                && TextUtils.equals(getPassword(), that.getPassword());
    }

    @Override
    public int hashCode() {
        long id = getId();
        // Folds the 64-bit id into an int: high 32 bits XOR low 32 bits; an id of -1 gives 0.
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (mTitle != null ? mTitle.hashCode() : 0);
        result = 31 * result + (mUsername != null ? mUsername.hashCode() : 0);
        // The key is left out of the hash, which stays consistent with equals because equal
        // identities still hash alike.
        result = 31 * result + (mPassword != null ? getPassword().hashCode() : 0);
        result = 31 * result + (mIsVisible ? 1 : 0);
        return result;
    }
}

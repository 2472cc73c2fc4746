/*
 * Holds one SSH key (label, passphrase, private key, public key, timestamp) as a synchronized
 * database row and as a Parcel. The passphrase and private key fields hold whatever text they were
 * given. Their getters pass them through AppCipher.decrypt. toContentValues, writeToParcel and the
 * Parcel constructor copy the raw field values instead. Comparison with server data goes through
 * equalsByLabelPrivatePublicAndPassphrase.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.server.auditor.ssh.client.crypto.AppCipher;
import com.server.auditor.ssh.client.synchronization.api.models.ssh.key.SshKeyFullData;

public class SshKeyDBModel extends SyncableModel implements Parcelable {

    public static final Creator<SshKeyDBModel> CREATOR = new Creator<SshKeyDBModel>() {
        @Override
        public SshKeyDBModel createFromParcel(Parcel in) {
            return new SshKeyDBModel(in);
        }

        @Override
        public SshKeyDBModel[] newArray(int size) {
            return new SshKeyDBModel[size];
        }
    };

    private String mLabel;
    private String mPassphrase;
    private String mPrivateKey;
    private String mPublicKey;
    private String mDateTime;

    public SshKeyDBModel(String label, String passphrase, String privateKey, String publicKey) {
        // A null private key is refused before any field is set. The other value constructors all
        // chain here, so each keeps this rule; the Cursor and Parcel paths do not check it.
        if (privateKey == null) {
            throw new NullPointerException("private key is null");
        }
        mLabel = label;
        mPassphrase = passphrase;
        mPrivateKey = privateKey;
        mPublicKey = publicKey;
    }

    public SshKeyDBModel(String label, String passphrase, String privateKey, String publicKey, String dateTime) {
        this(label, passphrase, privateKey, publicKey);
        mDateTime = dateTime;
    }

    public SshKeyDBModel(String label, String passphrase, String privateKey, String publicKey, String dateTime,
                         long idOnServer, int status) {
        // Sets the sync fields directly, so the update time stays null.
        this(label, passphrase, privateKey, publicKey, dateTime);
        mIdOnServer = idOnServer;
        mStatus = status;
    }

    public SshKeyDBModel(Cursor cursor) {
        super(cursor);
        mLabel = cursor.getString(cursor.getColumnIndex("label"));
        mPassphrase = cursor.getString(cursor.getColumnIndex("passPhrase"));
        mPrivateKey = cursor.getString(cursor.getColumnIndex("privateKey"));
        mPublicKey = cursor.getString(cursor.getColumnIndex("publicKey"));
        mDateTime = cursor.getString(cursor.getColumnIndex("date_time"));
    }

    protected SshKeyDBModel(Parcel in) {
        super(in);
        mLabel = in.readString();
        mPassphrase = in.readString();
        mPrivateKey = in.readString();
        mPublicKey = in.readString();
        mDateTime = in.readString();
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        values.put("label", mLabel);
        // Values are stored as held in the fields, without decrypting.
        values.put("passPhrase", mPassphrase);
        values.put("privateKey", mPrivateKey);
        values.put("publicKey", mPublicKey);
        values.put("date_time", mDateTime);
        return values;
    }

    public boolean equalsByLabelPrivatePublicAndPassphrase(SshKeyFullData key) {
        // On this side the private key and passphrase go through the decrypting getters, while the
        // label and public key compare the raw fields. The other key's values are compared as its
        // getters return them, and TextUtils.equals counts two nulls as equal.
        return TextUtils.equals(mLabel, key.getLabel())
                && TextUtils.equals(getPrivateKey(), key.getPrivateKey())
                && TextUtils.equals(mPublicKey, key.getPublicKey())
                && TextUtils.equals(getPassphrase(), key.getPassphrase());
    }

    /**
     * Marks a key that came from the server under the label of another local key:
     * it is kept beside the local one under a distinct label.
     */
    public void setBackuped() {
        // Example: a key labeled "work" becomes "work (backup)"; calling it twice gives "work
        // (backup) (backup)".
        mLabel = String.format("%s (backup)", mLabel);
    }

    public String getLabel() {
        return mLabel;
    }

    public void setLabel(String label) {
        mLabel = label;
    }

    /**
     * The passphrase in clear; keys built from a host's connection data keep it encrypted in memory.
     */
    public String getPassphrase() {
        // A new AppCipher is created on each call.
        return new AppCipher().decrypt(mPassphrase);
    }

    /**
     * The private key in clear; keys built from a host's connection data keep it encrypted in memory.
     */
    public String getPrivateKey() {
        return new AppCipher().decrypt(mPrivateKey);
    }

    public String getPublicKey() {
        return mPublicKey;
    }

    public String getDateTime() {
        return mDateTime;
    }

    public void setDateTime(String dateTime) {
        mDateTime = dateTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order matches SyncableModel(Parcel) for the first four values and this class's
        // Parcel constructor for the rest; the passphrase and private key are written as held, not
        // decrypted.
        dest.writeLong(mId);
        dest.writeLong(mIdOnServer);
        dest.writeString(mUpdateAtTime);
        dest.writeInt(mStatus);
        dest.writeString(mLabel);
        dest.writeString(mPassphrase);
        dest.writeString(mPrivateKey);
        dest.writeString(mPublicKey);
        dest.writeString(mDateTime);
    }

    // The key as the editors show it when attached (IdentityEditorLayout)
    @Override
    public String toString() {
        return mLabel;
    }
}

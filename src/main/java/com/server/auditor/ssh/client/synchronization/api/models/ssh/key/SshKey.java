/*
 * Holds one SSH key's label, passphrase, private key and public key as public strings that Gson
 * maps to the JSON names label, passphrase, private_key and public_key. Instances are built from a
 * database model, from four explicit strings, or from a Parcel, and subclasses add sync metadata
 * such as ids, timestamps or a set name. The Parcel constructor and writeToParcel move the four
 * strings in one fixed order, and subclasses add their own values after them, so both sides must
 * change together.
 */
package com.server.auditor.ssh.client.synchronization.api.models.ssh.key;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.annotations.FieldMarker;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;

public class SshKey implements Parcelable {

    @SerializedName("label")
    @Expose
    @FieldMarker
    public String mLabel;

    @SerializedName("passphrase")
    @Expose
    @FieldMarker
    public String mPassphrase;

    @SerializedName("private_key")
    @Expose
    @FieldMarker
    public String mPrivateKey;

    @SerializedName("public_key")
    @Expose
    @FieldMarker
    public String mPublicKey;

    public SshKey() {
    }

    /**
     * Reads the strings in the order writeToParcel writes them; a subclass calls this first and
     * then reads its extra values.
     */
    protected SshKey(Parcel in) {
        mLabel = in.readString();
        mPassphrase = in.readString();
        mPrivateKey = in.readString();
        mPublicKey = in.readString();
    }

    /**
     * Each null from the database model becomes an empty string; for example, a model with no
     * passphrase gives mPassphrase "".
     */
    public SshKey(SshKeyDBModel sshKey) {
        if (sshKey.getLabel() != null) {
            mLabel = sshKey.getLabel();
        } else {
            mLabel = "";
        }
        if (sshKey.getPassphrase() != null) {
            mPassphrase = sshKey.getPassphrase();
        } else {
            mPassphrase = "";
        }
        if (sshKey.getPrivateKey() != null) {
            mPrivateKey = sshKey.getPrivateKey();
        } else {
            mPrivateKey = "";
        }
        if (sshKey.getPublicKey() != null) {
            this.mPublicKey = sshKey.getPublicKey();
        } else {
            this.mPublicKey = "";
        }
    }

    /**
     * Stores the values as given, nulls included; the bulk subclasses are built through this path.
     */
    public SshKey(String mLabel, String mPassphrase, String mPrivateKey, String mPublicKey) {
        this.mLabel = mLabel;
        this.mPassphrase = mPassphrase;
        this.mPrivateKey = mPrivateKey;
        this.mPublicKey = mPublicKey;
    }

    public String getLabel() {
        return mLabel;
    }

    public String getPassphrase() {
        return mPassphrase;
    }

    public String getPrivateKey() {
        return mPrivateKey;
    }

    public String getPublicKey() {
        return mPublicKey;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mLabel);
        dest.writeString(mPassphrase);
        dest.writeString(mPrivateKey);
        dest.writeString(mPublicKey);
    }
}

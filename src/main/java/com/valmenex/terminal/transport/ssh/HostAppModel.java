/*
 * Holds the details for one host: address, port, username, password, key pair, passphrase and key
 * label. It can cross Android component boundaries as a Parcelable. writeToParcel and the Parcel
 * constructor must use the same field order, which differs from the order of the public
 * constructor's arguments.
 */
package com.valmenex.terminal.transport.ssh;

import android.os.Parcel;
import android.os.Parcelable;

public class HostAppModel implements Parcelable {
    private String mHost;
    private int mPort;
    private String mUsername;
    private String mPassword;
    private String mPrivateKey;
    private String mPublicKey;
    private String mPassphrase;
    private String mSshKeyLabel;

    /**
     * Argument order puts the key label before the private key, while the parcel writes it last.
     */
    public HostAppModel(String mHost, int mPort, String mUserName, String mPassword, String mSshKeyLabel, String mPrivateKey, String mPublicKey, String mPassphrase) {
        this.mHost = mHost;
        this.mPort = mPort;
        this.mUsername = mUserName;
        this.mSshKeyLabel = mSshKeyLabel;
        this.mPassword = mPassword;
        this.mPrivateKey = mPrivateKey;
        this.mPublicKey = mPublicKey;
        this.mPassphrase = mPassphrase;
    }

    public String getHost() {
        return mHost;
    }

    public void setHost(String mHost) {
        this.mHost = mHost;
    }

    public int getPort() {
        return mPort;
    }

    public void setPort(int mPort) {
        this.mPort = mPort;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String mUsername) {
        this.mUsername = mUsername;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String mPassword) {
        this.mPassword = mPassword;
    }

    /**
     * The label has no setter; it is set only by a constructor.
     */
    public String getSshKeyLabel() {
        return mSshKeyLabel;
    }

    public String getPrivateKey() {
        return mPrivateKey;
    }

    public void setPrivateKey(String mPrivateKey) {
        this.mPrivateKey = mPrivateKey;
    }

    public String getPublicKey() {
        return mPublicKey;
    }

    public void setPublicKey(String mPublicKey) {
        this.mPublicKey = mPublicKey;
    }

    public String getPassphrase() {
        return mPassphrase;
    }

    public void setPassphrase(String mPassphrase) {
        this.mPassphrase = mPassphrase;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order: host, port, username, password, private key, public key, passphrase, label. Any
        // change must be mirrored in the Parcel constructor, or values land in the wrong fields.
        dest.writeString(this.mHost);
        dest.writeInt(this.mPort);
        dest.writeString(this.mUsername);
        dest.writeString(this.mPassword);
        dest.writeString(this.mPrivateKey);
        dest.writeString(this.mPublicKey);
        dest.writeString(this.mPassphrase);
        dest.writeString(this.mSshKeyLabel);
    }

    protected HostAppModel(Parcel in) {
        // Reads fields in exactly the order writeToParcel wrote them.
        this.mHost = in.readString();
        this.mPort = in.readInt();
        this.mUsername = in.readString();
        this.mPassword = in.readString();
        this.mPrivateKey = in.readString();
        this.mPublicKey = in.readString();
        this.mPassphrase = in.readString();
        this.mSshKeyLabel = in.readString();
    }

    /**
     * Android looks up this static field to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<HostAppModel> CREATOR = new Creator<HostAppModel>() {
        @Override
        public HostAppModel createFromParcel(Parcel source) {
            return new HostAppModel(source);
        }

        @Override
        public HostAppModel[] newArray(int size) {
            return new HostAppModel[size];
        }
    };
}

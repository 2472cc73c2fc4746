/*
 * Holds everything a sign-up sends: email, both password fields and the store purchase details.
 * The one-argument constructor fills only the email, and the other seven fields stay null.
 * Instances travel between components as a Parcel of eight strings, written and read in one fixed
 * order.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Account registration request; with the email alone it asks for a password reset.
 */
public class User implements Parcelable {

    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(Parcel source) {
            return new User(source);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    /**
     * The JSON key is email even though the field and getter say username.
     */
    @Expose
    @SerializedName("email")
    private String mUsername;

    /**
     * Both password entries are sent as given; nothing here checks that they match.
     */
    @Expose
    @SerializedName("password1")
    private String mPassword1;

    @Expose
    @SerializedName("password2")
    private String mPassword2;

    @Expose
    @SerializedName("platform")
    private String mPlatform;

    @Expose
    @SerializedName("purchase_token")
    private String mPurchaseToken;

    @Expose
    @SerializedName("sku")
    private String mSubscriptionSku;

    @Expose
    @SerializedName("order_id")
    private String mOrderId;

    @Expose
    @SerializedName("package_name")
    private String mPackageName;

    /**
     * Only the email is set; the other seven fields stay null.
     */
    public User(String username) {
        mUsername = username;
    }

    public User(String username, String password1, String password2, String platform,
                String purchaseToken, String subscriptionSku, String orderId, String packageName) {
        mUsername = username;
        mPassword1 = password1;
        mPassword2 = password2;
        mPlatform = platform;
        mPurchaseToken = purchaseToken;
        mSubscriptionSku = subscriptionSku;
        mOrderId = orderId;
        mPackageName = packageName;
    }

    /**
     * Reads the eight strings in exactly the order writeToParcel writes them; reordering either
     * side mixes up fields, for example password2 landing in the platform field.
     */
    protected User(Parcel in) {
        mUsername = in.readString();
        mPassword1 = in.readString();
        mPassword2 = in.readString();
        mPlatform = in.readString();
        mPurchaseToken = in.readString();
        mSubscriptionSku = in.readString();
        mOrderId = in.readString();
        mPackageName = in.readString();
    }

    /**
     * Getters exist only for the email and the two passwords; the purchase fields are write-only
     * from here.
     */
    public String getUsername() {
        return mUsername;
    }

    public String getPassword1() {
        return mPassword1;
    }

    public String getPassword2() {
        return mPassword2;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mUsername);
        dest.writeString(mPassword1);
        dest.writeString(mPassword2);
        dest.writeString(mPlatform);
        dest.writeString(mPurchaseToken);
        dest.writeString(mSubscriptionSku);
        dest.writeString(mOrderId);
        dest.writeString(mPackageName);
    }
}

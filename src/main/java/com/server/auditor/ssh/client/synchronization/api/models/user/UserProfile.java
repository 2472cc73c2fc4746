/*
 * Carries the account profile that Gson reads from a server reply, exposing it only through
 * getters, and lets it cross Android components as a Parcelable. writeToParcel and the Parcel
 * constructor share a fixed order: id, user id, key hash, pro flag, email-verified flag,
 * updated-at, two-factor flag. Booleans travel as one byte each, 1 for true and 0 for false.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserProfile implements Parcelable {

    public static final Creator<UserProfile> CREATOR = new Creator<UserProfile>() {
        @Override
        public UserProfile createFromParcel(Parcel in) {
            return new UserProfile(in);
        }

        @Override
        public UserProfile[] newArray(int size) {
            return new UserProfile[size];
        }
    };

    @SerializedName("user_id")
    private Integer mUserId = null;

    @Expose
    @SerializedName("id")
    private int mId;

    @Expose
    @SerializedName("key_sha512")
    private String mKeySha;

    @Expose
    @SerializedName("pro_mode")
    private boolean mIsProMode;

    @Expose
    @SerializedName("is_email_confirmed")
    private boolean mIsEmailVerified;

    @Expose
    @SerializedName("updated_at")
    private String mUpdatedAt;

    @SerializedName("two_factor_auth")
    private boolean mIsTwoFactorAuth;

    public UserProfile() {
    }

    protected UserProfile(Parcel in) {
        mId = in.readInt();
        // readValue pairs with writeValue, which keeps a null user id null instead of turning it
        // into 0.
        mUserId = (Integer) in.readValue(Integer.class.getClassLoader());
        mKeySha = in.readString();
        // Any nonzero byte reads as true, so a written 0x01 comes back true and 0x00 false.
        mIsProMode = in.readByte() != 0x00;
        mIsEmailVerified = in.readByte() != 0x00;
        mUpdatedAt = in.readString();
        mIsTwoFactorAuth = in.readByte() != 0x00;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes in the order the Parcel constructor reads.
        dest.writeInt(mId);
        dest.writeValue(mUserId);
        dest.writeString(mKeySha);
        dest.writeByte((byte) (mIsProMode ? 0x01 : 0x00));
        dest.writeByte((byte) (mIsEmailVerified ? 0x01 : 0x00));
        dest.writeString(mUpdatedAt);
        dest.writeByte((byte) (mIsTwoFactorAuth ? 0x01 : 0x00));
    }

    public int getId() {
        return mId;
    }

    public String getKeySha() {
        return mKeySha;
    }

    public String getUpdatedAt() {
        return mUpdatedAt;
    }

    @Nullable
    public Integer getUserId() {
        return mUserId;
    }

    public boolean isEmailVerified() {
        return mIsEmailVerified;
    }

    public boolean isProMode() {
        return mIsProMode;
    }

    public boolean isTwoFactorAuth() {
        return mIsTwoFactorAuth;
    }
}

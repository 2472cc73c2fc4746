/*
 * Builds the telnet config payload for a bulk sync request by adding an identity reference and an
 * update time to the shared telnet settings. The constructor resolves the identity id the way
 * tag-host links do. A remote id with a local identity stays a Long; otherwise it becomes a string
 * into the payload's identity set. The id is cleared entirely while identities are not synced. A
 * transient flag records which form was chosen, and parceling writes it after the base settings
 * and before the id.
 */
package com.server.auditor.ssh.client.synchronization.api.models.telnet.config;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;

public class TelnetConfigBulk extends TelnetConfigWithoutForeign implements Parcelable {

    /**
     * Holds a Long, an "identity_set/<id>" string or null, depending on the constructor's checks
     * or setIdentityId.
     */
    @Expose
    @SerializedName("identity")
    private Object mIdentityId;


    @Expose
    @SerializedName("updated_at")
    public String mUpdatedAt;

    /**
     * Transient, so Gson leaves it out; it is true when mIdentityId was rewritten to the
     * identity_set string.
     */
    private transient boolean mLocalIdentityId = false;

    public TelnetConfigBulk(String colorScheme, Integer port, Integer fontSize, Boolean cursorBlink, String charset,
                            Long identityId, String updatedAt) {
        super(colorScheme, port, fontSize, charset, cursorBlink);

        mIdentityId = identityId;
        mUpdatedAt = updatedAt;
        // Example: identity 5 with no local identity found by remote id gives "identity_set/5". A
        // null id skips the lookup and stays null.
        if (identityId != null
                && (IdentityDBModel) AdapterRegistry.getInstance().getIdentityDbAdapter().getItemByRemoteId(identityId) == null) {
            mIdentityId = String.format("%s/%s", "identity_set", mIdentityId);
            mLocalIdentityId = true;
        }

        // This check runs last, so it clears the id whether it was a Long or a rewritten string;
        // the flag stays as it was set.
        if (!SyncServiceHelper.isIdentitySynced()) {
            mIdentityId = null;
        }
    }

    public TelnetConfigBulk(Parcel in) {
        super(in);

        // The flag is stored as a one-element boolean array ahead of the id value, matching
        // writeToParcel.
        boolean[] arrayBool = new boolean[1];
        in.readBooleanArray(arrayBool);
        mLocalIdentityId = arrayBool[0];

        if (mLocalIdentityId) {
            mIdentityId = in.readValue(String.class.getClassLoader());
        } else {
            mIdentityId = in.readValue(Long.class.getClassLoader());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setIdentityId(Object id) {
        mIdentityId = id;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        // The write order must mirror the Parcel constructor: base fields, then the flag array,
        // then the id through writeValue.
        boolean[] sourceBoolArray = new boolean[1];
        sourceBoolArray[0] = mLocalIdentityId;
        dest.writeBooleanArray(sourceBoolArray);

        dest.writeValue(mIdentityId);
    }

    public static final Parcelable.Creator<TelnetConfigBulk> CREATOR =
            new Parcelable.Creator<TelnetConfigBulk>() {
                @Override
                public TelnetConfigBulk createFromParcel(Parcel source) {
                    return new TelnetConfigBulk(source);
                }

                @Override
                public TelnetConfigBulk[] newArray(int size) {
                    return new TelnetConfigBulk[size];
                }
            };
}

/*
 * A telnet config bulk item that also carries the local database id under local_id. BULK_CREATOR
 * maps a TelnetRemoteConfigDBModel field by field and converts the stored color scheme to its API
 * form with VariablesConverter. It hands the model's identity id to the parent, which may rewrite
 * or clear it. Parceling appends mId after the parent's fields and reads it back in the same
 * position.
 */
package com.server.auditor.ssh.client.synchronization.api.models.telnet.config;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.config.TelnetRemoteConfigDBModel;
import com.server.auditor.ssh.client.synchronization.api.VariablesConverter;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

import org.apache.commons.lang3.Validate;

public class TelnetConfigBulkLocal extends TelnetConfigBulk implements Parcelable {

    public static final Parcelable.Creator<TelnetConfigBulkLocal> CREATOR =
            new Parcelable.Creator<TelnetConfigBulkLocal>() {
                @Override
                public TelnetConfigBulkLocal createFromParcel(Parcel source) {
                    return new TelnetConfigBulkLocal(source);
                }

                @Override
                public TelnetConfigBulkLocal[] newArray(int size) {
                    return new TelnetConfigBulkLocal[size];
                }
            };

    /**
     * The local database row id, filled from getIdInDatabase by BULK_CREATOR.
     */
    @Expose
    @SerializedName("local_id")
    private Long mId;

    /**
     * The parameters run charset then cursorBlink, but the parent takes cursorBlink then charset,
     * so the super call swaps them back into place.
     */
    public TelnetConfigBulkLocal(String colorScheme, Integer port, Integer fontSize, String charset, Boolean cursorBlink,
                                 Long itemId, Long identityId, String updatedAt) {
        super(colorScheme, port, fontSize, cursorBlink, charset, identityId, updatedAt);
        mId = itemId;
    }

    public TelnetConfigBulkLocal(Parcel in) {
        super(in);
        mId = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(mId);
    }

    public static final BulkApiAdapter.BulkItemCreator<TelnetConfigBulk, TelnetRemoteConfigDBModel> BULK_CREATOR =
            new BulkApiAdapter.BulkItemCreator<TelnetConfigBulk, TelnetRemoteConfigDBModel>() {
                @Override
                public TelnetConfigBulk createItem(TelnetRemoteConfigDBModel dbModel) {
                    // Validate.notNull throws NullPointerException on a null model before any
                    // getter runs.
                    Validate.notNull(dbModel);
                    // The base constructor then lowercases the converted color scheme and turns a
                    // null charset into an empty string.
                    return new TelnetConfigBulkLocal(
                            VariablesConverter.deconvertToAPIColorScheme(dbModel.getColorScheme()),
                            dbModel.getPort(),
                            dbModel.getFontSize(),
                            dbModel.getCharset(),
                            dbModel.isIsCursorBlink(),
                            dbModel.getIdInDatabase(),
                            dbModel.getIdentityId(),
                            dbModel.getUpdatedAtTime()
                    );
                }
            };
}

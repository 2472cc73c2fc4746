/*
 * A telnet config bulk item that carries the server-side id under id. BULK_CREATOR maps a
 * TelnetRemoteConfigDBModel field by field, converting the stored color scheme to its API form
 * with VariablesConverter and taking the id from getIdOnServer. The model's identity id goes to
 * the parent, which may rewrite it as an identity_set string or clear it when identities are not
 * synced. Parceling appends mId after the parent's fields and reads it back in the same position.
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

public class TelnetConfigBulkRemote extends TelnetConfigBulk implements Parcelable {

    /**
     * The server id of the config, filled from getIdOnServer by BULK_CREATOR.
     */
    @Expose
    @SerializedName("id")
    private Long mId;

    public static final BulkApiAdapter.BulkItemCreator<TelnetConfigBulk, TelnetRemoteConfigDBModel> BULK_CREATOR =
            new BulkApiAdapter.BulkItemCreator<TelnetConfigBulk, TelnetRemoteConfigDBModel>() {
                @Override
                public TelnetConfigBulk createItem(TelnetRemoteConfigDBModel dbModel) {
                    // Validate.notNull throws NullPointerException on a null model before any
                    // getter runs.
                    Validate.notNull(dbModel);
                    return new TelnetConfigBulkRemote(
                            VariablesConverter.deconvertToAPIColorScheme(dbModel.getColorScheme()),
                            dbModel.getPort(),
                            dbModel.getFontSize(),
                            dbModel.getCharset(),
                            dbModel.isIsCursorBlink(),
                            dbModel.getIdOnServer(),
                            dbModel.getIdentityId(),
                            dbModel.getUpdatedAtTime()
                    );
                }
            };

    public static final Parcelable.Creator<TelnetConfigBulkRemote> CREATOR =
            new Parcelable.Creator<TelnetConfigBulkRemote>() {
                @Override
                public TelnetConfigBulkRemote createFromParcel(Parcel source) {
                    return new TelnetConfigBulkRemote(source);
                }

                @Override
                public TelnetConfigBulkRemote[] newArray(int size) {
                    return new TelnetConfigBulkRemote[size];
                }
            };


    /**
     * As in the local flavour, charset precedes cursorBlink here and the super call passes them in
     * the parent's reversed order.
     */
    public TelnetConfigBulkRemote(String colorScheme, Integer port, Integer fontSize, String charset, Boolean cursorBlink,
                                  Long itemId, Long identityId, String updatedAt) {
        super(colorScheme, port, fontSize, cursorBlink, charset, identityId, updatedAt);
        mId = itemId;
    }

    public TelnetConfigBulkRemote(Parcel in) {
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
}

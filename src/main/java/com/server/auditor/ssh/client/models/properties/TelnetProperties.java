/*
 * Holds the telnet settings of a connection: the port, identity, common terminal settings and a
 * nullable cursor-blink flag. It turns them into a new telnet config row. Group settings come from
 * the telnet group patcher and the default port is 23, while patchConfig is inherited unchanged
 * from the remote base class.
 */
package com.server.auditor.ssh.client.models.properties;

import android.os.Parcel;

import com.server.auditor.ssh.client.database.models.config.TelnetRemoteConfigDBModel;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.utils.groupconfig.TelnetGroupConfigPatcher;

/**
 * Telnet config of a connection.
 */
public class TelnetProperties extends ConnectionRemoteProperties {

    /**
     * Null means not set; it is written with writeValue so the null survives the parcel.
     */
    private Boolean mIsCursorBlink;

    public TelnetProperties() {
    }

    public TelnetProperties(long dbId, String colorScheme, Integer fontSize, String charset,
                            Integer port, Identity identity) {
        // A telnet config built here carries no startup snippet.
        super(dbId, colorScheme, fontSize, charset, null, port, identity);
    }

    /**
     * The cursor-blink flag is read last, after all the remote fields, matching writeToParcel.
     */
    protected TelnetProperties(Parcel in) {
        super(in);
        mIsCursorBlink = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeValue(mIsCursorBlink);
    }

    public static final Creator<TelnetProperties> CREATOR = new Creator<TelnetProperties>() {
        @Override
        public TelnetProperties createFromParcel(Parcel in) {
            return new TelnetProperties(in);
        }

        @Override
        public TelnetProperties[] newArray(int size) {
            return new TelnetProperties[size];
        }
    };

    @Override
    protected int getDefaultPort() {
        return 23;
    }

    @Override
    protected ConnectionProperties resolveGroupProperties(long groupId) {
        return TelnetGroupConfigPatcher.resolveTelnetProperties(groupId);
    }

    /**
     * The config as a new row of the telnet configs table, linked to the already stored identity.
     */
    public TelnetRemoteConfigDBModel toDBModel() {
        // Only the identity is linked, and only when it is stored with an id above 0. No startup
        // snippet or row id is copied.
        TelnetRemoteConfigDBModel model = new TelnetRemoteConfigDBModel();
        model.setCharset(getCharset());
        model.setColorScheme(getColorScheme());
        model.setFontSize(getFontSize());
        model.setIsCursorBlink(isCursorBlink());
        model.setPort(getPort());
        if (mIdentity != null && mIdentity.getId() > 0) {
            model.setIdentityId(mIdentity.getId());
        }
        return model;
    }

    public Boolean isCursorBlink() {
        return mIsCursorBlink;
    }
}

/*
 * Holds one Telnet connection config as a syncable row. The cursor constructor reads each setting
 * through ConfigColumns, giving null for a missing or NULL column, and toContentValues writes the
 * same columns back after the base ones. getTelnetConfigDBModelWithExternalReferences reads a row
 * and swaps the identity's local id for its server id.
 */
package com.server.auditor.ssh.client.database.models.config;

import android.content.ContentValues;
import android.database.Cursor;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.SyncableModel;

public class TelnetRemoteConfigDBModel extends SyncableModel {

    /**
     * Settings are boxed so that null means unset; the identity id is a local row id except after
     * the external-reference swap.
     */
    private String mColorScheme;
    private String mCharset;
    private Integer mFontSize;
    private Integer mPort;
    private Boolean mIsCursorBlink;
    private Long mIdentityId;

    /**
     * Empty model with every setting null, filled later through the setters.
     */
    public TelnetRemoteConfigDBModel() {
    }

    public TelnetRemoteConfigDBModel(Cursor cursor) {
        super(cursor);
        mColorScheme = ConfigColumns.getString(cursor, "color_schema");
        mCharset = ConfigColumns.getString(cursor, "charset");
        mFontSize = ConfigColumns.getInteger(cursor, "font_size");
        mPort = ConfigColumns.getInteger(cursor, "port");
        mIsCursorBlink = ConfigColumns.getBoolean(cursor, "is_cursor_blink");
        mIdentityId = ConfigColumns.getLong(cursor, "identity_id");
    }

    /**
     * Model whose identity reference points at the server id of the identity, where the server knows it.
     */
    public static TelnetRemoteConfigDBModel getTelnetConfigDBModelWithExternalReferences(Cursor cursor) {
        TelnetRemoteConfigDBModel model = new TelnetRemoteConfigDBModel(cursor);
        // A null identity stays null; an identity with no local row, or with server id -1, keeps
        // its local id. For example, local identity 12 with server id 305 is written as 305.
        if (model.mIdentityId != null) {
            SyncableModel identity = AdapterRegistry.getInstance().getIdentityDbAdapter()
                    .getItemByLocalId(model.mIdentityId);
            if (identity != null && identity.getIdOnServer() != -1) {
                model.mIdentityId = identity.getIdOnServer();
            }
        }
        return model;
    }

    @Override
    public ContentValues toContentValues() {
        // Column names match the cursor constructor, so a stored row reads back with the same
        // values.
        ContentValues values = super.toContentValues();
        values.put("color_schema", mColorScheme);
        values.put("charset", mCharset);
        values.put("font_size", mFontSize);
        values.put("port", mPort);
        values.put("is_cursor_blink", mIsCursorBlink);
        values.put("identity_id", mIdentityId);
        return values;
    }

    public String getColorScheme() {
        return mColorScheme;
    }

    public void setColorScheme(String colorScheme) {
        mColorScheme = colorScheme;
    }

    public String getCharset() {
        return mCharset;
    }

    public void setCharset(String charset) {
        mCharset = charset;
    }

    public Integer getFontSize() {
        return mFontSize;
    }

    public void setFontSize(Integer fontSize) {
        mFontSize = fontSize;
    }

    public Integer getPort() {
        return mPort;
    }

    public void setPort(Integer port) {
        mPort = port;
    }

    public Boolean isIsCursorBlink() {
        return mIsCursorBlink;
    }

    public void setIsCursorBlink(Boolean isCursorBlink) {
        mIsCursorBlink = isCursorBlink;
    }

    public Long getIdentityId() {
        return mIdentityId;
    }

    public void setIdentityId(Long identityId) {
        mIdentityId = identityId;
    }
}

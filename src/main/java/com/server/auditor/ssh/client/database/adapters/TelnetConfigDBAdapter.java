/*
 * Maps telnet_config rows to TelnetRemoteConfigDBModel objects and converts one into the
 * TelnetConfigWithForeign sync payload, filling defaults for values that are not set.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentResolver;
import android.database.Cursor;

import com.server.auditor.ssh.client.database.models.config.TelnetRemoteConfigDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.telnet.config.TelnetConfigWithForeign;

public class TelnetConfigDBAdapter extends DbAdapterAbstract<TelnetRemoteConfigDBModel> {

    public static final String TABLE = "telnet_config";

    public TelnetConfigDBAdapter(ContentResolver contentResolver) {
        super(contentResolver);
    }

    @Override
    public TelnetRemoteConfigDBModel createItemFromCursor(Cursor cursor) {
        return new TelnetRemoteConfigDBModel(cursor);
    }

    @Override
    public TelnetRemoteConfigDBModel createItemFromCursorWithExternalReferences(Cursor cursor) {
        return TelnetRemoteConfigDBModel.getTelnetConfigDBModelWithExternalReferences(cursor);
    }

    public TelnetConfigWithForeign getApiModel(TelnetRemoteConfigDBModel item) {
        // Reloads by local id with the plain factory, not the external-references one used by the
        // other getApiModel methods, so the fields come straight from the stored row.
        TelnetRemoteConfigDBModel model = getItemByLocalId(item.getIdInDatabase());
        if (model == null) {
            return null;
        }
        // A null port or font size becomes 0 and a null cursor-blink flag becomes false, so a row
        // holding only a charset yields port 0, font size 0 and no blink.
        return new TelnetConfigWithForeign(model.getColorScheme(),
                model.getPort() != null ? model.getPort() : 0,
                model.getFontSize() != null ? model.getFontSize() : 0,
                model.getCharset(),
                Boolean.TRUE.equals(model.isIsCursorBlink()));
    }

    @Override
    protected String getTable() {
        return TABLE;
    }
}

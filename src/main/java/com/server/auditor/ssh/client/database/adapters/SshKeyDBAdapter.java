/*
 * Reads ssh_key rows, lists the not-deleted ones as SshKeyInfo entries, finds a key by label, and
 * changes a key's status by local id.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.keymanager.SshKeyInfo;

import java.util.ArrayList;
import java.util.List;

public class SshKeyDBAdapter extends DbAdapterAbstract<SshKeyDBModel> {

    public static final String TABLE = "ssh_key";

    public SshKeyDBAdapter(ContentResolver contentResolver) {
        super(contentResolver);
    }

    @Override
    public SshKeyDBModel createItemFromCursor(Cursor cursor) {
        return new SshKeyDBModel(cursor);
    }

    @Override
    public SshKeyDBModel createItemFromCursorWithExternalReferences(Cursor cursor) {
        return createItemFromCursor(cursor);
    }

    /**
     * The keys of the key storage, not deleted, for the keys list.
     */
    public List<SshKeyInfo> getStorageKeysItemListView() {
        List<SshKeyInfo> keys = new ArrayList<>();
        for (SshKeyDBModel model : getItemListWhichNotDeleted()) {
            keys.add(new SshKeyInfo(model));
        }
        return keys;
    }

    public SshKeyDBModel getStorageKeysByLabel(String label) {
        // sqlEscapeString wraps the label in single quotes and doubles inner quotes, so my'key
        // becomes 'my''key' and cannot end the literal early; rows with status 2 are ignored and
        // the text compare is case sensitive.
        return getItem(String.format("%s=%s AND %s!=2", "label", DatabaseUtils.sqlEscapeString(label), STATUS));
    }

    public boolean isSshKeyExists(String label) {
        // True when a key whose status is not 2 already has exactly this label.
        return getStorageKeysByLabel(label) != null;
    }

    public int setsStatusByocalId(long localId, int status) {
        // Builds an ID equals localId selection from the inherited ID column name and returns
        // whatever setStatus returns for it.
        return setStatus(String.format("%s=%s", ID, localId), status);
    }

    @Override
    protected String getTable() {
        return TABLE;
    }
}

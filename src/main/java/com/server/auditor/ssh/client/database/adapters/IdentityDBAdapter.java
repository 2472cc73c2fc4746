/*
 * Reads identity rows (title, username, password and an SSH key reference) through a
 * ContentResolver and turns them into the app's Identity objects or the IdentityWithForeign sync
 * payload. The two cursor factories supply the rows for the inherited DbAdapterAbstract queries.
 * The list query and the duplicate-title check both keep only rows whose STATUS column is not 2
 * and whose is_visible flag is 1.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentResolver;
import android.database.Cursor;
import android.text.TextUtils;

import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.synchronization.api.models.identity.IdentityWithForeign;

import java.util.ArrayList;
import java.util.List;

public class IdentityDBAdapter extends DbAdapterAbstract<IdentityDBModel> {

    public static final String TABLE = "identity";

    public IdentityDBAdapter(ContentResolver contentResolver) {
        super(contentResolver);
    }

    @Override
    public IdentityDBModel createItemFromCursor(Cursor cursor) {
        return new IdentityDBModel(cursor);
    }

    @Override
    public IdentityDBModel createItemFromCursorWithExternalReferences(Cursor cursor) {
        return IdentityDBModel.getIdentityDBModelWithExternalReferences(cursor);
    }

    public IdentityWithForeign getApiModel(IdentityDBModel item) {
        // Only the item's local id is used: the row is read again through the external-references
        // factory, and the payload is built from that reloaded row rather than from the passed-in
        // item.
        IdentityDBModel external = getItemWithExternalReferences(item.getIdInDatabase());
        if (external == null) {
            // Null when no row with that local id is found, so callers must handle a missing
            // payload.
            return null;
        }
        return new IdentityWithForeign(external.getUsername(), external.getTitle(), external.getPassword(),
                external.getSshKeyId());
    }

    public Identity getApplicationModel(long id) {
        IdentityDBModel model = getItemByLocalId(id);
        // An unknown id gives null rather than an exception.
        return model == null ? null : model.convertToIdentity();
    }

    /**
     * The identities the user saved by name (not the ones made for a single host), not deleted.
     */
    public List<Identity> getItemsForBaseAdapter() {
        List<Identity> identities = new ArrayList<>();
        for (IdentityDBModel model : getItemList(String.format("%s!=2 AND %s=1", STATUS, "is_visible"))) {
            identities.add(model.convertToIdentity());
        }
        return identities;
    }

    /**
     * Whether another saved identity, not deleted, has the same title.
     */
    public boolean checkOnRepeatInNotDeletedItems(IdentityDBModel item) {
        for (IdentityDBModel model : getItemList(String.format("%s!=2 AND %s=1", STATUS, "is_visible"))) {
            // The item itself is skipped by local id, and an empty or null title never counts as a
            // clash: two identities both titled "" give false, while "root" against "root" on
            // another row gives true; the match is case sensitive.
            if (model.getIdInDatabase() != item.getIdInDatabase()
                    && !TextUtils.isEmpty(model.getTitle())
                    && TextUtils.equals(model.getTitle(), item.getTitle())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected String getTable() {
        return TABLE;
    }
}

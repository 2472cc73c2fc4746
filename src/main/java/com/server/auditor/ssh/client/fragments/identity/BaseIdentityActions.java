/*
 * Bridges identity deletion callbacks to the local database and the sync API. Deleting a single id
 * looks up that identity's application model and hands it to the subclass through
 * onIdentityLoaded. Deleting a batch passes each stored record to the API adapter and then starts
 * one full sync.
 */
package com.server.auditor.ssh.client.fragments.identity;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.callbacks.IdDeletionListener;
import com.server.auditor.ssh.client.database.adapters.IdentityDBAdapter;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.synchronization.api.adapters.IdentityApiAdapter;

public abstract class BaseIdentityActions implements IdDeletionListener {

    private IdentityApiAdapter apiAdapter;
    private IdentityDBAdapter dbAdapter;

    protected BaseIdentityActions(IdentityApiAdapter apiAdapter, IdentityDBAdapter dbAdapter) {
        this.apiAdapter = apiAdapter;
        this.dbAdapter = dbAdapter;
    }

    @Override
    public void onIdDeleted(long id) {
        onIdentityLoaded(id, dbAdapter.getApplicationModel(id));
    }


    @Override
    public void onIdsDeleted(long[] identitiesId) {
        for (long localId : identitiesId) {
            // An id of -1 is skipped, so it never reaches the database lookup or the API adapter.
            if (localId != -1) {
                IdentityDBModel identity = dbAdapter.getItemByLocalId(localId);
                apiAdapter.deleteItem(identity);
            }
        }
        // This runs once after the loop, even when the array is empty or every id was -1.
        AdapterRegistry.getInstance()
                .getSyncServiceHelper()
                .startFullSync();
    }

    public abstract void onIdentityLoaded(long id, Identity identity);
}

/*
 * Abstract hooks for snippet additions and removals, plus startSync, which requests a full sync
 * through the shared sync helper.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import com.server.auditor.ssh.client.app.AdapterRegistry;

public abstract class SnippetSyncHelper {
    public abstract void onItemAdded(long itemId);

    public abstract void onItemRemoved(long itemId);

    public void startSync() {
        AdapterRegistry.getInstance().getSyncServiceHelper().startFullSync();
    }
}

/*
 * Applies server-side snippets to the local database during sync. Deletions match rows by server
 * id. Each merged item becomes a snippet model with status 0, which edits the row with its local
 * id or, when it has none, the row with its server id. First-time merges reuse the regular path.
 */
package com.server.auditor.ssh.client.synchronization.merge;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.SnippetDBAdapter;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.DeleteSet;
import com.server.auditor.ssh.client.synchronization.api.models.snippet.SnippetFullData;

public class BulkMergeSnippets extends BulkDataMergeService<SnippetFullData> {

    private SnippetDBAdapter mSnippetDBAdapter =
            AdapterRegistry.getInstance().getSnippetDbAdapter();

    @Override
    public void deleteItems(DeleteSet deleteSet) {
        for (Long itemId : deleteSet.snippets){
            mSnippetDBAdapter.removeItemByRemoteId(itemId);
        }
    }

    @Override
    public void mergeDefaultTime(SnippetFullData item) {
        if (item == null){
            return;
        }

        // When the server omits auto-close, it falls back to true through isAutoClose.
        SnippetDBModel snippetDBModel = new SnippetDBModel(
                item.getLabel(),
                item.getExpression(),
                isAutoClose(item.getAutoClose()),
                item.getId(),
                0,
                item.getUpdatedAt()
        );

        if (item.getLocalId() == null) {
            mSnippetDBAdapter.editByRemoteId(item.getId(), snippetDBModel);
        } else {
            snippetDBModel.setIdInDatabase(item.getLocalId());
            mSnippetDBAdapter.editByLocalId(item.getLocalId().intValue(), snippetDBModel);
        }
    }

    /**
     * Treats a missing flag as enabled: null gives true, TRUE gives true and FALSE gives false.
     */
    private boolean isAutoClose(Boolean isAutoClose){
        return isAutoClose == null || isAutoClose;
    }

    @Override
    public void mergeFirstTime(SnippetFullData item) {
        mergeDefaultTime(item);
    }
}

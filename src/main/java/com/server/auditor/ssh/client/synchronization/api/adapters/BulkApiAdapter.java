package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.callbacks.Synchronizable;
import com.server.auditor.ssh.client.database.adapters.AdapterInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the locally changed items of one set for a bulk sync request.
 * Items the server does not know yet are sent by local id, the others by remote id.
 *
 * @param <T> bulk (API) model
 * @param <D> database model
 */
public class BulkApiAdapter<T, D extends Synchronizable> {

    protected AdapterInterface<D> mAdapter;
    protected BulkItemCreator<T, D> mLocalCreator;
    protected BulkItemCreator<T, D> mRemoteCreator;

    public BulkApiAdapter(AdapterInterface<D> adapter,
                          BulkItemCreator<T, D> localCreator,
                          BulkItemCreator<T, D> remoteCreator) {
        mAdapter = adapter;
        mLocalCreator = localCreator;
        mRemoteCreator = remoteCreator;
    }

    // Items marked as changed (status 1), with references resolved to server ids.
    public List<T> getUpdateModels() {
        // Formats to "status = 1", the selection of locally changed rows.
        String selection = String.format("%s = %s", "status", 1);
        List<D> items = mAdapter.getItemListWithExternalReferences(selection);

        List<T> list = new ArrayList<>(items.size());
        for (D item : items) {
            // One bulk item per row, in the adapter's order; no changed rows gives an empty list.
            list.add(createBulkItem(item));
        }
        return list;
    }

    protected T createBulkItem(D item) {
        // -1 marks an item the server has not given an id yet, so it goes through the local
        // creator; any other id goes through the remote one.
        if (item.getIdOnServer() == -1) {
            return mLocalCreator.createItem(item);
        }
        return mRemoteCreator.createItem(item);
    }

    /**
     * Builds the bulk model of one database item.
     */
    public interface BulkItemCreator<T, D> {
        T createItem(D item);
    }
}

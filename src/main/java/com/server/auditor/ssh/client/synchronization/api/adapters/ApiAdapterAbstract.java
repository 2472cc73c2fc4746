/*
 * Base class for per-type sync adapters that apply local item changes through a DbAdapterAbstract
 * and hold a converter from the database model to the API model. A subclass must call
 * setDBAdapter, and setToApiConverter before putItem, usually in its constructor, because the item
 * methods use both fields without checking them. postItem and putItem set status 1 before writing.
 * deleteItem either sets status 2 and rewrites the row or drops the row, depending on the item's
 * server id.
 */
package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.DbAdapterAbstract;
import com.server.auditor.ssh.client.callbacks.ContentValuesSource;
import com.server.auditor.ssh.client.callbacks.Synchronizable;

/**
 * Responsible for converting database model to api model
 * and applying item changes through the db adapter.
 */
public abstract class ApiAdapterAbstract<T extends ContentValuesSource & Synchronizable, Ta> {

    private ConverterToApi<T, Ta> mConverter;

    private DbAdapterAbstract<T> mDBAdapter;

    public void deleteItem(T item) {
        if (item == null) {
            return;
        }

        Long mergedId = item.getIdOnServer();
        // The long local id is narrowed to int for the adapter calls below.
        int localId = Long.valueOf(item.getIdInDatabase()).intValue();
        if (mergedId == null) {
            // When the item has no server id, it is read from the stored row with the same local
            // id.
            mergedId = mDBAdapter.getItemByLocalId(localId).getIdOnServer();
        }

        // Items known to the server are marked as deleted, local-only items are removed
        if (mergedId != -1) {
            item.setStatus(2);
            mDBAdapter.editByLocalId(localId, item);
        } else {
            mDBAdapter.removeItemByLocalId(localId);
        }
    }

    public Long postItem(T item) {
        item.setStatus(1);
        Long added = mDBAdapter.add(item);
        // The new row id is written back so the caller's object matches its row.
        item.setIdInDatabase(added);

        return added;
    }

    public int putItem(T item) {
        if (item == null) {
            return -1;
        }

        int localId = (int) item.getIdInDatabase();
        item.setStatus(1);
        int changedCount = mDBAdapter.editByLocalId(localId, item);

        mConverter.toApiModel(item);

        return changedCount;
    }

    /***
     * Interface to converter logic
     */
    public interface ConverterToApi<T, Ta> {
        Ta toApiModel(T itemFrom);
    }

    public void setDBAdapter(DbAdapterAbstract<T> dbAdapter) {
        mDBAdapter = dbAdapter;
    }

    public void setToApiConverter(ConverterToApi<T, Ta> converter) {
        mConverter = converter;
    }
}

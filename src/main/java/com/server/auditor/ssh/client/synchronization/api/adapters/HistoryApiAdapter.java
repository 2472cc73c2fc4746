/*
 * Sync adapter for connection history that reads and deletes through either a cache table or the
 * main history table, chosen at each call by the AppSettings history-cache flag. With the cache
 * on, a delete copies the entry into the main table with status 2 and removes it from the cache by
 * server id before the base delete runs. Entries become API models holding an int id, the creation
 * time rewritten in a fixed pattern, and the startup command.
 */
package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.database.adapters.LastConnectionCacheDBAdapter;
import com.server.auditor.ssh.client.database.adapters.LastConnectionDBAdapter;
import com.server.auditor.ssh.client.database.models.LastConnectionDbModel;
import com.server.auditor.ssh.client.synchronization.api.models.history.HistoryBaseModel;
import com.server.auditor.ssh.client.utils.DateTimeUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HistoryApiAdapter extends ApiAdapterAbstract<LastConnectionDbModel, HistoryBaseModel> {

    /**
     * One shared instance serves every conversion; the pattern gives a four-digit year, two-digit
     * month and day, a literal T, then 24-hour time to the second, with no zone or fraction.
     */
    public static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);

    private LastConnectionCacheDBAdapter mLastConnectionCacheDBAdapter;
    private LastConnectionDBAdapter mLastConnectionDBAdapter;

    public HistoryApiAdapter(LastConnectionCacheDBAdapter cacheAdapter, LastConnectionDBAdapter lastConnectionAdapter) {
        LastConnectionToApiConverter converter = new LastConnectionToApiConverter();
        // The main table adapter is the base's db adapter, so super.deleteItem always acts on the
        // main table, never on the cache.
        setDBAdapter(lastConnectionAdapter);
        setToApiConverter(converter);

        mLastConnectionCacheDBAdapter = cacheAdapter;
        mLastConnectionDBAdapter = lastConnectionAdapter;
    }

    public void deleteItemByLocalId(long itemId) {
        LastConnectionDbModel item;
        // The flag is read on every call, so changing it switches which table later lookups use; a
        // null result from either table skips the delete.
        if (AppSettings.getInstance().isHistoryCacheEnabled()) {
            item = mLastConnectionCacheDBAdapter.getItemByLocalId(itemId);
        } else {
            item = mLastConnectionDBAdapter.getItemByLocalId(itemId);
        }
        if (item != null) {
            deleteItem(item);
        }
    }

    @Override
    public void deleteItem(LastConnectionDbModel item) {
        // Cached items are moved into the main table as deleted before removal from the cache
        if (AppSettings.getInstance().isHistoryCacheEnabled()) {
            item.setStatus(2);
            mLastConnectionDBAdapter.add(item);
            mLastConnectionCacheDBAdapter.removeItemByRemoteId(item.getIdOnServer());
        }
        super.deleteItem(item);
    }

    public void deleteAllItems() {
        // Null is passed as the argument to remove on both tables, main table first, then cache.
        mLastConnectionDBAdapter.remove(null);
        mLastConnectionCacheDBAdapter.remove(null);
    }

    public static class LastConnectionToApiConverter implements ConverterToApi<LastConnectionDbModel, HistoryBaseModel> {

        @Override
        public HistoryBaseModel toApiModel(LastConnectionDbModel lastConnectionDbModel) {
            // The stored creation time is parsed by DateTimeUtils and re-rendered with
            // SIMPLE_DATE_FORMAT; the model's id comes from getId, not the server id, and is
            // narrowed to int.
            Date date = DateTimeUtils.parseDateTime(lastConnectionDbModel.getCreatedAt());

            String format = SIMPLE_DATE_FORMAT.format(date);

            return new HistoryBaseModel((int) lastConnectionDbModel.getId(), format, lastConnectionDbModel.getStartupCommand());
        }
    }

    public List<LastConnectionDbModel> getItemListWhichNotDeleted() {
        if (AppSettings.getInstance().isHistoryCacheEnabled()) {
            // With the cache on, the whole cache list is returned with null as the selection;
            // otherwise the main table adapter does its own filtering of deleted entries.
            return mLastConnectionCacheDBAdapter.getItemList(null);
        }
        return mLastConnectionDBAdapter.getItemListWhichNotDeleted();
    }
}

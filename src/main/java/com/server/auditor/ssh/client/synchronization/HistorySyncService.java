/*
 * Keeps SSH connection history in step with a server: it uploads local entries as one encrypted
 * bulk request and downloads pages of remote entries into a cache table. onHandleIntent returns
 * early when there is no network, the "unauthorized_request" flag is set, or the user is not
 * logged in. For the send action it only uploads. Otherwise it uploads when the backoff allows,
 * loads one page, posts whether more pages exist and stores a history count. Failed uploads are
 * recorded in shared preferences, and these records set a linear backoff capped at five minutes.
 * If local rows remain afterwards, the service queues itself again with the send action.
 */
package com.server.auditor.ssh.client.synchronization;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.crypto.LocalCipher;
import com.server.auditor.ssh.client.database.adapters.LastConnectionCacheDBAdapter;
import com.server.auditor.ssh.client.database.adapters.LastConnectionDBAdapter;
import com.server.auditor.ssh.client.database.models.LastConnectionDbModel;
import com.server.auditor.ssh.client.fragments.history.HistoryUpdatedEvent;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;
import com.server.auditor.ssh.client.synchronization.api.models.history.HistoryApiModel;
import com.server.auditor.ssh.client.synchronization.api.models.history.HistoryBaseModel;
import com.server.auditor.ssh.client.synchronization.api.models.history.HistoryBulkRequest;
import com.server.auditor.ssh.client.synchronization.api.models.history.HistoryBulkResponse;
import com.server.auditor.ssh.client.synchronization.api.models.history.HistoryPageResponse;
import com.server.auditor.ssh.client.synchronization.api.models.history.HistoryRemote;
import com.server.auditor.ssh.client.synchronization.retrofit.RetrofitHelper;
import com.server.auditor.ssh.client.synchronization.retrofit.SyncRestInterface;
import com.server.auditor.ssh.client.utils.CommonUtils;
import com.server.auditor.ssh.client.utils.DateTimeUtils;
import com.server.auditor.ssh.client.utils.EventBusProvider;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Response;

public class HistorySyncService extends IntentService {
    /**
     * Intent extra keys for the page size and start position of a download; an intent whose action
     * is HISTORY_SEND_ACTION only uploads and never downloads.
     */
    public static final String HISTORY_LIMIT = "history_limit";
    public static final String HISTORY_OFFSET = "history_offset";
    public static final String HISTORY_SEND_ACTION = "history_send_action";

    /**
     * Defaults used when the extras are absent, so a bare intent loads up to 100 entries from the
     * start; HISTORY_SEND_MAX_COUNT limits how many local items one upload collects.
     */
    public static final int DEFAULT_LIMIT = 100;
    public static final int DEFAULT_OFFSET = 0;
    public static final int HISTORY_SEND_MAX_COUNT = 50;

    /**
     * Backoff in milliseconds: one minute per recorded upload error, capped at five minutes.
     */
    public static final long TIMEOUT = 1000 * 60;
    public static final long MAX_TIMEOUT = 1000 * 60 * 5;

    private static final String sNameSyncIntentService = HistorySyncService.class.getSimpleName();

    private static final Gson sGson = new Gson();
    private static final JsonParser sJsonParser = new JsonParser();
    /**
     * Decrypts downloaded command payloads and encrypts uploaded ones.
     */
    private static final LocalCipher sRemoteCryptor = new LocalCipher();

    /**
     * JSON key in decrypted payloads; entries without it are skipped, and only the value 1 is
     * imported.
     */
    public static final String API_MODEL_VERSION_CODE = "version_code";

    /**
     * The cache table receives downloaded entries, while the main table supplies the local entries
     * and deleted remote ids that are uploaded.
     */
    private static final LastConnectionCacheDBAdapter sLastConnectionCacheDBAdapter =
            AdapterRegistry.getInstance().getLastConnectionCacheDbAdapter();
    private static final LastConnectionDBAdapter sLastConnectionDbAdapter =
            AdapterRegistry.getInstance().getLastConnectionDbAdapter();

    /**
     * Preference keys for the last failed upload: the raw response text, its time in epoch
     * milliseconds and the count of failures in a row; a successful upload removes all three.
     */
    public static final String LAST_HISTORY_SEND_NETWORK_ERROR = "last_history_send_error";
    public static final String LAST_HISTORY_SEND_NETWORK_ERROR_TIME = "last_history_send_error_time";
    public static final String LAST_HISTORY_SEND_NETWORK_ERRORS_COUNT = "last_history_send_errors_count";

    /**
     * Android creates services through a public no-argument constructor.
     */
    public HistorySyncService() {
        super(sNameSyncIntentService);
    }

    public HistorySyncService(String name) {
        super(name);
    }

    /**
     * Returns true when no failure is recorded, or when more time than the backoff has passed
     * since the last one. Example: 3 errors give a 3-minute timeout, so a failure 2 minutes ago
     * returns false and one 4 minutes ago returns true; 7 errors are capped at 5 minutes.
     */
    private boolean checkLastHistorySendWithoutErrors() {
        SharedPreferences sharedPreferences = AdapterRegistry.getInstance().getSharedPreferences();
        int errorsCount = sharedPreferences.getInt(LAST_HISTORY_SEND_NETWORK_ERRORS_COUNT, 0);
        if (errorsCount > 0) {
            // A missing time reads as 0, which makes the elapsed time very large, so the check
            // passes.
            long lastErrorTime = System.currentTimeMillis() - sharedPreferences.getLong(LAST_HISTORY_SEND_NETWORK_ERROR_TIME, 0);
            long timeout = TIMEOUT * errorsCount;
            if (timeout > MAX_TIMEOUT) {
                timeout = MAX_TIMEOUT;
            }
            return lastErrorTime > timeout;
        }
        return true;
    }

    private void clearHistorySendError(SharedPreferences sharedPreferences) {
        sharedPreferences.edit()
                .remove(LAST_HISTORY_SEND_NETWORK_ERROR)
                .remove(LAST_HISTORY_SEND_NETWORK_ERROR_TIME)
                .remove(LAST_HISTORY_SEND_NETWORK_ERRORS_COUNT)
                .apply();
    }

    /**
     * Imports one remote entry into the cache table, but only when it decrypts to a non-empty
     * version-1 payload whose server id is not already in either table.
     */
    private void parseRemoteHistoryModel(HistoryRemote historyRemote) {
        long serverId = historyRemote.getId();
        String historyCipherJSON = historyRemote.getCommand();
        String historyClearJSON = sRemoteCryptor.decrypt(historyCipherJSON);

        if (!TextUtils.isEmpty(historyClearJSON)) {
            JsonObject jsonObj = sJsonParser.parse(historyClearJSON).getAsJsonObject();
            boolean isVersion1 = jsonObj.has(API_MODEL_VERSION_CODE);

            if (!isVersion1) {
                return;
            }

            boolean isJsonVersion1 = (jsonObj.get(API_MODEL_VERSION_CODE).getAsInt() == 1);

            LastConnectionDbModel lastConnectionDbModel = null;
            if (isJsonVersion1) {
                HistoryApiModel historyApiModel = sGson.fromJson(jsonObj, HistoryApiModel.class);
                // Skipping server ids that are already stored keeps overlapping pages and repeated
                // loads from adding duplicates.
                if (historyApiModel != null && (sLastConnectionCacheDBAdapter.getItemByRemoteId(serverId) == null
                        && sLastConnectionDbAdapter.getItemByRemoteId(serverId) == null)) {
                    lastConnectionDbModel = new LastConnectionDbModel(historyApiModel);
                }
            }

            if (lastConnectionDbModel != null) {
                lastConnectionDbModel.setIdOnServer(serverId);
                lastConnectionDbModel.setDeviceId(historyRemote.getDevice().getId());

                // Server timestamps are UTC strings with second precision; if parsing fails, the
                // error is reported and the entry is still stored, without a creation time taken
                // from the server.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date updatedAt = null;
                try {
                    updatedAt = simpleDateFormat.parse(historyRemote.getTimestamp());
                    lastConnectionDbModel.setCreatedAt(DateTimeUtils.formatDateTime(updatedAt));
                } catch (ParseException e) {
                    Crashlytics.logException(e);
                }
                lastConnectionDbModel.setStatus(0);
                sLastConnectionCacheDBAdapter.add(lastConnectionDbModel);
            }
        }
    }

    /**
     * Fetches one page synchronously and imports each of its entries; returns true only when the
     * page model has a next link, and false when there is no API key or the response is
     * unsuccessful. Network failures are thrown as IOException.
     */
    private boolean startLoadingHistory(int limit, int offset) throws IOException {
        ApiKey apiKey = AppSettings.getInstance().getApiKey();
        if (apiKey != null) {
            Call<HistoryPageResponse> call = RetrofitHelper
                    .getAuthSyncRestInterface(apiKey)
                    .getHistoryPaginated(limit, offset);

            Response<HistoryPageResponse> response = call.execute();
            if (response.isSuccessful()) {
                // Only the first page calls remove(null) on the cache table before importing;
                // later offsets add to what is already there.
                if (offset == DEFAULT_OFFSET) {
                    sLastConnectionCacheDBAdapter.remove(null);
                }

                HistoryPageResponse historyPageResponse = response.body();
                List<HistoryRemote> objects = historyPageResponse.getObjects();

                for (HistoryRemote historyRemote : objects) {
                    parseRemoteHistoryModel(historyRemote);
                }

                return (historyPageResponse.getPageModel().getNext() != null);
            }
        }

        return false;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each check below ends the run without a message or a queued retry.
        if (!CommonUtils.isNetworkAvailable(this)) {
            return;
        }

        SharedPreferences sharedPreferences = AdapterRegistry.getInstance().getSharedPreferences();
        boolean unauthorizedMode = sharedPreferences.getBoolean("unauthorized_request", false);
        if (unauthorizedMode) {
            return;
        }

        AppSettings appSettings = AppSettings.getInstance();
        boolean isSyncWithServerEnabled = appSettings.isLoggedIn();
        if (!isSyncWithServerEnabled) {
            return;
        }

        // Missing extras fall back to limit 100 and offset 0.
        int limit = intent.getIntExtra(HISTORY_LIMIT, DEFAULT_LIMIT);
        int offset = intent.getIntExtra(HISTORY_OFFSET, DEFAULT_OFFSET);

        try {
            LastConnectionDBAdapter lastConnectionDBAdapter = AdapterRegistry.getInstance().getLastConnectionDbAdapter();

            String action = intent.getAction();
            // The send action uploads whenever local rows exist and ignores the backoff; any other
            // action uploads only when the backoff allows, then downloads.
            if (HISTORY_SEND_ACTION.equals(action)) {
                if (lastConnectionDBAdapter.getItemCount(null) > 0) {
                    startHistorySendSync();
                }
            } else {
                if (lastConnectionDBAdapter.getItemCount(null) > 0) {
                    if (checkLastHistorySendWithoutErrors()) {
                        startHistorySendSync();
                    }
                }
                // The event tells listeners whether another page can be requested.
                boolean hasNext = startLoadingHistory(limit, offset);
                EventBusProvider.getEventBus().post(new HistoryUpdatedEvent(hasNext));

                int lastHistoryCount = AdapterRegistry.getInstance().getHistoryApiAdapter().getItemListWhichNotDeleted().size();
                appSettings.setLastHistoryCount(lastHistoryCount);
            }

            // start history send service only if there is some data to send
            if (lastConnectionDBAdapter.getItemCount(null) > 0) {
                // Local rows that remain, for example items beyond the per-call limit or ones kept
                // after a failed upload, trigger another send-only pass.
                Intent serviceIntent = new Intent(this, HistorySyncService.class);
                serviceIntent.setAction(HISTORY_SEND_ACTION);
                startService(serviceIntent);
            }
        } catch (IOException e) {
            // Failures are reported only while the device is still online; when it is offline they
            // are dropped.
            if (CommonUtils.isNetworkAvailable(this)) {
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * Collects the encrypted local entries and the remote ids marked deleted, then posts them in
     * one request. On success it deletes exactly the rows that were sent and clears the error
     * record; on failure it records the error for backoff. Nothing is posted when there is no API
     * key or nothing to send.
     */
    public void startHistorySendSync() throws IOException {
        ApiKey apiKey = AppSettings.getInstance().getApiKey();
        if (apiKey != null) {
            SyncRestInterface syncRestInterface = RetrofitHelper.getAuthSyncRestInterface(apiKey);
            List<LastConnectionDbModel> lastConnectionDbModelItems = sLastConnectionDbAdapter.getItemListWhichNotDeleted();
            List<HistoryBaseModel> historyBaseModels = new ArrayList<>(lastConnectionDbModelItems.size());
            int historyItemsNumber = 0;
            for (LastConnectionDbModel lastConnectionDbModelItem : lastConnectionDbModelItems) {
                // The check runs before the counter is incremented, so counts 0 through 50 pass
                // and at most 51 items go into one request.
                if (historyItemsNumber > HISTORY_SEND_MAX_COUNT) {
                    break;
                }
                historyItemsNumber++;

                HistoryApiModel apiModel = new HistoryApiModel(lastConnectionDbModelItem);
                Date date = DateTimeUtils.parseDateTime(lastConnectionDbModelItem.getCreatedAt());

                // Same UTC pattern that parseRemoteHistoryModel reads, so timestamps survive the
                // round trip.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                String timeStamp = simpleDateFormat.format(date);

                String strChanges = new Gson().toJson(apiModel);
                String encryptedChanges = sRemoteCryptor.encrypt(strChanges);

                // The local id stored here is used after success to remove exactly these rows, so
                // entries added during the request remain for the next pass.
                HistoryBaseModel historyBaseModel = new HistoryBaseModel((int) lastConnectionDbModelItem.getId(), timeStamp, encryptedChanges);
                historyBaseModels.add(historyBaseModel);
            }

            List<Long> deletedRemoteId = sLastConnectionDbAdapter.getDeletedRemoteId();

            SharedPreferences sharedPreferences = AdapterRegistry.getInstance().getSharedPreferences();
            if (historyBaseModels.size() > 0 || deletedRemoteId.size() > 0) {
                Call<HistoryBulkResponse> call = syncRestInterface.postMultipleHistoryBulk(new HistoryBulkRequest(historyBaseModels, deletedRemoteId));

                Response<HistoryBulkResponse> response = call.execute();
                if (response.isSuccessful()) {
                    // Rows are removed only after a successful response; after a failure they stay
                    // and are sent again on a later attempt.
                    for (Long remoteId : deletedRemoteId) {
                        sLastConnectionDbAdapter.removeItemByRemoteId(remoteId);
                    }

                    for (HistoryBaseModel historyBaseModel : historyBaseModels) {
                        sLastConnectionDbAdapter.removeItemByLocalId(historyBaseModel.getLocalId());
                    }

                    clearHistorySendError(sharedPreferences);
                } else {
                    saveHistorySendError(sharedPreferences, call, response);
                }
            }
        }
    }

    /**
     * Reports the status code and request, then stores the raw response and the current time and
     * adds one to the count that lengthens the backoff.
     */
    private void saveHistorySendError(SharedPreferences sharedPreferences, Call<HistoryBulkResponse> call, Response<HistoryBulkResponse> response) {
        Crashlytics.logException(new HistorySendException("code " + response.code() + "; " + call.request().toString()));
        int sendErrorsCount = sharedPreferences.getInt(LAST_HISTORY_SEND_NETWORK_ERRORS_COUNT, 0);
        sharedPreferences.edit()
                .putString(LAST_HISTORY_SEND_NETWORK_ERROR, response.raw().toString())
                .putLong(LAST_HISTORY_SEND_NETWORK_ERROR_TIME, System.currentTimeMillis())
                .putInt(LAST_HISTORY_SEND_NETWORK_ERRORS_COUNT, sendErrorsCount + 1)
                .apply();
    }

    /**
     * Wraps an unsuccessful upload so it can be logged as an exception.
     */
    class HistorySendException extends Exception {
        HistorySendException(String msg) {
            super(msg);
        }
    }
}

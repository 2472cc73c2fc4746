/*
 * Runs sync and account requests against the sync server on the IntentService worker thread, one
 * intent at a time. onHandleIntent reads the action, result receiver and optional API key from the
 * intent into fields and checks network and authorization state. It then hands the extras to one
 * handler that builds a Retrofit call, runs it synchronously, and updates shared preferences,
 * AppSettings or the local database from the response. Most handlers then return the HTTP status
 * to the caller's ResultReceiver, with "bundle_action" set so the caller can tell which request
 * finished. Sync handlers set the "sync_in_progress" preference and its observable to true before
 * the call and back to false after it.
 */
package com.server.auditor.ssh.client.synchronization;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.iid.InstanceID;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.crypto.LocalCipher;
import com.server.auditor.ssh.client.database.models.LastConnectionDbModel;
import com.server.auditor.ssh.client.notifications.PushTokenManager;
import com.server.auditor.ssh.client.notifications.PushTokenManagerFactory;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;
import com.server.auditor.ssh.client.synchronization.api.models.CheckUserName;
import com.server.auditor.ssh.client.synchronization.api.models.CryptoSpec;
import com.server.auditor.ssh.client.synchronization.api.models.MobileDevice;
import com.server.auditor.ssh.client.synchronization.api.models.MobileDeviceHelper;
import com.server.auditor.ssh.client.synchronization.api.models.SASettings;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.BulkModel;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.BulkModelFullData;
import com.server.auditor.ssh.client.synchronization.api.models.changepassword.ChangePasswordModel;
import com.server.auditor.ssh.client.synchronization.api.models.history.HistoryApiModel;
import com.server.auditor.ssh.client.synchronization.api.models.history.HistoryPageResponse;
import com.server.auditor.ssh.client.synchronization.api.models.history.HistoryRemote;
import com.server.auditor.ssh.client.synchronization.api.models.user.AuthResponseModel;
import com.server.auditor.ssh.client.synchronization.api.models.user.ChangeUsernameModel;
import com.server.auditor.ssh.client.synchronization.api.models.user.MigrationDeviceModel;
import com.server.auditor.ssh.client.synchronization.api.models.user.TrialStatus;
import com.server.auditor.ssh.client.synchronization.api.models.user.User;
import com.server.auditor.ssh.client.synchronization.api.models.user.UserAuthModel;
import com.server.auditor.ssh.client.synchronization.api.models.user.UserLoginModel;
import com.server.auditor.ssh.client.synchronization.api.models.user.UserProfile;
import com.server.auditor.ssh.client.synchronization.api.models.user.UserSubscription;
import com.server.auditor.ssh.client.synchronization.api.models.user.UserTrial;
import com.server.auditor.ssh.client.synchronization.api.models.user.errormodels.RegistrationBadRequest;
import com.server.auditor.ssh.client.synchronization.api.models.user.errormodels.TrialRegistrationBadRequest;
import com.server.auditor.ssh.client.synchronization.api.request.DeviceChangeStatus;
import com.server.auditor.ssh.client.synchronization.retrofit.RetrofitHelper;
import com.server.auditor.ssh.client.synchronization.retrofit.SyncRestInterface;
import com.server.auditor.ssh.client.utils.CommonUtils;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class SyncIntentService extends IntentService {
    /**
     * Put into the result bundle when a username check fails for any reason, such as a non-2xx
     * status or an empty body, whatever error the server actually gave.
     */
    private static final String DEFAULT_BAD_REQUEST_MESSAGE = "Enter a valid email address.";
    /**
     * Set for each intent before dispatch and reused by the handlers to tag their results; because
     * IntentService handles intents one after another, it always holds the current request's
     * action.
     */
    private String mAction;
    private SharedPreferences mSharedPreferences;
    /**
     * Replaced only when an intent's extras carry "bundle_api_key"; otherwise it keeps the key
     * from an earlier intent handled by this service instance, or stays null if there was none.
     */
    private ApiKey mApiKey;
    private static final String sNameSyncIntentService = "SyncIntentService";
    /**
     * Read again from every intent and may be null, so each handler checks it before sending.
     */
    private ResultReceiver mResultReceiver;

    public enum MergeType {
        FirstMerge,
        DefaultMerge
    }

    /**
     * No-argument constructor the platform uses to create the service; the name is passed on for
     * the worker thread.
     */
    public SyncIntentService() {
        super(sNameSyncIntentService);
    }

    public SyncIntentService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Loaded once here; onCreate runs before any onHandleIntent, so every handler can rely on
        // this field being set.
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        timber.log.Timber.d("onCreate");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        timber.log.Timber.d("onHandleIntent");
        // Covers both a null intent and one without extras; either way the method returns without
        // sending anything, so a caller waiting on its receiver gets no reply.
        Bundle extras = workIntent != null ? workIntent.getExtras() : null;
        // Gets data from the incoming Intent
        if (extras == null) {
            timber.log.Timber.e("Bundle is null");
            return;
        }
        // Read before the gate below, but if the gate rejects the request nothing is sent to it.
        mResultReceiver = workIntent.getParcelableExtra("bundle_result_receiver");
        mAction = workIntent.getAction();
        // Requires network, and once the "unauthorized_request" flag is true only action_relogin
        // gets through. For example, with the flag set, an action_get_settings intent does nothing
        // and sends no result.
        if (CommonUtils.isNetworkAvailable(this) && (!mSharedPreferences.getBoolean("unauthorized_request", false) || mAction.equals("action_relogin"))) {
            // Sending requests.
            if (extras.containsKey("bundle_api_key")) {
                // A key passed with the request takes precedence over the one kept from earlier
                // intents.
                mApiKey = extras.getParcelable("bundle_api_key");
            }
            try {
                // Login and relogin share one handler; relogin is the only action allowed past the
                // unauthorized flag.
                if (mAction.equals("action_login") || mAction.equals("action_relogin")) {
                    experimentalAuth(extras);
                }  else if (mAction.equals("action_logout")) {
                    experimentalLogout();
                } else if (mAction.equals("action_api_migration")) {
                    migrationAPI(extras);
                } else if (mAction.equals("action_cancel_request")) {
                    cancelRequest(extras);
                } else if (mAction.equals("action_check_username")) {
                    restCheckUsername(extras);
                } else if (mAction.equals("action_registration")) {
                    restRegistration(extras);
                } else if (mAction.equals("action_registration_for_trial")) {
                    restTrialRegistration(extras);
                } else if (mAction.equals("action_get_trial_status")) {
                    restGetTrialStatus();
                } else if (mAction.equals("action_get_user_profile")) {
                    restGetUserProfile(extras);
                } else if (mAction.equals("action_activate_current_mobile_device") || mAction.equals("action_deactivate_current_mobile_device")) {
                    restSendDevice(mAction);
                } else if (mAction.equals("action_get_user_subscription_info")) {
                    restGetSubscription();
                } else if (mAction.equals("action_change_password")) {
                    restChangePassword(extras);
                } else if (mAction.equals("action_reset_password")) {
                    restResetPassword(extras);
                } else if (mAction.equals("action_get_bulk_with_last_synced")) {
                    restSendBulkGetWithLastSynced(extras);
                } else if (mAction.equals("action_first_sync")) {
                    restStartFirstSync(extras);
                } else if (mAction.equals("action_full_sync")) {
                    // Full sync uploads local changes as a bulk put, with the changed-items list
                    // requested.
                    restSendBulkPut(true, extras);
                } else if (mAction.equals("action_reload_all_data")) {
                    restReloadAllData(extras);
                } else if (mAction.equals("action_verify_email")) {
                    restVerifyEmail(extras);
                } else if (mAction.equals("action_change_username")) {
                    restChangeUsername(extras);
                } else if (mAction.equals("action_get_settings")) {
                    restGetSettings(extras);
                } else if (mAction.equals("action_put_settings")) {
                    restPutSettings(extras);
                } else if (mAction.equals("action_regenerate_crypto_specs")) {
                    restRegenerateCryptoSpecs(extras);
                } else if(mAction.equals("action_retrieve_all_history")) {
                    // Null limit and offset make the first page use the page size and offset the
                    // server returns, and later pages follow from those.
                    startLoadingHistory(null, null, extras);
                }
            } catch (IOException e) {
                if (CommonUtils.isNetworkAvailable(this)) {
                    Crashlytics.logException(e);
                }
            }
        }
    }

    /**
     * Downloads the complete data set (a null last-synced time) and passes it to
     * BulkResponseHandler under the given action label. The code sent to the receiver comes from
     * that handler rather than straight from the HTTP status. If the user is not authorized, no
     * request is made and no result is sent.
     */
    private void sendBulkGet(String action, Bundle extras) throws IOException {
        if (AppSettings.getInstance().isAuthorized()) {
            final Response<BulkModelFullData> responseForFirstSync = RetrofitHelper.getAuthSyncRestInterface(mApiKey).fullDataLastSynced(null).execute();
            int responseCode = new BulkResponseHandler(mSharedPreferences).handleBulkResponse(action, responseForFirstSync, extras);
            if (responseForFirstSync.isSuccessful()) {
                // The last-sync time advances only on success, so a failed download leaves the
                // previous value in place.
                mSharedPreferences.edit().putString("last_sync_datetime", SyncConstants.LastSyncTime.sLastSyncFormat.format(new Date())).apply();
            }
            // Cleared whether the call succeeded or not, in both the preference and the
            // observable, so stored and live observers agree.
            mSharedPreferences.edit().putBoolean("sync_in_progress", false).apply();
            AppSettings.getInstance().getSyncInProgressObservable().setValue(false);
            if (mResultReceiver != null) {
                // The reply is tagged with the intent's own action, such as action_first_sync or
                // action_reload_all_data, not the label given to the response handler.
                extras.putString("bundle_action", mAction);
                mResultReceiver.send(responseCode, extras);
            }
        }
    }

    private void restStartFirstSync(Bundle extras) throws IOException {
        // Marks the sync as running before the download so observers see it for the whole request.
        mSharedPreferences.edit().putBoolean("sync_in_progress", true).apply();
        AppSettings.getInstance().getSyncInProgressObservable().setValue(true);
        sendBulkGet("action_get_first_bulk", extras);
    }

    /**
     * Uploads local changes only when the user is authorized and "Last Synced Time for bulk" is
     * stored; an empty value means no bulk sync has finished yet, so nothing is sent and no result
     * is returned.
     */
    private void restSendBulkPut(boolean isChangedListNeeded, Bundle extras) throws IOException {
        String lastSyncTime = mSharedPreferences.getString("Last Synced Time for bulk", "");
        if (AppSettings.getInstance().isAuthorized() && !TextUtils.isEmpty(lastSyncTime)) {
            mSharedPreferences.edit().putBoolean("sync_in_progress", true).apply();
            AppSettings.getInstance().getSyncInProgressObservable().setValue(true);

            AdapterRegistry adapterRegistry = AdapterRegistry.getInstance();
            // BulkModelCreator builds the upload body from the local adapters relative to the last
            // sync time; isChangedListNeeded is passed straight through.
            BulkModel bulkPutBodyModel = new BulkModelCreator().getBulkModel(isChangedListNeeded, adapterRegistry, lastSyncTime);

            final Response<BulkModelFullData> response = RetrofitHelper.getAuthSyncRestInterface(mApiKey).postFullBulk(bulkPutBodyModel).execute();
            // The handler's return code is ignored here; the receiver gets the raw HTTP status
            // instead.
            new BulkResponseHandler(mSharedPreferences).handleBulkResponse(mAction, response, extras);
            if (response.isSuccessful()) {
                mSharedPreferences.edit().putString("last_sync_datetime", SyncConstants.LastSyncTime.sLastSyncFormat.format(new Date())).apply();
            }
            mSharedPreferences.edit().putBoolean("sync_in_progress", false).apply();
            AppSettings.getInstance().getSyncInProgressObservable().setValue(false);
            if (mResultReceiver != null) {
                extras.putString("bundle_action", mAction);
                mResultReceiver.send(response.code(), extras);
            }
        }
    }

    private void restSendBulkGetWithLastSynced(Bundle extras) throws IOException {
        // The running flag is set before the checks below, which can return without a request.
        mSharedPreferences.edit().putBoolean("sync_in_progress", true).apply();
        AppSettings.getInstance().getSyncInProgressObservable().setValue(true);
        // An empty stored time means there is nothing to compare against, so no incremental fetch
        // is made.
        String lastSyncTime = mSharedPreferences.getString("Last Synced Time for bulk", "");
        if (lastSyncTime.isEmpty())
            return;

        // Turns a stored value of the form "<date> <time>" into "<date>T<time>" before sending it
        // as the last-synced parameter.
        lastSyncTime = lastSyncTime.replace(" ", "T");
        if(mApiKey == null)
            return;

        // Fetches only data changed since the given time, using the key from this or an earlier
        // intent.
        final Response<BulkModelFullData> response = RetrofitHelper.getAuthSyncRestInterface(mApiKey).fullDataLastSynced(lastSyncTime).execute();
        new BulkResponseHandler(mSharedPreferences).handleBulkResponse(mAction, response, extras);
        if (response.isSuccessful()) {
            mSharedPreferences.edit().putString("last_sync_datetime", SyncConstants.LastSyncTime.sLastSyncFormat.format(new Date())).apply();
        }
        mSharedPreferences.edit().putBoolean("sync_in_progress", false).apply();
        AppSettings.getInstance().getSyncInProgressObservable().setValue(false);
        if (mResultReceiver != null) {
            extras.putString("bundle_action", mAction);
            mResultReceiver.send(response.code(), extras);
        }
    }

    private void restSendDevice(String action) throws IOException {
        // The action string alone decides the active flag sent for this device.
        boolean needToActivate = action.equals("action_activate_current_mobile_device");
        new DeviceChangeStatus(needToActivate);
        SyncRestInterface simpleRestClient = RetrofitHelper.getAuthSyncRestInterface(mApiKey);

        MobileDeviceHelper mobileDeviceConstants = new MobileDeviceHelper();

        MobileDevice mobileDeviceRequestBody = new MobileDevice();
        mobileDeviceRequestBody.setToken(mobileDeviceConstants.getToken());
        mobileDeviceRequestBody.setOsVersion(mobileDeviceConstants.getOsVersion());
        mobileDeviceRequestBody.setMobileType(mobileDeviceConstants.getType());
        mobileDeviceRequestBody.setName(mobileDeviceConstants.getName());
        mobileDeviceRequestBody.setSubName(mobileDeviceConstants.getSubName());
        mobileDeviceRequestBody.setActive(needToActivate);
        // Fetches a push token from Google Play services InstanceID; this can block and throws
        // IOException on failure, which the dispatcher catches, so no device update is sent in
        // that case.
        mobileDeviceRequestBody.setPushToken(InstanceID.getInstance(this).getToken("YOUR_GCM_SENDER_ID", "GCM", null));

        final Response<Void> putDeviceActivationStatusResponse = simpleRestClient.putDeviceActivationStatus(mobileDeviceRequestBody).execute();
        if (mResultReceiver != null) {
            // A new bundle carries only the action; the caller's extras are not sent back.
            Bundle extra = new Bundle();
            extra.putString("bundle_action", action);
            mResultReceiver.send(putDeviceActivationStatusResponse.code(), extra);
        }
    }

    private void restVerifyEmail(Bundle extras) throws IOException {
        // Asks the server to send the email confirmation; only the status code is passed back.
        final Response<Void> response = RetrofitHelper.getAuthSyncRestInterface(mApiKey).getEmailConfirmation().execute();
        if (mResultReceiver != null) {
            extras.putString("bundle_action", mAction);
            mResultReceiver.send(response.code(), extras);
        }
    }

    private void restChangeUsername(Bundle extras) throws IOException {
        SyncRestInterface restClient = RetrofitHelper.getAuthSyncRestInterfaceWithoutSerializeNulls(mApiKey);
        // The new username arrives as a parcelable under the shared user-object key.
        ChangeUsernameModel changeUsernameModel = extras.getParcelable("bundle_user_object");

        final Response<Void> response = restClient.postChangeUsername(changeUsernameModel).execute();
        if (mResultReceiver != null) {
            if (!response.isSuccessful()) {
                // The raw error body is passed back as a string for the caller to parse; it is
                // read only on failure because a successful response has no error body.
                extras.putString("bundle_error_body", response.errorBody().string());
            }
            // An explicit success flag goes with the code so the caller does not need to read
            // status ranges.
            extras.putBoolean("is_successful", response.isSuccessful());
            extras.putString("bundle_action", mAction);
            mResultReceiver.send(response.code(), extras);
        }
    }

    private void restRegistration(Bundle extras) throws IOException {
        // Registration uses the unauthenticated client because the user has no API key yet.
        SyncRestInterface simpleRestClient = RetrofitHelper.getRegularSyncRestInterface();

        User user = extras.getParcelable("bundle_user_object");
        Response response = simpleRestClient.postUser(user).execute();

        if (!response.isSuccessful() && response.errorBody() != null) {
            // Retrofit's body converter turns the error JSON into RegistrationBadRequest; the
            // username error becomes the user-facing message, and the whole error object is passed
            // along for field-level details.
            RegistrationBadRequest error = (RegistrationBadRequest) RetrofitHelper.getRetrofit().
                    responseBodyConverter(RegistrationBadRequest.class, new Annotation[0]).convert(response.errorBody());
            if (error != null) {
                extras.putParcelable("bundle_result", error);
                extras.putString("bundle_result_message", error.getUsernameError());
            }
        }

        // Sent for success and failure alike; the status code tells them apart.
        if (mResultReceiver != null) {
            extras.putString("bundle_action", mAction);
            mResultReceiver.send(response.code(), extras);
        }
    }

    private void restResetPassword(Bundle extras) throws IOException {
        SyncRestInterface simpleRestClient = RetrofitHelper.getRegularSyncRestInterface();
        User user = extras.getParcelable("bundle_user_object");
        // Password reset also goes through the unauthenticated client; only the status code is
        // returned.
        Response response = simpleRestClient.postPasswordReset(user).execute();
        if (mResultReceiver != null) {
            extras.putString("bundle_action", mAction);
            mResultReceiver.send(response.code(), extras);
        }
    }

    private void restCheckUsername(Bundle extras) throws IOException {
        // The server's reply under "bundle_result" is a single boolean taken from the
        // CheckUserName body.
        String username = extras.getString("bundle_username");
        SyncRestInterface simpleRestClient = RetrofitHelper.getRegularSyncRestInterface();

        Response<CheckUserName> response = simpleRestClient.checkUserName(username).execute();
        CheckUserName checkUserName;
        if (response.isSuccessful() && response.body() != null) {
            checkUserName = response.body();
            if (checkUserName != null) {
                extras.putBoolean("bundle_result", checkUserName.getResult());
            }
        } else {
            extras.putString("bundle_result_message", DEFAULT_BAD_REQUEST_MESSAGE);
        }

        if (mResultReceiver != null) {
            extras.putString("bundle_action", mAction);
            mResultReceiver.send(response.code(), extras);
        }
    }

    private void restChangePassword(Bundle extras) throws IOException {
        String json = extras.getString("bundle_change_password_object");
        // This handler gets its model as a JSON string parsed with Gson, while the others read
        // parcelables from the extras.
        ChangePasswordModel changePasswordObject = new Gson().fromJson(json, ChangePasswordModel.class);
        Response<ApiKey> response = RetrofitHelper.getAuthSyncRestInterfaceWithoutSerializeNulls(mApiKey).postUserChangePassword(changePasswordObject).execute();
        if (mResultReceiver != null) {
            if (response.isSuccessful()) {
                // The new key returned by the server is handed to the caller only; mApiKey is not
                // updated, so later intents use it only if the caller passes it as
                // "bundle_api_key".
                extras.putParcelable("bundle_api_key", response.body());
            } else {
                extras.putString("bundle_error_body", response.errorBody().string());
            }

            extras.putString("bundle_action", mAction);
            mResultReceiver.send(response.code(), extras);
        }
    }

    /**
     * Clears the local synced tables and then runs a first sync, so the full download fills empty
     * tables.
     */
    private void restReloadAllData(Bundle extras) throws IOException {
        AdapterRegistry adapterRegistry = AdapterRegistry.getInstance();
        adapterRegistry.getHostsDbAdapter().remove(null);
        adapterRegistry.getGroupDbAdapter().remove(null);
        adapterRegistry.getSshConfigDbAdapter().remove(null);
        adapterRegistry.getTelnetConfigDbAdapter().remove(null);
        // Identities are deleted only where local_config_id IS NULL, so identities linked to a
        // local config row stay.
        adapterRegistry.getIdentityDbAdapter().remove(String.format("%s IS NULL", "local_config_id"));
        adapterRegistry.getSshKeyDbAdapter().remove(null);
        adapterRegistry.getSnippetDbAdapter().remove(null);
        adapterRegistry.getPfRulesDbAdapter().remove(null);
        adapterRegistry.getTagDbAdapter().remove(null);
        adapterRegistry.getTagHostDbAdapter().remove(null);
        adapterRegistry.getKnownHostsDbAdapter().remove(null);
        adapterRegistry.getHostsDbAdapter().remove(null);
        // Runs after the deletes, and that sync reports the result to the receiver.
        restStartFirstSync(extras);
    }

    private void restTrialRegistration(Bundle extras) throws IOException {
        SyncRestInterface simpleRestClient = RetrofitHelper.getRegularSyncRestInterface();
        User user = extras.getParcelable("bundle_user_object");
        // The trial request is built from the username and both password fields of the parceled
        // user.
        Response response = simpleRestClient.postTrialUser(new UserTrial(user.getUsername(), user.getPassword1(), user.getPassword2())).execute();

        if (!response.isSuccessful() && response.errorBody() != null) {
            // Parsed the same way as registration errors, but into the trial-specific error type.
            TrialRegistrationBadRequest error = (TrialRegistrationBadRequest) RetrofitHelper.getRetrofit()
                    .responseBodyConverter(TrialRegistrationBadRequest.class, new Annotation[0]).convert(response.errorBody());
            if (error != null) {
                extras.putParcelable("bundle_result", error);
                extras.putString("bundle_result_message", error.getUsernameError());
            }
        }

        if (mResultReceiver != null) {
            extras.putString("bundle_action", mAction);
            mResultReceiver.send(response.code(), extras);
        }
    }

    /**
     * On success with a body, stores the subscription dates and pushes server time to its
     * observable; in every other case the three keys are removed and the observable is set to
     * null, so stale subscription data is never left behind.
     */
    private void restGetSubscription() throws IOException {
        Response<UserSubscription> response = RetrofitHelper.getAuthSyncRestInterface(mApiKey).getUserSubscription().execute();
        UserSubscription userSubscription;
        if (response.isSuccessful() && response.body() != null) {
            userSubscription = response.body();
            if (userSubscription != null) {
                mSharedPreferences.edit()
                        .putString("SA_SUB_VALID", userSubscription.getValidUntil())
                        .putString("SA_SERV_TIME", userSubscription.getServerTime())
                        .putString("SA_UPD_AT_TIME", userSubscription.getUpdatedAt()).apply();
                AppSettings.getInstance().getServerTimeObservable().setValue(userSubscription.getServerTime());
            } else {
                mSharedPreferences.edit()
                        .remove("SA_SUB_VALID")
                        .remove("SA_SERV_TIME")
                        .remove("SA_UPD_AT_TIME").apply();
                AppSettings.getInstance().getServerTimeObservable().setValue(null);
            }
        } else {
            mSharedPreferences.edit()
                    .remove("SA_SUB_VALID")
                    .remove("SA_SERV_TIME")
                    .remove("SA_UPD_AT_TIME").apply();
            AppSettings.getInstance().getServerTimeObservable().setValue(null);
        }
        // The receiver hears only about failures; a successful subscription fetch is reported
        // through preferences and the observable alone.
        if (mResultReceiver != null && !response.isSuccessful()) {
            Bundle b = new Bundle();
            b.putString("bundle_action", "action_get_user_subscription_info");
            mResultReceiver.send(response.code(), b);
        }
    }

    /**
     * Reports nothing to the receiver; results are seen only through AppSettings and the
     * trial-exists observable.
     */
    private void restGetTrialStatus() throws IOException {
        Response<TrialStatus> response = RetrofitHelper.getAuthSyncRestInterface(mApiKey).getTrialStatus().execute();
        if (response.isSuccessful() && response.body() != null) {
            TrialStatus trialStatus = response.body();
            if (trialStatus != null) {
                AppSettings.getInstance().setTrialActive(trialStatus.isActive());
                AppSettings.getInstance().setTrialStatusLoaded(true);
                AppSettings.getInstance().setTrialCreatedAt(trialStatus.getCreatedAt());
                AppSettings.getInstance().setTrialValidUntil(trialStatus.getValidUntil());
                // A trial counts as existing only when both dates are non-empty; for example, a
                // created date with an empty valid-until date gives false.
                AppSettings.getInstance().getTrialExistsObservable().setValue(!TextUtils.isEmpty(trialStatus.getCreatedAt()) && !TextUtils.isEmpty(trialStatus.getValidUntil()));
            }
        } else {
            // Marking the status as not loaded lets readers tell "unknown" apart from "no active
            // trial".
            AppSettings.getInstance().setTrialStatusLoaded(false);
            AppSettings.getInstance().getTrialExistsObservable().setValue(false);
        }
    }

    private void restGetUserProfile(Bundle extras) throws IOException {
        Response<UserProfile> response = RetrofitHelper.getAuthSyncRestInterface(mApiKey).getUserProfile().execute();
        UserProfile profile = null;
        if (response.isSuccessful() && response.body() != null) {
            profile = response.body();
        }
        // Called even on failure, with a null profile, so the widget preference is still
        // refreshed.
        handleUserProfileResponse(response.isSuccessful(), profile);
        if (mResultReceiver != null) {
            extras.putString("bundle_action", mAction);
            mResultReceiver.send(response.code(), extras);
        }
    }

    private void handleUserProfileResponse(boolean responseIsSuccessful, UserProfile profile) {
        // The widget state is captured before the profile is applied, so a change caused by this
        // update can be detected below.
        boolean oldStatusOfWidgetButton = AppSettings.getInstance().isWidgetEnabled();
        if (responseIsSuccessful && profile != null) {
            AppSettings.getInstance().setProMode(profile.isProMode());
            AppSettings.getInstance().setEmailVerified(profile.isEmailVerified());
            // The two-factor setting is written only when the profile carries a user id.
            if (profile.getUserId() != null) {
                mSharedPreferences.edit().putBoolean("settings_two_factor_enabled", profile.isTwoFactorAuth()).apply();
            }
        }

        // Written even when the request failed, mirroring whatever AppSettings currently reports.
        mSharedPreferences.edit().putBoolean("is_widget_enabled", AppSettings.getInstance().isWidgetEnabled()).apply();

        // Broadcasts action_send_connections only when the widget state actually changed, for
        // example from disabled before to enabled after.
        if (oldStatusOfWidgetButton != AppSettings.getInstance().isWidgetEnabled()) {
            Intent intent = new Intent("action_send_connections");
            TermiusApplication.getAppContext().sendBroadcast(intent);
        }
    }

    /**
     * Registers this device through the older auth interface using the current key plus a fresh
     * push token; on success the new API key is returned in the bundle, otherwise the raw error
     * body is.
     */
    private void migrationAPI(Bundle bundle) throws IOException {
        PushTokenManager pushTokenManager = PushTokenManagerFactory.create(this);
        MigrationDeviceModel migrationDeviceModel = bundle.getParcelable("com.server.auditor.ssh.client.synchronization.api.models.user.MigrationDeviceModel");
        // The model comes from the caller; the push token is filled in here just before sending.
        migrationDeviceModel.setPushToken(pushTokenManager.getToken());
        Call<AuthResponseModel> t = RetrofitHelper.getOldAuthSyncRestInterface(mApiKey).registerDevice(migrationDeviceModel);
        Response<AuthResponseModel> response = t.execute();
        if (response.isSuccessful() && response.body() != null) {
            bundle.putParcelable("bundle_api_key", response.body().getApiKey());
        } else {
            bundle.putString("bundle_error_body", response.errorBody().string());
        }
        if (mResultReceiver != null) {
            bundle.putString("bundle_action", mAction);
            mResultReceiver.send(response.code(), bundle);
        }
    }

    private void restGetSettings(Bundle bundle) throws IOException {
        // Without authorization the method returns at once and sends no result.
        if (!AppSettings.getInstance().isAuthorized()) {
            return;
        }
        Call<SASettings> call = RetrofitHelper.getAuthSyncRestInterface(mApiKey).getMobileSettings();
        final Response<SASettings> response = call.execute();
        if (response.isSuccessful()) {
            SASettings data = response.body();
            // Applying the downloaded settings writes them into the app through the application
            // context.
            data.apply(TermiusApplication.getAppContext());
        }
        if (mResultReceiver != null) {
            bundle.putString("bundle_action", mAction);
            mResultReceiver.send(response.code(), bundle);
        }
    }

    private void restPutSettings(Bundle bundle) throws IOException {
        // The settings to upload come from the caller's bundle; only the status code is returned.
        Call<Void> call = RetrofitHelper.getAuthSyncRestInterface(mApiKey).putSettings(bundle.<SASettings>getParcelable("bundle_sa_settings"));
        Response response = call.execute();
        if (mResultReceiver != null) {
            bundle.putString("bundle_action", mAction);
            mResultReceiver.send(response.code(), bundle);
        }
    }

    private void restRegenerateCryptoSpecs(Bundle bundle) throws IOException {
        Call<CryptoSpec> call = RetrofitHelper.getAuthSyncRestInterface(mApiKey).getCryptoRegenerate();
        final Response<CryptoSpec> response = call.execute();
        if (response.isSuccessful()) {
            CryptoSpec data = response.body();
            if (data != null) {
                // Both salts arrive base64-encoded and are saved in AppSettings; nothing is saved
                // when the body is missing.
                AppSettings.getInstance().setHmacSalt(data.getBase64HMacSalt()).setSalt(data.getBase64Salt());
            }
        }
        if (mResultReceiver != null) {
            bundle.putString("bundle_action", mAction);
            mResultReceiver.send(response.code(), bundle);
        }
    }

    /**
     * Logs out on the server only; no local preferences or keys are cleared here, and the receiver
     * gets a fresh bundle with just the action.
     */
    private void experimentalLogout() throws IOException {
        Call<Void> call = RetrofitHelper.getAuthSyncRestInterface(mApiKey).logout();
        final Response<Void> response = call.execute();

        if (mResultReceiver != null) {
            Bundle bundle = new Bundle();
            bundle.putString("bundle_action", "action_logout");
            mResultReceiver.send(response.code(), bundle);
        }
    }

    /**
     * Loads command history one page at a time by calling itself recursively. Each entry is
     * decrypted with LocalCipher, parsed as JSON and converted only when version_code is 1, then
     * stored locally. Only the call that stops paging, or the one whose request fails, sends a
     * result. For that reason the receiver gets a single message. When mApiKey is null, no request
     * is made and nothing is sent.
     */
    private void startLoadingHistory(Integer limit, Integer offset, Bundle bundle) throws IOException {
        LocalCipher localCipher = new LocalCipher();
        if (mApiKey != null) {
            Call<HistoryPageResponse> call = RetrofitHelper.getAuthSyncRestInterface(mApiKey).getHistoryPaginated(limit, offset);
            Response<HistoryPageResponse> response = call.execute();
            if (response.isSuccessful()) {
                //clear all history data before load new
                AdapterRegistry.getInstance().getLastConnectionDbAdapter().remove(null);
                HistoryPageResponse historyPageResponse = response.body();

                List<HistoryRemote> remoteModelList = historyPageResponse.getObjects();

                JsonParser jsonParser = new JsonParser();
                Gson gson = new Gson();
                for (HistoryRemote remote : remoteModelList) {
                    String command = localCipher.decrypt(remote.getCommand());
                    // Entries that decrypt to an empty string are skipped.
                    if (TextUtils.isEmpty(command)) {
                        continue;
                    }

                    JsonObject jsonObject = jsonParser.parse(command).getAsJsonObject();
                    // Entries without a version code are skipped; entries with any version other
                    // than 1 are skipped too, since no model is built for them.
                    if (!jsonObject.has("version_code")) {
                        continue;
                    }

                    LastConnectionDbModel lastConnectionDbModel = null;
                    int versionCode = jsonObject.get("version_code").getAsInt();
                    if (versionCode == 1) {
                        HistoryApiModel historyApiModel = gson.fromJson(jsonObject, HistoryApiModel.class);
                        lastConnectionDbModel = historyApiModel != null ? new LastConnectionDbModel(historyApiModel) : null;
                    }

                    if (lastConnectionDbModel != null) {
                        // Each imported row gets these fixed values plus the id of the device that
                        // recorded it.
                        lastConnectionDbModel.setIdOnServer(-1);
                        lastConnectionDbModel.setDeviceId(remote.getDevice().getId());
                        lastConnectionDbModel.setStatus(1);
                        AdapterRegistry.getInstance().getLastConnectionDbAdapter().add(lastConnectionDbModel);
                    }
                }

                // The first call passes nulls, so page size and starting offset come from the
                // server's page model; later calls carry the values forward.
                if (limit == null) limit = response.body().getPageModel().getLimit();
                if (offset == null) offset = response.body().getPageModel().getOffset();

                int total = response.body().getPageModel().getTotalCount();
                String next = response.body().getPageModel().getNext();

                // Continues while the server returns a next link or more items remain. With limit
                // 50, offset 0 and total 120, it fetches offsets 50 and 100; at 100, 150 is not
                // below 120, so it stops if next is null.
                if(next != null || offset + limit < total) {
                    offset = offset + limit;
                    startLoadingHistory(limit, offset, bundle);
                    timber.log.Timber.d("histsync offset %d", offset);
                    // Returning here leaves the reply to the deepest call, so only one result is
                    // sent.
                    return;
                } else {
                    timber.log.Timber.d("histsync done");
                }
            }

            if (mResultReceiver != null) {
                bundle.putString("bundle_action", mAction);
                mResultReceiver.send(response.code(), bundle);
            }
        }
    }

    /**
     * Logs in with a UserLoginModel; on success the ApiKey goes into the bundle, otherwise the raw
     * error body does, and the status is returned.
     */
    private void restLogin(Bundle bundle) throws IOException {
        UserLoginModel userLoginModel = bundle.getParcelable("com.server.auditor.ssh.client.synchronization.api.models.user.UserLoginModel");
        // The client here is built from the login model's push token, not from mApiKey.
        Call<ApiKey> call = RetrofitHelper.getAuthSyncRestInterface(userLoginModel.getPushToken()).login(userLoginModel);

        Response<ApiKey> response = call.execute();
        if (response.isSuccessful() && response.body() != null) {
            bundle.putParcelable("bundle_api_key", response.body());
        } else {
            bundle.putString("bundle_error_body", response.errorBody().string());
        }
        if (mResultReceiver != null) {
            bundle.putString("bundle_action", mAction);
            mResultReceiver.send(response.code(), bundle);
        }
    }

    /**
     * Authenticates this device with the UserAuthModel from the extras; this serves both login and
     * relogin.
     */
    private void experimentalAuth(Bundle bundle) throws IOException {
        UserAuthModel userAuthModel = bundle.getParcelable("com.server.auditor.ssh.client.synchronization.api.models.user.UserAuthModel");
        Call<AuthResponseModel> t = RetrofitHelper.getAuthSyncRestInterface(userAuthModel.getPushToken()).deviceAuth(userAuthModel);

        Response<AuthResponseModel> response = t.execute();
        if (response.isSuccessful() && response.body() != null) {
            bundle.putParcelable("bundle_api_key", response.body().getApiKey());
            // AppSettings is told about the login only on a successful response with a body; the
            // new key itself is passed back to the caller and is not stored in mApiKey.
            AppSettings.getInstance().onAuthenticated();
        } else {
            // Any non-success response, or a success with no body, ends up here and returns the
            // raw error body text.
            bundle.putString("bundle_error_body", response.errorBody().string());
        }
        if (mResultReceiver != null) {
            bundle.putString("bundle_action", mAction);
            mResultReceiver.send(response.code(), bundle);
        }
    }

    /**
     * Makes no network call and always replies 200 with the caller's extras, but it still sits
     * behind the network and unauthorized check in onHandleIntent, so without network no reply is
     * sent.
     */
    private void cancelRequest(Bundle bundle) throws IOException {
        if (mResultReceiver != null) {
            bundle.putString("bundle_action", mAction);
            mResultReceiver.send(200, bundle);
        }
    }
}

/*
 * Builds intents for the synchronization service, each with a shared result receiver and the
 * stored api key, and starts them for login, registration, account, settings and synchronization
 * requests. Results arrive on the main thread and are passed to every registered listener, after a
 * logout result has cleared the stored account. generateKeys finishes a login by storing the
 * credentials, preparing the encryption key off the main thread, then starting the profile,
 * settings and sync loads. Subscription restore talks to the REST interface directly and reports
 * through the event bus, and the history service is started with its own intents.
 */
package com.server.auditor.ssh.client.synchronization;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.crypto.SecretKeyStorage;
import com.server.auditor.ssh.client.crypto.keygen.IKeyPairGenerationCallback;
import com.server.auditor.ssh.client.fragments.loginregistration.BaseLoginFragment;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;
import com.server.auditor.ssh.client.synchronization.api.models.SASettings;
import com.server.auditor.ssh.client.synchronization.api.models.user.ChangeUsernameModel;
import com.server.auditor.ssh.client.synchronization.api.models.user.RestoreSubscription;
import com.server.auditor.ssh.client.synchronization.api.models.user.User;
import com.server.auditor.ssh.client.synchronization.api.models.user.UserAuthModel;
import com.server.auditor.ssh.client.synchronization.handleresponse.SyncCallbackResultReceiver;
import com.server.auditor.ssh.client.synchronization.retrofit.RetrofitHelper;
import com.server.auditor.ssh.client.utils.EventBusProvider;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Starts the SyncIntentService (and HistorySyncService) actions for the screens and
 * hands the results back to the registered {@link SyncCallbackResultReceiver}s on the
 * main thread.
 */
public class SyncServiceHelper {

    /**
     * Used to start services and build intents; it must outlive the requests.
     */
    private final Context mContext;
    /**
     * Holds the account credentials, salts and sync timestamps that the login and logout paths
     * write and clear.
     */
    private final SharedPreferences mPreferences;
    /**
     * Registered result listeners; addListener keeps each listener at most once.
     */
    private final List<SyncCallbackResultReceiver> mListeners = new ArrayList<>();

    /**
     * Shared by every intent this helper builds; because its handler uses the main looper, every
     * result and listener call runs on the main thread.
     */
    private final ResultReceiver mResultReceiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            onServiceResult(resultCode, resultData);
        }
    };

    public SyncServiceHelper(Context context) {
        mContext = context;
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    // Whether ssh keys and identities (passwords) take part in the synchronization.
    public static boolean isIdentitySynced() {
        // The default is true, so identities are synced until the setting is switched off.
        Context context = TermiusApplication.getAppContext();
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.settings_key_sync_identities), true);
    }

    public void addListener(SyncCallbackResultReceiver listener) {
        // Ignores duplicates, so a listener added twice is still called once per result.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(SyncCallbackResultReceiver listener) {
        mListeners.remove(listener);
    }

    private void onServiceResult(int resultCode, Bundle resultData) {
        // On a logout result, the local account is cleared and the header reset event is posted
        // before the listeners run, so they see the logged-out state.
        if (resultData != null && "action_logout".equals(resultData.getString("bundle_action"))) {
            clearAccount();
            EventBusProvider.getEventBus().post(new ResetHeaderAfterLogoutEvent());
        }

        // Iterates over a copy, so a listener that removes itself during the callback does not
        // break the loop.
        for (SyncCallbackResultReceiver listener : new ArrayList<>(mListeners)) {
            listener.onServiceCallback(resultCode, resultData);
        }
    }

    /**
     * Every intent carries the shared result receiver; the api key is added only when one is
     * stored, so requests made before login carry none.
     */
    private Intent createIntent(String action) {
        Intent intent = new Intent(mContext, SyncIntentService.class);
        intent.setAction(action);
        intent.putExtra("bundle_result_receiver", mResultReceiver);
        ApiKey apiKey = AppSettings.getInstance().getApiKey();
        if (apiKey != null) {
            intent.putExtra("bundle_api_key", apiKey);
        }
        return intent;
    }

    private void startAction(String action) {
        mContext.startService(createIntent(action));
    }

    /**
     * Does nothing when no one is logged in, and the listeners get no result in that case.
     */
    private void startAuthorizedAction(String action) {
        if (AppSettings.getInstance().isLoggedIn()) {
            startAction(action);
        }
    }

    // Account

    public void startExperimentalLogin(UserAuthModel userAuthModel) {
        // Unlike the authorized actions, this starts without a login check, since it creates the
        // login.
        Intent intent = createIntent("action_login");
        intent.putExtra(UserAuthModel.BUNDLE_KEY, userAuthModel);
        mContext.startService(intent);
    }

    /**
     * Stores the credentials of a successful login (the api key in {@code bundle}), prepares
     * the account's encryption from {@code password} and the key's salts, then loads the
     * account's data. {@code callback} runs on the main thread when the keys are ready.
     */
    public void generateKeys(final IKeyPairGenerationCallback callback, Bundle bundle,
                             String login, final String password) {
        // Without an api key in the result, nothing is stored and the callback never runs.
        ApiKey apiKey = bundle.getParcelable("bundle_api_key");
        if (apiKey == null) {
            return;
        }

        // Falls back to the typed login when the server sends no username.
        String username = apiKey.getUsername() != null ? apiKey.getUsername() : login;
        // Removing the unauthorized flag lets requests run again after a new login.
        mPreferences.edit()
                .putString("api_username", username)
                .putString("api_key", apiKey.getKey())
                .remove("unauthorized_request")
                .apply();
        AppSettings.getInstance().setHmacSalt(apiKey.getHmacSalt()).setSalt(apiKey.getSalt());
        // The salts are stored before the account is marked authenticated.
        AppSettings.getInstance().onAuthenticated();

        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // Deriving the key from the password runs on a background thread, keeping it off the main
        // thread.
        new Thread(() -> {
            // With no salt, no key is saved, but the loads below still start.
            if (apiKey.getSalt() != null) {
                new SecretKeyStorage(mContext).saveKeyFromPassword(password, apiKey.getSalt());
            }
            // Runs only after the key is saved, so the loads started here can use it; the first
            // sync is started before the full sync.
            mainHandler.post(() -> {
                startAction("action_get_user_profile");
                startAction("action_get_settings");
                startAction("action_first_sync");
                startAction("action_full_sync");
                // The callback runs after the four actions have been started, not after they
                // finish.
                callback.onKeysGenerated();
            });
        }).start();
    }

    public void startExperimentalLogout() {
        startAction("action_logout");
    }

    /**
     * Removes the credentials, salts, sync timestamps and subscription values; without "Last
     * Synced Time for bulk" the next startFullSync does a first sync again.
     */
    private void clearAccount() {
        mPreferences.edit()
                .remove("api_key")
                .remove("api_username")
                .remove("sa_salt")
                .remove("sa_hmac_salt")
                .remove("unauthorized_request")
                .remove("Last Synced Time for bulk")
                .remove("last_sync_datetime")
                .remove("SA_SUB_VALID")
                .remove("SA_SERV_TIME")
                .remove("SA_UPD_AT_TIME")
                .apply();
        new SecretKeyStorage(mContext).clear();
        // Clears the stored server time, so anything watching it sees no value.
        AppSettings.getInstance().getServerTimeObservable().setValue(null);
    }

    public void checkUserName(String username) {
        Intent intent = createIntent("action_check_username");
        intent.putExtra("bundle_username", username);
        mContext.startService(intent);
    }

    public void registration(User user) {
        Intent intent = createIntent("action_registration");
        intent.putExtra("bundle_user_object", user);
        mContext.startService(intent);
    }

    public void registrationForTrial(User user) {
        Intent intent = createIntent("action_registration_for_trial");
        intent.putExtra("bundle_user_object", user);
        mContext.startService(intent);
    }

    public void resetPassword(String email) {
        Intent intent = createIntent("action_reset_password");
        intent.putExtra("bundle_user_object", new User(email));
        mContext.startService(intent);
    }

    public void requestChangeUsername(ChangeUsernameModel changeUsernameModel) {
        Intent intent = createIntent("action_change_username");
        intent.putExtra("bundle_user_object", changeUsernameModel);
        mContext.startService(intent);
    }

    public void requestVerifyEmail() {
        startAuthorizedAction("action_verify_email");
    }

    public void activateDevice() {
        startAuthorizedAction("action_activate_current_mobile_device");
    }

    public void getTrialStatus() {
        startAuthorizedAction("action_get_trial_status");
    }

    public void getUserSubscriptionInfo() {
        startAuthorizedAction("action_get_user_subscription_info");
    }

    /**
     * Attaches a Google Play purchase to the signed-in account; the outcome is posted as a
     * {@link SubscriptionRestoredEvent} or a {@link SubscriptionNotRestoredEvent}.
     */
    public void updateSubscription(Context context, String purchaseToken, String subscriptionSku) {
        // Without a stored api key, nothing is sent and no event is posted.
        ApiKey apiKey = AppSettings.getInstance().getApiKey();
        if (apiKey == null) {
            return;
        }

        RestoreSubscription restoreSubscription = new RestoreSubscription(
                BaseLoginFragment.getBillingPlatform(), purchaseToken, subscriptionSku,
                context.getPackageName());
        // enqueue sends the request off the main thread; on Android, Retrofit delivers these
        // callbacks on the main thread.
        RetrofitHelper.getAuthSyncRestInterface(apiKey).postSubscription(restoreSubscription)
                .enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        if (response.isSuccessful()) {
                            // After a successful restore the stored purchase token and SKU are
                            // removed, so they are not sent again.
                            mPreferences.edit()
                                    .remove("sa_pro_purchase_tooken")
                                    .remove("sa_pro_subscription_sku")
                                    .apply();
                            // The profile and subscription info are reloaded, so the account shows
                            // the restored subscription before listeners react to the event.
                            startAction("action_get_user_profile");
                            getUserSubscriptionInfo();
                            EventBusProvider.getEventBus().post(new SubscriptionRestoredEvent());
                        } else {
                            EventBusProvider.getEventBus().post(new SubscriptionNotRestoredEvent());
                        }
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        // A network or conversion error reports the same outcome as a rejected
                        // request.
                        EventBusProvider.getEventBus().post(new SubscriptionNotRestoredEvent());
                    }
                });
    }

    // Settings

    public void putSettings(SASettings settings) {
        // Sends nothing when logged out; putSettingsFirstly itself has no such check.
        if (AppSettings.getInstance().isLoggedIn()) {
            putSettingsFirstly(settings);
        }
    }

    // Sends the local settings as the account's first ones, right after registration.
    public void putSettingsFirstly(SASettings settings) {
        Intent intent = createIntent("action_put_settings");
        intent.putExtra("bundle_sa_settings", settings);
        mContext.startService(intent);
    }

    // Synchronization

    /**
     * Sends the local changes and merges the server's. Before the first synchronization
     * of the account the server's data is loaded first.
     */
    public void startFullSync() {
        // Stops unless the user is logged in and sync is turned on.
        if (!AppSettings.getInstance().isLoggedIn() || !AppSettings.getInstance().isSyncEnabled()) {
            return;
        }
        // An empty bulk timestamp means this account has never been synced, so the server's data
        // is loaded before the full sync is started.
        if (mPreferences.getString("Last Synced Time for bulk", "").isEmpty()) {
            startAction("action_first_sync");
        }
        startAction("action_full_sync");
    }

    /**
     * Drops the synchronized data and loads it again from the server; with
     * {@code fullSync} the local changes are sent afterwards.
     */
    public void reloadAllData(boolean fullSync) {
        // The reload needs a login, while startFullSync checks both login and the sync setting on
        // its own.
        startAuthorizedAction("action_reload_all_data");
        if (fullSync) {
            startFullSync();
        }
    }

    public void startHistorySync(Integer limit, Integer offset) {
        Intent intent = new Intent(mContext, HistorySyncService.class);
        // A null limit or offset leaves the extra out, so the service uses its own defaults.
        if (limit != null) {
            intent.putExtra(HistorySyncService.HISTORY_LIMIT, limit.intValue());
        }
        if (offset != null) {
            intent.putExtra(HistorySyncService.HISTORY_OFFSET, offset.intValue());
        }
        mContext.startService(intent);
    }

    /**
     * Starts the history service with the send action and no api key or result receiver, so no
     * listener is notified.
     */
    public void startHistorySend() {
        Intent intent = new Intent(mContext, HistorySyncService.class);
        intent.setAction(HistorySyncService.HISTORY_SEND_ACTION);
        mContext.startService(intent);
    }
}

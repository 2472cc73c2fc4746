/*
 * Declares the sync API endpoints as Retrofit methods. Each method returns a Call that sends
 * nothing until execute or enqueue is invoked. Bodies and responses are converted by the Gson
 * converter, and headers are added by the interceptor of whichever RetrofitHelper factory built
 * the instance. Methods returning Call<Void> discard the response body, so only the HTTP status
 * tells the caller whether the call succeeded.
 */
package com.server.auditor.ssh.client.synchronization.retrofit;

import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;
import com.server.auditor.ssh.client.synchronization.api.models.CheckUserName;
import com.server.auditor.ssh.client.synchronization.api.models.CryptoSpec;
import com.server.auditor.ssh.client.synchronization.api.models.MobileDevice;
import com.server.auditor.ssh.client.synchronization.api.models.SASettings;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.BulkModel;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.BulkModelFullData;
import com.server.auditor.ssh.client.synchronization.api.models.changepassword.ChangePasswordModel;
import com.server.auditor.ssh.client.synchronization.api.models.history.HistoryBulkRequest;
import com.server.auditor.ssh.client.synchronization.api.models.history.HistoryBulkResponse;
import com.server.auditor.ssh.client.synchronization.api.models.history.HistoryPageResponse;
import com.server.auditor.ssh.client.synchronization.api.models.user.AuthResponseModel;
import com.server.auditor.ssh.client.synchronization.api.models.user.AuthyToken;
import com.server.auditor.ssh.client.synchronization.api.models.user.CellPhoneModel;
import com.server.auditor.ssh.client.synchronization.api.models.user.ChangeUsernameModel;
import com.server.auditor.ssh.client.synchronization.api.models.user.MigrationDeviceModel;
import com.server.auditor.ssh.client.synchronization.api.models.user.RestoreSubscription;
import com.server.auditor.ssh.client.synchronization.api.models.user.TrialFeedback;
import com.server.auditor.ssh.client.synchronization.api.models.user.TrialStatus;
import com.server.auditor.ssh.client.synchronization.api.models.user.User;
import com.server.auditor.ssh.client.synchronization.api.models.user.UserAuthModel;
import com.server.auditor.ssh.client.synchronization.api.models.user.UserLoginModel;
import com.server.auditor.ssh.client.synchronization.api.models.user.UserProfile;
import com.server.auditor.ssh.client.synchronization.api.models.user.UserSubscription;
import com.server.auditor.ssh.client.synchronization.api.models.user.UserTrial;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;

public interface SyncRestInterface {

    /**
     * The same path serves POST with a BulkModel body and GET with a timestamp filter; both return
     * BulkModelFullData.
     */
    @POST("api/v3/terminal/bulk/")
    Call<BulkModelFullData> postFullBulk(@Body BulkModel bulkModel);

    @GET("api/v3/terminal/bulk/")
    Call<BulkModelFullData> fullDataLastSynced(
            @Query("last_synced__gte") String lastSyncedGte);

    @POST("api/v2/user/")
    Call<Void> postUser(@Body User user);

    @GET("api/v3/account/profile/")
    Call<UserProfile> getUserProfile();

    @GET("api/v3/setting/mobile/")
    Call<SASettings> getMobileSettings();

    @GET("api/v3/subscription/")
    Call<UserSubscription> getUserSubscription();

    /**
     * Paths starting with a slash resolve from the host root and ignore any path in the base URL,
     * while paths without one are appended to the base URL's path; both forms appear in this
     * interface.
     */
    @POST("/api/v3/subscription/")
    Call<Void> postSubscription(@Body RestoreSubscription restoreSubscription);

    @PUT("api/v3/setting/mobile/")
    Call<Void> putSettings(@Body SASettings sasSettings);

    @PUT("api/v3/user/device/current/")
    Call<Void> putDeviceActivationStatus(@Body MobileDevice mobileDevice);

    @POST("api/v3/password/reset/")
    Call<Void> postPasswordReset(@Body User user);

    /**
     * Returns an ApiKey, the type the RetrofitHelper auth factories take.
     */
    @POST("/api/v3/login/")
    Call<ApiKey> login(@Body UserLoginModel userLogin);

    /**
     * Answers with an ApiKey rather than Void.
     */
    @POST("api/v3/auth/device/password/")
    Call<ApiKey> postUserChangePassword(@Body ChangePasswordModel changePassword);

    @POST("api/v3/username/change/")
    Call<Void> postChangeUsername(@Body ChangeUsernameModel username);

    /**
     * The username is sent as a query parameter, which Retrofit URL-encodes.
     */
    @GET("api/v3/username/check/")
    Call<CheckUserName> checkUserName(@Query("username") String username);

    @GET("api/v2/account/email/confirm/")
    Call<Void> getEmailConfirmation();

    @POST("api/v3/trial/signup/")
    Call<Void> postTrialUser(@Body UserTrial user);

    @POST("api/v3/trial/feedback/")
    Call<Void> postTrialFeedback(@Body TrialFeedback feedback);

    @GET("api/v3/trial/")
    Call<TrialStatus> getTrialStatus();

    @POST("/api/v3/2fa/register/")
    Call<Void> register2fa(@Body CellPhoneModel cellPhone);

    @POST("/api/v3/2fa/enable/")
    Call<Void> enable2fa(@Body AuthyToken authyToken);

    @POST("/api/v3/2fa/disable/")
    Call<Void> disable2fa(@Body AuthyToken authyToken);

    /**
     * Device registration and device login both return AuthResponseModel rather than a bare
     * ApiKey.
     */
    @POST("/api/v3/auth/device/register/")
    Call<AuthResponseModel> registerDevice(@Body MigrationDeviceModel model);
    
    @POST("/api/v3/auth/device/login/")
    Call<AuthResponseModel> deviceAuth(@Body UserAuthModel authModel);

    /**
     * Takes no parameters, so the request carries only what the client's interceptor adds.
     */
    @DELETE("/api/v3/auth/device/logout/current/")
    Call<Void> logout();

    @POST("/api/v3/terminal/history/bulk/")
    Call<HistoryBulkResponse> postMultipleHistoryBulk(@Body HistoryBulkRequest historyBulkRequest);

    /**
     * Integer rather than int lets limit or offset be null, which leaves that query parameter out.
     */
    @GET("/api/v3/terminal/history/")
    Call<HistoryPageResponse> getHistoryPaginated(@Query("limit") Integer limit, @Query("offset") Integer offset);

    @DELETE("/api/v3/terminal/history/bulk/clear/")
    Call<Void> deleteAllHistory();

    @GET("api/v3/crypto/regenerate/")
    Call<CryptoSpec> getCryptoRegenerate();
}

/*
 * Builds SyncRestInterface clients for the sync API. The variants differ in the headers their
 * OkHttp interceptor adds to each outgoing request, and in whether Gson writes null fields. Each
 * public factory makes a fresh OkHttpClient.Builder and adds one interceptor that copies the
 * request and sets an Authorization scheme, device headers or a push token. It then passes the
 * builder to createRetrofitInterface or createRetrofitInterfaceWithoutSerializeNulls, which apply
 * 60-second read and connect timeouts, build the client and bind it to a Retrofit instance.
 * Nothing is cached, so each call yields a new client and a new interface.
 */
package com.server.auditor.ssh.client.synchronization.retrofit;

import com.google.gson.GsonBuilder;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;
import com.server.auditor.ssh.client.synchronization.api.models.MobileDeviceHelper;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitHelper {

    /**
     * Header names added to requests; the X-SA-DEVICE values for token, OS version, type and app
     * version come from MobileDeviceHelper, and the push token comes from the caller.
     */
    private static final String sAuthorizationHeader = "Authorization";
    private static final String sXDeviceTokenHeader = "X-SA-DEVICE-TOKEN";
    private static final String sXDeviceOsVersion = "X-SA-DEVICE-OS-VERSION";
    private static final String sXDeviceType = "X-SA-DEVICE-TYPE";
    private static final String sXDeviceAppVersion = "X-SA-DEVICE-APP-VERSION";
    private static final String sXDevicePushToken = "X-SA-DEVICE-PUSH-TOKEN";
    /**
     * Seconds, used for both the read timeout and the connect timeout.
     */
    private static final int TIMEOUT = 60;

    public static boolean LOG_NETWORK = true;
    /**
     * Authorization value templates; the key replaces %s, so a key of abc becomes "Token abc",
     * "ApiKey abc" or "DeviceToken abc".
     */
    private static final String API_KEY_FORMAT_v3 = "Token %s";
    private static final String API_KEY_FORMAT = "ApiKey %s";
    private static final String API_KEY_OF_DEVICE = "DeviceToken %s";

    private static void addLoggingInterceptors(OkHttpClient.Builder sOkHttpClientBuilder) {
    }

    public static Retrofit getRetrofit() {
        return getRetrofitBuilder().build();
    }

    public static SyncRestInterface getRestInterfacev3() {
        // The key is read from AppSettings once, when the interface is built, so a key stored
        // later is not seen by this interface; if getApiKey() returns null, this line throws.
        String authKey = String.format(API_KEY_OF_DEVICE, AppSettings.getInstance().getApiKey().getKey());
        OkHttpClient.Builder sOkHttpClientBuilder = new OkHttpClient.Builder();

        sOkHttpClientBuilder.addInterceptor(chain -> {
            Request original = chain.request();

            // header() replaces any Authorization already on the request, and passing the original
            // method and body keeps the verb and payload unchanged.
            Request.Builder requestBuilder = original.newBuilder()
                    .header(sAuthorizationHeader, authKey)
                    .method(original.method(), original.body());
            // Device headers go on after Authorization and use addHeader, which appends rather
            // than replaces.
            addDeviceHeaders(requestBuilder);
            Request request = requestBuilder.build();
            return chain.proceed(request);
        });
        addLoggingInterceptors(sOkHttpClientBuilder);
        return createRetrofitInterface(sOkHttpClientBuilder);
    }

    public static SyncRestInterface getRegularSyncRestInterface() {
        OkHttpClient.Builder sOkHttpClientBuilder = new OkHttpClient.Builder();
        buildHttpClientTimeout(sOkHttpClientBuilder);
        // Only the device headers are added here; no Authorization header is set.
        sOkHttpClientBuilder.addInterceptor(chain -> {
            Request original = chain.request();

            Request.Builder requestBuilder = original.newBuilder()
                    .method(original.method(), original.body());
            addDeviceHeaders(requestBuilder);
            Request request = requestBuilder.build();
            return chain.proceed(request);
        });

        addLoggingInterceptors(sOkHttpClientBuilder);
        return createRetrofitInterface(sOkHttpClientBuilder);
    }

    /**
     * Sends the same headers as getAuthSyncRestInterface(ApiKey), but Gson leaves null fields out
     * of request bodies.
     */
    public static SyncRestInterface getAuthSyncRestInterfaceWithoutSerializeNulls(final ApiKey apiKey) {
        String authKey = String.format(API_KEY_OF_DEVICE, apiKey.getKey());
        OkHttpClient.Builder sOkHttpClientBuilder = new OkHttpClient.Builder();

        sOkHttpClientBuilder.addInterceptor(chain -> {
            Request original = chain.request();

            Request.Builder requestBuilder = original.newBuilder()
                    .header(sAuthorizationHeader, authKey)
                    .method(original.method(), original.body());
            addDeviceHeaders(requestBuilder);
            Request request = requestBuilder.build();
            return chain.proceed(request);
        });
        addLoggingInterceptors(sOkHttpClientBuilder);
        return createRetrofitInterfaceWithoutSerializeNulls(sOkHttpClientBuilder);
    }


    /**
     * Uses the Token scheme and, unlike the other factories, adds no device headers.
     */
    public static SyncRestInterface getOldAuthSyncRestInterface(final ApiKey apiKey) {
        String authKey = String.format(API_KEY_FORMAT_v3, apiKey.getKey());
        OkHttpClient.Builder sOkHttpClientBuilder = new OkHttpClient.Builder();

        sOkHttpClientBuilder.addInterceptor(chain -> {
            Request original = chain.request();

            Request request = original.newBuilder()
                    .header(sAuthorizationHeader, authKey)
                    .method(original.method(), original.body())
                    .build();

            return chain.proceed(request);
        });
        addLoggingInterceptors((sOkHttpClientBuilder));
        return createRetrofitInterface(sOkHttpClientBuilder);
    }


    public static SyncRestInterface getAuthSyncRestInterface(final ApiKey apiKey) {
        String authKey = String.format(API_KEY_OF_DEVICE, apiKey.getKey());
        OkHttpClient.Builder sOkHttpClientBuilder = new OkHttpClient.Builder();

        sOkHttpClientBuilder.addInterceptor(chain -> {
            Request original = chain.request();

            Request.Builder requestBuilder = original.newBuilder()
                    .header(sAuthorizationHeader, authKey)
                    .method(original.method(), original.body());
            addDeviceHeaders(requestBuilder);
            Request request = requestBuilder.build();
            return chain.proceed(request);
        });
        addLoggingInterceptors(sOkHttpClientBuilder);
        return createRetrofitInterface(sOkHttpClientBuilder);
    }

    /**
     * Sends no Authorization header. The push token header is set only when devicePushToken is
     * non-null, and newBuilder already carries over the method and body, so a null token leaves
     * just the device headers. Request bodies omit null fields.
     */
    public static SyncRestInterface getAuthSyncRestInterface(final String devicePushToken) {
        OkHttpClient.Builder sOkHttpClientBuilder = new OkHttpClient.Builder();

        sOkHttpClientBuilder.addInterceptor(chain -> {
            Request original = chain.request();
            Request.Builder requestBuilder = original.newBuilder();
            if (devicePushToken != null) {
                requestBuilder.header(sXDevicePushToken, devicePushToken)
                        .method(original.method(), original.body());
            }
            addDeviceHeaders(requestBuilder);
            Request request = requestBuilder.build();
            return chain.proceed(request);
        });
        addLoggingInterceptors(sOkHttpClientBuilder);
        return createRetrofitInterfaceWithoutSerializeNulls(sOkHttpClientBuilder);
    }

    private static SyncRestInterface createRetrofitInterface(OkHttpClient.Builder sOkHttpClientBuilder) {
        // Timeouts are set on the same builder the caller configured, so the caller's interceptor
        // stays in the built client.
        OkHttpClient sOkHttpClient = buildHttpClientTimeout(sOkHttpClientBuilder);
        return getRetrofitBuilder()
                .client(sOkHttpClient)
                .build()
                .create(SyncRestInterface.class);
    }

    private static SyncRestInterface createRetrofitInterfaceWithoutSerializeNulls(OkHttpClient.Builder sOkHttpClientBuilder) {
        OkHttpClient sOkHttpClient = buildHttpClientTimeout(sOkHttpClientBuilder);
        return getRetrofitBuilderWithoutSerializeNulls()
                .client(sOkHttpClient)
                .build()
                .create(SyncRestInterface.class);
    }

    /**
     * Sets 60 seconds on read and connect only; the write timeout stays at the OkHttp default.
     */
    private static OkHttpClient buildHttpClientTimeout(OkHttpClient.Builder sOkHttpClientBuilder) {
        return sOkHttpClientBuilder
                .readTimeout(TIMEOUT, TimeUnit.SECONDS)
                .connectTimeout(TIMEOUT, TimeUnit.SECONDS)
                .build();
    }

    private static void addDeviceHeaders(Request.Builder requestBuilder) {
        // A new MobileDeviceHelper is created for every intercepted request, so the header values
        // are read afresh each time.
        MobileDeviceHelper helper = new MobileDeviceHelper();
        requestBuilder.addHeader(sXDeviceTokenHeader, helper.getToken())
                .addHeader(sXDeviceOsVersion, helper.getOsVersion())
                .addHeader(sXDeviceType, helper.getType())
                .addHeader(sXDeviceAppVersion, helper.getAppVersion());
    }

    private static Retrofit.Builder getRetrofitBuilder() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        // serializeNulls makes Gson write null fields as JSON null instead of dropping them;
        // getRetrofitBuilderWithoutSerializeNulls is the variant that drops them.
        gsonBuilder.serializeNulls();
        // The base URL is read from the sync.api.url system property on every build, with a fixed
        // fallback when the property is unset.
        return new Retrofit.Builder()
                .baseUrl(System.getProperty("sync.api.url", "https://api.sync.example/"))
                .addConverterFactory(GsonConverterFactory.create(gsonBuilder.create()));
    }
    private static Retrofit.Builder getRetrofitBuilderWithoutSerializeNulls() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        return new Retrofit.Builder()
                .baseUrl(System.getProperty("sync.api.url", "https://api.sync.example/"))
                .addConverterFactory(GsonConverterFactory.create(gsonBuilder.create()));
    }
}

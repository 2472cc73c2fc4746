/*
 * Gets a push token from the GCM instance ID and saves it, together with the app version code, in
 * private preferences. It also checks that Google Play services are available. register fetches
 * the current token and stores it, and unregister removes both stored values.
 */
package com.server.auditor.ssh.client.notifications;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

class GcmPushRegistrar implements PushTokenManager {
    private Context context;
    private com.google.android.gms.gcm.GoogleCloudMessaging gcm;
    private InstanceID instanceId;


    public GcmPushRegistrar(Context context) {
        this.context = context;
        instanceId = InstanceID.getInstance(this.context);
    }

    /**
     * Each call opens a private preferences file named after this class's simple name.
     */
    private SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(
                getClass().getSimpleName(),
                Context.MODE_PRIVATE);
    }

    /**
     * The token is saved together with the current version code, and the write is applied
     * asynchronously.
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getPreferences(context);
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", regId);
        editor.putInt("appVersion", appVersion);
        editor.apply();
    }

    /**
     * A missing package info is turned into an unchecked RuntimeException.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    @Override
    public String getToken() {
        try {
            // This call blocks on the network.
            return instanceId.getToken("YOUR_GCM_SENDER_ID", "GCM", null);
        } catch (IOException e) {
            // An IOException is logged to Crashlytics and the method returns null, so callers must
            // expect a null token.
            Crashlytics.logException(e);
        }

        return null;
    }

    @Override
    public boolean checkPlayServices(Activity activity) {
        final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        // On any result other than success this returns false. If the error can be resolved by the
        // user, a resolution dialog is shown; otherwise the given activity is finished.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GoogleApiAvailability.getInstance().isUserResolvableError(resultCode)) {
                GoogleApiAvailability.getInstance().getErrorDialog(activity, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                activity.finish();
            }
            return false;
        }
        return true;
    }

    @Override
    public void register(final Activity activity) {
        gcm = com.google.android.gms.gcm.GoogleCloudMessaging.getInstance(activity);
        // The stored token may be null when getToken failed.
        storeRegistrationId(context, getToken());
    }


    // Forgets the stored registration; the next register() stores the current token again.
    @Override
    public void unregister(Activity activity) {
        getPreferences(context).edit().remove("registration_id").remove("appVersion").apply();
    }
}

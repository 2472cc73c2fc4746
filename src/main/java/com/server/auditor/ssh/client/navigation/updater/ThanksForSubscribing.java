/*
 * A full-screen activity shown after a subscription. It locks phones to portrait, applies the dark
 * promo status bar and resets the stored trial-promo flag. Its finish action sends the user on to
 * registration or to their profile. The window is marked secure while paused and unmarked while
 * resumed.
 */
package com.server.auditor.ssh.client.navigation.updater;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.fragments.loginregistration.LoginActivity;
import com.server.auditor.ssh.client.fragments.userprofile.UserProfileActivity;
import com.server.auditor.ssh.client.utils.StatusBarHelper;

public class ThanksForSubscribing extends AppCompatActivity {

    private void applyDarkPromoStatusBar() {
        StatusBarHelper.setStatusBarStyle(this, StatusBarHelper.StatusBarStyle.DarkPromo);
    }

    public static void start(Context context){
        Intent intent = new Intent(context, ThanksForSubscribing.class);
        // With CLEAR_TOP, an instance of this activity already in the task is brought forward and
        // the activities above it are removed.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    private void lockOrientationOnPhone(){
        // Only phones are locked to portrait; on layouts where the isTablet boolean is true,
        // rotation stays free.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    public void finishAction(View view) {

        // A logged-out user is sent to the login screen with the registration action, and a
        // logged-in user to the profile screen. In both cases this activity then finishes.
        if (!AppSettings.getInstance().isLoggedIn()) {
            Intent intent = new Intent(getApplicationContext(),
                    LoginActivity.class);
            intent.setAction("sa_action_registration");

            startActivity(intent);
        } else {
            Intent intent = new Intent(this, UserProfileActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        lockOrientationOnPhone();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.thanks_for_subscribing_layout);
        applyDarkPromoStatusBar();
        // Stores false under IS_TRIAL_PROMO_SHOWED in the shared preferences each time this screen
        // is created.
        AdapterRegistry.getInstance().
                getSharedPreferences().
                edit().
                putBoolean("IS_TRIAL_PROMO_SHOWED", false).
                apply();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // While paused, FLAG_SECURE keeps the window content out of screenshots and out of the
        // recent-apps preview; onResume clears it again.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }
}

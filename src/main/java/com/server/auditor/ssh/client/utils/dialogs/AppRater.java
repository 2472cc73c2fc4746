/*
 * Decides when to ask the user to rate the app and shows the rating dialog, keeping its state in
 * the default SharedPreferences. showRateDialogIfNeeded stores the current version and
 * first-launch time if missing and stops if the user opted out. It then lets maybeShowRateDialog
 * show the dialog after 20 counted launches or 30 days since the stored start time.
 * incrementLaunchCount is called from elsewhere to grow the counter. resetLaunchCount runs
 * whenever the dialog closes, setting the counter back to zero and restarting the 30-day window.
 * The dialog's buttons write their choices through the editor passed down from
 * showRateDialogIfNeeded.
 */
package com.server.auditor.ssh.client.utils.dialogs;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.crashlytics.android.Crashlytics;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.utils.CommonUtils;
import com.server.auditor.ssh.client.utils.MarketUtils;

public class AppRater {

    public static void showRateDialogIfNeeded(final Context ctxt){
        // Returns before touching any preference when AppSettings reports enabled.
        if (AppSettings.getInstance().isEnabled()) {
            return;
        }

        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctxt);
        final SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
        String lastVersionReviewed = sharedPrefs.getString("last_reviewed_version", "");
        String currentVersion = CommonUtils.getAppVersionName(ctxt);
        // On the first run this only stores the current version; the branch for a matching version
        // does nothing.
        if ("".equals(lastVersionReviewed)) {
            sharedPrefsEditor.putString("last_reviewed_version", currentVersion);
            sharedPrefsEditor.apply();
        } else if (lastVersionReviewed.equals(currentVersion)) {
            //ignore, user has already been asked to review this version
            //Or we could ask user to review again
        }

        if(sharedPrefs.getBoolean("dontshowagain", false)) {
            return;
        }

        long date_firstLaunch = sharedPrefs.getLong("date_firstlaunch", 0);
        // A zero start time means none was stored yet, so now is saved and the 30-day window
        // starts here. apply() updates the in-memory preferences at once, so the second read in
        // maybeShowRateDialog already sees this value.
        if (date_firstLaunch == 0) {
            sharedPrefsEditor.putLong("date_firstlaunch", System.currentTimeMillis());
            sharedPrefsEditor.apply();
        }

        maybeShowRateDialog(ctxt, sharedPrefsEditor, sharedPrefs);
    }

    /**
     * Builds the dialog from a custom layout whose three buttons share one click listener. Every
     * button path ends in dismiss, which fires the dismiss listener below.
     */
    public static void showRateDialog(final Context ctxt, final SharedPreferences.Editor sharedPrefsEdit){
        final AlertDialog dialog = new AlertDialog.Builder(ctxt).create();
        LayoutInflater inflater = (LayoutInflater) ctxt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_app_rate, null);
        Button btnReview = (Button) layout.findViewById(R.id.rate_and_review_button);
        Button btnRateLater = (Button) layout.findViewById(R.id.rate_later_button);
        Button btnDontAskAgain = (Button) layout.findViewById(R.id.dont_ask_button);
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rate_and_review_button:
                        sharedPrefsEdit.putBoolean("dontshowagain", true);
                        sharedPrefsEdit.apply();
                        try{
                            // Opens the URL from MarketUtils. If no app can handle it,
                            // ActivityNotFoundException is thrown and only logged to Crashlytics,
                            // and the dialog still closes.
                            ctxt.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(MarketUtils.getMarketUrl(ctxt))));
                        }catch (ActivityNotFoundException e){
                            Crashlytics.logException(e);
                        }
                        // This version string is not applied here; it is saved when the dismiss
                        // listener's resetLaunchCount calls apply() on the same editor.
                        sharedPrefsEdit.putString("last_reviewed_version", CommonUtils.getAppVersionName(ctxt));
                        break;

                    case R.id.rate_later_button:
                        resetLaunchCount(sharedPrefsEdit);
                        break;
                    case R.id.dont_ask_button:
                        if (sharedPrefsEdit != null) {
                            sharedPrefsEdit.putBoolean("dontshowagain", true);
                            sharedPrefsEdit.apply();
                        }
                        break;
                }

                dialog.dismiss();
            }
        };
        btnReview.setOnClickListener(clickListener);
        btnRateLater.setOnClickListener(clickListener);
        btnDontAskAgain.setOnClickListener(clickListener);
        dialog.setView(layout);
        // Runs on every close, whether by a button or by back, so the launch count and start time
        // are reset each time the dialog goes away.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                resetLaunchCount(sharedPrefsEdit);
            }
        });

        dialog.show();
    }

    private static void maybeShowRateDialog(final Context ctxt, final SharedPreferences.Editor sharedPrefsEdit, final SharedPreferences sharedPrefs){
        long date_firstLaunch = sharedPrefs.getLong("date_firstlaunch", 0);
        long now = System.currentTimeMillis();

        int launch_count = sharedPrefs.getInt(PREFERENCE_LAUNCH_COUNT, 0);
        // Either threshold is enough: 20 launches on day 2, or 3 launches after 2,592,000,000 ms
        // (30 days). The L suffix makes the last multiplication long, because 2,592,000,000 is
        // above the int maximum.
        if(launch_count >= 20) {
            showRateDialog(ctxt, sharedPrefsEdit);
        } else if (now - date_firstLaunch >= 30 * 24 * 60 * 60 * 1000L){
            showRateDialog(ctxt, sharedPrefsEdit);
        }
        sharedPrefsEdit.apply();
    }

    private static final String PREFERENCE_LAUNCH_COUNT = "com.server.auditor.ssh.client.utils.dialog.AppRater.launch_count";

    /**
     * Reads, adds one and writes back with its own editor; a missing value counts as 0, so the
     * first call stores 1.
     */
    public static void incrementLaunchCount(SharedPreferences sharedPrefs) {
        int launch_count = sharedPrefs.getInt(PREFERENCE_LAUNCH_COUNT, 0);
        launch_count++;
        sharedPrefs.edit().putInt(PREFERENCE_LAUNCH_COUNT, launch_count).apply();
    }

    /**
     * Zeroing the count and moving the start time to now means both thresholds must be reached
     * again from this moment.
     */
    private static void resetLaunchCount(final SharedPreferences.Editor sharedPrefsEdit){
        sharedPrefsEdit.putInt(PREFERENCE_LAUNCH_COUNT, 0);
        sharedPrefsEdit.putLong("date_firstlaunch", System.currentTimeMillis());
        sharedPrefsEdit.apply();
    }
}

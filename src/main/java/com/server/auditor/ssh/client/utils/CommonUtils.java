/*
 * Static helpers for small UI and connection tasks: reading the app's version name, masking text,
 * and formatting user@host:port strings. Others set analytics flags in SharedPreferences, check
 * connectivity and offer Wi-Fi settings when offline, and toggle the soft keyboard. The methods
 * share no state; checkConnectionOrShowDialog builds on isNetworkAvailable, and formatUri builds
 * on formatConnectionString.
 */
package com.server.auditor.ssh.client.utils;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;

import com.server.auditor.ssh.client.utils.dialogs.AlertDialogFactory;

import java.net.URI;

public class CommonUtils {

    /**
     * Returns release version.
     *
     * @param context a context
     * @return version of current app
     */
    public static String getAppVersionName(Context context) {
        try {
            // Flags of 0 request no extra package data; only versionName is read.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            // Returns an empty string rather than null when the package lookup fails.
            return "";
        }
    }

    /**
     * Mask input text by dots.
     *
     * @param text Text to mask
     * @return Masked text.
     */
    public static String maskText(String text) {
        // Null input stays null instead of becoming an empty mask; "." does not match line
        // terminators, so newlines survive the replacement.
        return text == null
                ? null
                : text.replaceAll(".?", "\u2022");
    }

    public static String formatConnectionString(String hostname, String username, Integer port) {
        String connectionString;
        // The port is shown only when it is set and is neither 22 nor 0: ("h", "u", 2222) gives
        // "u@h:2222" and ("h", "u", 22) gives "u@h". With an empty or null username, the result is
        // just the hostname, even for a custom port.
        if (port != null && port != 22 && port != 0) {
            if (!TextUtils.isEmpty(username))
                connectionString = String.format("%s@%s:%d", username, hostname, port);
            else
                connectionString = hostname;
        } else {
            if (!TextUtils.isEmpty(username))
                connectionString = String.format("%s@%s", username, hostname);
            else
                connectionString = hostname;
        }

        return connectionString;
    }
    public static String formatUri(URI uri) {
        return formatConnectionString(uri.getHost(), uri.getUserInfo(), uri.getPort());
    }

    public static void markEventsToSend(SharedPreferences sharedPreferences) {
        // Each flag is written in its own edit and apply, so the writes are separate and
        // asynchronous; readers must use exactly these key strings.
        sharedPreferences.edit().putBoolean("should_send_sidebar_open_event", true).apply();
        sharedPreferences.edit().putBoolean("should_send_purchase_dialog_open_event", true).apply();
        sharedPreferences.edit().putBoolean("should_send_fist_terminal_connection_event", true).apply();
        sharedPreferences.edit().putBoolean("should_send_fist_host_event", true).apply();
        sharedPreferences.edit().putBoolean("should_send_fist_ssh_session_event", true).apply();
        sharedPreferences.edit().putBoolean("should_send_fist_telnet_session_event", true).apply();
        sharedPreferences.edit().putBoolean("should_send_fist_local_session_event", true).apply();
        sharedPreferences.edit().putBoolean("should_send_first_group_created_event", true).apply();
    }

    public static String nullToEmpty(String value) {
        return (value == null) ? "" : value;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when there is no default network, which counts as offline,
        // as does a network that is present but not yet connected.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static boolean checkConnectionOrShowDialog(final Context context) {
        // Returns false as soon as the dialog is shown, without waiting for the user's choice.
        if (!isNetworkAvailable(context)) {
            final AlertDialogFactory alertDialogFactory =
                    new AlertDialogFactory(new AlertDialog.Builder(context));
            final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only the positive button does anything; the negative button shares this
                    // listener and just lets the dialog close.
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE: {
                            try {
                                context.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                    }
                }
            };
            alertDialogFactory
                    .wirelessConnectingDialog()
                    .setPositiveButton(android.R.string.yes, listener)
                    .setNegativeButton(android.R.string.no, listener)
                    .create()
                    .show();
            return false;
        }
        return true;
    }

    public static void showKeyboard(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // toggleSoftInput flips the keyboard's current state using the forced-show flag; if
            // the input service is missing, nothing happens.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void hideKeyboard(Context context){
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.toggleSoftInput(0,0);
        }
    }
}

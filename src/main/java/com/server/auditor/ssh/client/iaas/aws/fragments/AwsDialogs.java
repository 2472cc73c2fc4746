/*
 * Holds two static helpers for stored AWS credentials. One shows a yes/no dialog where Yes runs
 * the caller's listener and No only dismisses. The other removes two entries from the app's shared
 * preferences.
 */
package com.server.auditor.ssh.client.iaas.aws.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.app.AlertDialog;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;

public class AwsDialogs {

    /**
     * The dialog only asks; the caller's listener has to call forgetCredentials itself.
     */
    public static void showForgetCredentialsDialog(Context context, DialogInterface.OnClickListener onForget) {
        new AlertDialog.Builder(context)
                .setMessage(R.string.aws_forget_credentials_message)
                .setPositiveButton(R.string.yes, onForget)
                .setNegativeButton(R.string.no, null)
                .show();
    }

    // Removes the access and secret keys that AwsImportFragment saved
    public static void forgetCredentials() {
        // apply updates the preferences in memory at once and writes them to disk in the
        // background, without reporting failure.
        AdapterRegistry.getInstance().getSharedPreferences().edit()
                .remove("key_access_s3")
                .remove("key_secret_s3")
                .apply();
    }
}

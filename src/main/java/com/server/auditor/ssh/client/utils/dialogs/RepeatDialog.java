/*
 * Shows a warning dialog whose positive button passes its click to the given listener; the cancel
 * button has no listener and simply closes the dialog.
 */
package com.server.auditor.ssh.client.utils.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.server.auditor.ssh.client.R;

public class RepeatDialog {
    public static void show3(Context context,
                             DialogInterface.OnClickListener listener) {

        // The dialog is built and shown in one chain, and no reference to it is kept.
        new AlertDialog.Builder(context)
                .setIcon(R.drawable.ic_warning_grey600_36dp)
                .setTitle(R.string.repeat_dialog_title)
                .setMessage(R.string.repeat_dialog_message)
                .setPositiveButton(R.string.repeat_dialog_ok,
                        listener)
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}

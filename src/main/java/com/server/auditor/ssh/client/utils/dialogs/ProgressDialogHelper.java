/*
 * Wraps a non-cancelable progress dialog that is created on the first show and reused afterwards,
 * with an optional title, message and window dim.
 */
package com.server.auditor.ssh.client.utils.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.WindowManager;

public class ProgressDialogHelper {
    private String title = "";
    private String message;

    private ProgressDialog progressDialog;
    /**
     * -1 means the window's default dim is kept; any other value is applied on each show.
     */
    private float dimAmount = -1;

    public ProgressDialogHelper(String message) {
        this.message = message;
    }


    public ProgressDialogHelper(String title, String message) {
        this.title = title;
        this.message = message;
    }

    /**
     * An empty title or message is left unset, so the one-argument constructor shows no title.
     */
    private void createDialog(Context context) {

        progressDialog = new ProgressDialog(context);

        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        if (!TextUtils.isEmpty(title))
            progressDialog.setTitle(title);

        if (!TextUtils.isEmpty(message))
            progressDialog.setMessage(message);
    }

    public void dismiss() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    public void setDimAmount(float dimAmount) {
        this.dimAmount = dimAmount;
    }

    public void show(Context context) {
        if (context == null)
            return;

        // A null context does nothing. The dialog keeps the context of the first show, and later
        // calls reuse that dialog.
        if (progressDialog == null)
            createDialog(context);
        progressDialog.show();

        // The dim is set after show() by editing the window attributes.
        if (dimAmount != -1) {
            WindowManager.LayoutParams windowParams = progressDialog.getWindow().getAttributes();
            windowParams.dimAmount = dimAmount;
            progressDialog.getWindow().setAttributes(windowParams);
        }
    }

    public boolean isShowing() {
        return progressDialog != null && progressDialog.isShowing();
    }
}

/*
 * Shows a branding dialog at most once and records that in the shared preferences taken from the
 * adapter registry. show checks the launch count, the first-launch date and the shown flag, then
 * inflates the layout, sizes and centres the window, and sets the flag. Clicks on the dialog's two
 * buttons are handled by onClick here.
 */
package com.server.auditor.ssh.client.utils.dialogs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;

public class BrandingDialog implements View.OnClickListener {

    private AlertDialog brandingDialog;
    private SharedPreferences preferences;
    private LayoutInflater inflater;
    private Context context;

    public BrandingDialog(Context context) {
        this.context = context;
        preferences = AdapterRegistry.getInstance().getSharedPreferences();
        inflater = LayoutInflater.from(this.context);
    }

    /**
     * The details text is rendered from an HTML string, and both buttons send their clicks to
     * onClick.
     */
    private void initViews(View view) {
        ((TextView) view.findViewById(R.id.brandingMoreDetailsBtn))
                .setText(Html.fromHtml(context.getString(R.string.find_out_more_at_termius_com)));
        view.findViewById(R.id.btnOkay).setOnClickListener(this);
        view.findViewById(R.id.brandingMoreDetailsBtn).setOnClickListener(this);
    }

    /**
     * For example, a launch count of 3 with the flag false shows the dialog, while a launch count
     * of 0 with no first-launch date (-1) does not. A true flag blocks it in every case.
     */
    private boolean shouldShow() {
        int launch_count = preferences.getInt("com.server.auditor.ssh.client.utils.dialog.AppRater.launch_count", 0);
        long date_firstLaunch = preferences.getLong("date_firstlaunch", -1);
        boolean rebrandingDialogAlreadyShown = preferences.getBoolean("rebranding_dialog_already_shown", false);

        // Shown once, if the app was launched before or the first-launch date is 0
        return ((launch_count > 0) || (date_firstLaunch == 0)) && !rebrandingDialogAlreadyShown;
    }

    /**
     * Returns true only when the dialog was shown on this call.
     */
    public boolean show() {
        boolean wasShown = false;
        if (shouldShow()) {
            wasShown = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.dialog_branding_layout, null);
            builder.setView(view);
            brandingDialog = builder.create();
            initViews(view);
            brandingDialog.show();
            // After show(), the current window attributes are copied and width, height and gravity
            // replaced: a fixed width from resources, wrapped height, and centred.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(brandingDialog.getWindow().getAttributes());
            params.width = context.getResources().getDimensionPixelSize(R.dimen.dialog_branding_width);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.CENTER;
            brandingDialog.getWindow().setAttributes(params);
            preferences.edit().putBoolean("rebranding_dialog_already_shown", true).apply();
        } else {
            // The flag is also set when the dialog is skipped, so after any call shouldShow
            // returns false and the dialog never appears later.
            preferences.edit().putBoolean("rebranding_dialog_already_shown", true).apply();
        }
        return wasShown;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnOkay:
                // Okay closes the dialog if it is still open.
                if (brandingDialog.isShowing()) {
                    brandingDialog.cancel();
                }
                break;
            case R.id.brandingMoreDetailsBtn:
                // Opens the site address from resources with ACTION_VIEW; the dialog stays open.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.termius_web_site)));
                context.startActivity(browserIntent);
                break;
        }
    }
}

/*
 * Wires three About-screen entries to click handling: init finds the rate, visit-site and
 * send-email entries, fills the rate entry's summary with the installed version name, and
 * registers this controller as the click listener for each. onPreferenceClick tells the entries
 * apart by comparing against the stored fields, so init must run before any click. Each branch
 * fires an outside intent: the store listing, a mail chooser or a web page.
 */
package com.server.auditor.ssh.client.preferences;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.widget.Toast;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.settings.PreferenceController;
import com.server.auditor.ssh.client.utils.CommonUtils;
import com.server.auditor.ssh.client.utils.MarketUtils;

public class AboutPreferenceController extends PreferenceController implements Preference.OnPreferenceClickListener {

    private Preference rateItPreference;
    private Preference sendEmailPreference;
    private Preference visitSitePreference;

    public AboutPreferenceController(Context context, PreferenceCategory category) {
        super(context, category);
    }

    private void setupRateItPreference() {
        rateItPreference = findPreference(R.string.settings_key_rate_it);
        // The summary is a format string filled with the version name from the package manager; if
        // the package lookup fails, the summary stays as it was and the click listener is still
        // attached below.
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String formatString = context.getString(R.string.settings_rate_summary);
            String summary = String.format(formatString, pInfo.versionName);
            rateItPreference.setSummary(summary);
        } catch (PackageManager.NameNotFoundException e) {
            ThrowableExtension.printStackTrace(e);
        }
        rateItPreference.setOnPreferenceClickListener(this);
    }

    private void setupVisitSitePreference() {
        visitSitePreference = findPreference(R.string.settings_key_visit_site);
        visitSitePreference.setOnPreferenceClickListener(this);
    }

    private void setupSendEmailPreference() {
        sendEmailPreference = findPreference(R.string.settings_key_send_email);
        sendEmailPreference.setOnPreferenceClickListener(this);
    }

    @Override
    public void init() {
        setupRateItPreference();
        setupVisitSitePreference();
        setupSendEmailPreference();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference == rateItPreference) {
            // The store URL comes from MarketUtils. The last reviewed version is written only when
            // startActivity returns without throwing, so a device with no handler for the URL
            // shows a toast instead and records nothing.
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(MarketUtils.getMarketUrl(context.getApplicationContext())));
            try {
                context.startActivity(marketIntent);
                preferences.edit().putString("last_reviewed_version", CommonUtils.getAppVersionName(context.getApplicationContext())).apply();
            } catch (ActivityNotFoundException anfe) {
                ThrowableExtension.printStackTrace(anfe);
                final Toast toast = Toast.makeText(context, context.getResources().getString(R.string.no_have_market), Toast.LENGTH_LONG);
                toast.show();
            }
        } else if (preference == sendEmailPreference) {
            // ACTION_SENDTO carries the address resource as its data and is wrapped in a chooser,
            // so the user picks the mail client.
            Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
            sendIntent.setData(Uri.parse(context.getString(R.string.sa_mail_to)));
            context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.choose_email_client)));
        } else if (preference == visitSitePreference) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.termius_web_site)));
            context.startActivity(intent);
        }
        // Returning false reports the click as not consumed, which leaves the framework's default
        // click handling in place.
        return false;
    }
}

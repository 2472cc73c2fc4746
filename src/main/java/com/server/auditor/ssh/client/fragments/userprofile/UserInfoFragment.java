/*
 * Account screen fragment for the signed-in user: email verification, username change, sync status
 * and manual reload, cloud import shortcuts, subscription state with purchase options and a
 * remaining-time bar, password change, logout and two-factor prompts. onCreate takes view models
 * scoped to the host activity and observes billing and subscription LiveData, and each change
 * reruns updateSubscriptionInfo; onCreateView binds the views those updates write to. Between
 * onResume and onPause the fragment is registered with the sync service helper, whose results come
 * back through onServiceCallback and are routed by their "bundle_action" value. A username change
 * spans a dialog, a service request and that callback, linked by pendingUsername and
 * progressDialog.
 */
package com.server.auditor.ssh.client.fragments.userprofile;

import android.app.Activity;
import android.app.AlertDialog;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.app.changepassword.ChangePasswordActivity;
import com.server.auditor.ssh.client.billing.BillingManager;
import com.server.auditor.ssh.client.billing.BillingStateViewModel;
import com.server.auditor.ssh.client.callbacks.TitledFragment;
import com.server.auditor.ssh.client.fragments.layout.BaseScrollWithBgFragment;
import com.server.auditor.ssh.client.fragments.layout.LayoutUtils;
import com.server.auditor.ssh.client.fragments.userprofile.user2fa.TwoFactorController;
import com.server.auditor.ssh.client.fragments.userprofile.user2fa.UserProfile2faLayout;
import com.server.auditor.ssh.client.iaas.base.CloudServersActivity;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.onboarding.OnboardingActivity;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.synchronization.api.models.SASettings;
import com.server.auditor.ssh.client.synchronization.api.models.user.ChangeUsernameModel;
import com.server.auditor.ssh.client.synchronization.api.models.user.errormodels.ChangeUserNameErrorModel;
import com.server.auditor.ssh.client.synchronization.handleresponse.SyncCallbackResultReceiver;
import com.server.auditor.ssh.client.utils.CommonUtils;
import com.server.auditor.ssh.client.utils.DateTimeUtils;
import com.server.auditor.ssh.client.utils.EmailValidator;
import com.server.auditor.ssh.client.utils.dialogs.AlertDialogFactory;
import com.server.auditor.ssh.client.utils.dialogs.ProgressDialogHelper;
import com.server.auditor.ssh.client.widget.validation.EditTextValidator;

import java.text.ParseException;
import java.util.Date;

/**
 * Implements TitledFragment to supply the screen title and SyncCallbackResultReceiver so the sync
 * service helper can deliver request results to onServiceCallback.
 */
public class UserInfoFragment extends BaseScrollWithBgFragment implements TitledFragment, SyncCallbackResultReceiver {

    /**
     * Progress dialog shared by the username change and logout flows; kept in a field so onPause
     * and the username callback can dismiss whichever one is showing.
     */
    private ProgressDialogHelper progressDialog;
    private TextView syncTimeText;
    private View rootView;
    /**
     * View model scoped to the host activity; its billing LiveData supplies the BillingManager
     * used for prices and purchases.
     */
    private UserProfileActivity.UserProfileViewModel viewModel;
    private TextView reloadButton;
    private TextView premiumTitle;
    private TextView saveTitle;

    private UserProfile2faLayout twoFactorLayout;
    private TwoFactorController twoFactorHelper;
    private LinearLayout monthlyButton;
    private LinearLayout yearlyButton;
    private TextView monthlyPriceText;
    private TextView yearlyPriceText;
    private View restoreButton;
    private ProgressBar subscriptionProgress;
    private TextView todayText;
    private ConstraintLayout buySubscriptionLayout;
    /**
     * Username entered in the change dialog, kept until the service replies so a two-factor retry
     * resends the same name and onUsernameChanged can store it.
     */
    private String pendingUsername;
    /**
     * Read once when the fragment is constructed; holds the last sync time and the subscription
     * timestamps "SA_SUB_VALID" and "SA_UPD_AT_TIME" read below.
     */
    private SharedPreferences preferences = AdapterRegistry.getInstance().getSharedPreferences();

    /**
     * Colors the subscription bar red when fewer than 4 days remain and with the accent color
     * otherwise; for example 3 days gives red and 4 gives accent. Only called for expiring
     * subscriptions.
     */
    private void updateProgressColor(long daysLeft) {
        int colorRed = ContextCompat.getColor(subscriptionProgress.getContext(), R.color.termius_red_accent);
        int colorAccent = ContextCompat.getColor(subscriptionProgress.getContext(), R.color.accent);
        if (daysLeft < 4) {
            // Lollipop and newer can tint the bar directly; older releases get the same color as a
            // SRC_IN filter on the progress drawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                subscriptionProgress.setProgressTintList(ColorStateList.valueOf(colorRed));
            } else {
                subscriptionProgress.getProgressDrawable().setColorFilter(colorRed, PorterDuff.Mode.SRC_IN);
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                subscriptionProgress.setProgressTintList(ColorStateList.valueOf(colorAccent));
            } else {
                subscriptionProgress.getProgressDrawable().setColorFilter(colorAccent, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Prompts for a new username prefilled with the current one; validation, the progress dialog
     * and the request all happen in the positive-button handler.
     */
    private void showChangeUsernameDialog(LayoutInflater inflater) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LinearLayout content = (LinearLayout) inflater.inflate(R.layout.edit_text_dialog, null);
        final MaterialEditText tokenEditText = (MaterialEditText) content.findViewById(R.id.editTextDialog);
        TextView dialogDescription = (TextView) content.findViewById(R.id.description);
        dialogDescription.setText(R.string.change_username_messsage);
        dialogDescription.setVisibility(View.VISIBLE);
        // The profile can be absent, in which case the field starts empty; when present the whole
        // name is selected so typing replaces it.
        if (AppSettings.getInstance().getUserProfile() != null) {
            tokenEditText.setText(AppSettings.getInstance().getUserProfile().getUsername());
            tokenEditText.requestFocus();
            tokenEditText.selectAll();
        }
        tokenEditText.setHint(R.string.change_user_dialog_text_hint);
        final EditTextValidator validator = new EditTextValidator(tokenEditText);
        AlertDialog dialog = builder
                .setTitle(R.string.change_user_dialog_title)
                .setView(content)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null)
                .create();

        // The window can be null before the dialog is shown; when present the keyboard opens
        // together with the dialog.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        dialog.show();
        // The listener is attached after show() because getButton returns null before that, and
        // replacing the button's listener stops the dialog from closing on its own, so an invalid
        // entry keeps it open for correction and dismiss is called only after the request is sent.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (isUsernameValid(validator)) {
                // Trimmed so surrounding spaces are not sent; the stored value is reused by the
                // two-factor retry and by onUsernameChanged.
                pendingUsername = tokenEditText.getText().toString().trim();
                progressDialog = new ProgressDialogHelper("Loading… Please wait.");

                progressDialog.show(getContext());
                requestUsernameChange(new ChangeUsernameModel(pendingUsername));
                dialog.dismiss();
            }
        });
    }

    private void requestUsernameChange(ChangeUsernameModel changeUsernameModel) {
        AdapterRegistry.getInstance().getSyncServiceHelper().requestChangeUsername(changeUsernameModel);
    }

    /**
     * Returns false after a toast, without running the format check, when offline. Otherwise the
     * entry must be non-empty and pass EmailValidator, so a new username has to take the form of
     * an email address.
     */
    private boolean isUsernameValid(EditTextValidator validator) {
        if (!isNetworkAvailable()) {
            Toast.makeText(getActivity(), R.string.toast_internet_available, Toast.LENGTH_SHORT).show();
            return false;
        }
        return validator.validate(R.string.error_incorrect_format, s -> !TextUtils.isEmpty(s) && EmailValidator.isValidEmail(s));
    }

    /**
     * Binds the email-verification row and the change-username button; called from onCreateView
     * and again from refreshProfile so the verified label follows the latest profile.
     */
    private void setupAccountActions(LayoutInflater inflater, View view) {
        final View verifyEmailLayout = view.findViewById(R.id.verifyEmailLayout);
        final TextView verifyEmail = (TextView) view.findViewById(R.id.verifyEmail);

        // A verified address disables the row so no further verification email can be requested
        // from it.
        if (AppSettings.getInstance().isEmailVerified()) {
            verifyEmail.setText(R.string.verified);
            verifyEmailLayout.setEnabled(false);
        } else {
            verifyEmail.setText(R.string.not_verified);
            verifyEmailLayout.setEnabled(true);
        }

        verifyEmailLayout.setOnClickListener(v -> {
            // Block repeated requests for ten seconds
            v.setEnabled(false);
            // A Handler built without arguments uses the looper of the current thread, here the
            // main thread handling the click, so the view is re-enabled on the UI thread. The row
            // is disabled whether or not the user then confirms the dialog.
            new Handler().postDelayed(new Runnable() {

                public void run() {
                    v.setEnabled(true);
                }
            }, 10000);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.email_verification)
                    .setMessage(R.string.send_email_dialog_message)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AdapterRegistry.getInstance().getSyncServiceHelper().requestVerifyEmail();
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            builder.create().show();
        });


        TextView buttonChangeUsername = (TextView) view.findViewById(R.id.buttonChangeUsername);
        buttonChangeUsername.setOnClickListener(v -> showChangeUsernameDialog(inflater));


    }

    /**
     * The flag is passed straight to the sync helper; reloadOrSync sets it from the dialog
     * checkbox.
     */
    private void reloadData(boolean fullSync) {
        AdapterRegistry.getInstance().getSyncServiceHelper().reloadAllData(fullSync);
    }

    /**
     * The text color is switched by hand between the primary and disabled colors to show the
     * state.
     */
    private void setSyncButtonEnabled(boolean enabled) {
        reloadButton.setEnabled(enabled);
        if (enabled) {
            reloadButton.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text));
        } else {
            reloadButton.setTextColor(ContextCompat.getColor(getContext(), R.color.flat_disabled_text));
        }
    }

    /**
     * Seeds the sync-running LiveData from preferences: "last_sync_datetime" is formatted as a
     * time elsewhere, and only an exact match with the localized "sync in progress" text counts as
     * running, so a missing entry gives false. setValue needs the main thread, which holds when
     * called from onCreate.
     */
    private void updateSyncState() {
        String stringSyncInProgress = getString(R.string.sync_in_prog);
        String stringLastSyncTime = preferences.getString("last_sync_datetime", "");
        AppSettings.getInstance().getSyncInProgressLiveData().setValue(stringLastSyncTime.equals(stringSyncInProgress));
    }

    /**
     * Observer for the sync-running LiveData. The reload button starts disabled and is enabled
     * only when no sync runs and a last sync time is stored; a null value counts as not running.
     * With no stored time the label reads "no sync" and the button stays disabled.
     */
    private void onSyncStateChanged(Boolean isSyncInProgress) {
        String stringLastSyncTime = preferences.getString("last_sync_datetime", "");
        setSyncButtonEnabled(false);
        if (isSyncInProgress != null && isSyncInProgress) {
            syncTimeText.setText(R.string.sync_in_prog);
        } else {
            if (TextUtils.isEmpty(stringLastSyncTime)) {
                syncTimeText.setText(R.string.no_sync);
            } else {
                syncTimeText.setText(String.format(getString(R.string.last_sync), DateTimeUtils.formatLastSyncTime(stringLastSyncTime)));
                setSyncButtonEnabled(true);
            }
        }
    }

    /**
     * Fills the price labels, shows the purchase block and wires the two plan buttons. Prices and
     * the savings text are written only when a yearly price is known; the block is shown either
     * way, keeping whatever text it had.
     */
    private void setupSubscriptionPrices() {
        BillingManager billingManager = viewModel.getBillingLiveData().getValue();
        if (billingManager != null && !TextUtils.isEmpty(billingManager.getPrice("yearly"))) {
            String priceMonthFtd = billingManager.getPrice("monthly");
            String priceYearFtd = billingManager.getPrice("yearly");
            String savePercent = billingManager.computeSavePercent(priceMonthFtd, priceYearFtd);
            saveTitle.setText(savePercent);
            yearlyPriceText.setText(priceYearFtd);
            monthlyPriceText.setText(priceMonthFtd);
        }
        buySubscriptionLayout.setVisibility(View.VISIBLE);

        // billingManager is captured as it was when this method ran, so a newer BillingManager
        // reaches the buttons only when updateSubscriptionInfo runs again. A purchase starts only
        // if billing is ready, no purchase is pending and the plan's price is known; otherwise the
        // click does nothing.
        monthlyButton.setOnClickListener(v -> {
            if (billingManager != null && billingManager.isReady() && TextUtils.isEmpty(billingManager.getPendingPurchase()) &&
                    !TextUtils.isEmpty(billingManager.getPrice("monthly"))) {
                billingManager.startPurchase("monthly");
            }
        });

        yearlyButton.setOnClickListener(v -> {
            if (billingManager != null && billingManager.isReady() && TextUtils.isEmpty(billingManager.getPendingPurchase()) &&
                    !TextUtils.isEmpty(billingManager.getPrice("yearly"))) {
                billingManager.startPurchase("yearly");
            }
        });
    }

    /**
     * Restores the normal colors and handlers of the sync, reload and cloud import views, undoing
     * the onboarding redirects that setupImportLinks installs.
     */
    private void setupClickListeners() {
        bindSyncLayout(rootView);
        bindSyncTimeView(rootView);
        bindReloadButton(rootView);
        bindAwsImportView(rootView);
        bindDigitalOceanImportView(rootView);
    }

    /**
     * Greys the sync, reload and import views with the hint color and points each at
     * OnboardingActivity instead of its usual action, passing 105 for sync and reload and 108 for
     * the imports. Every child of the sync row must be a TextView for the cast.
     */
    private void setupImportLinks() {
        LinearLayout syncLinLay = (LinearLayout) rootView.findViewById(R.id.syncLinLay);
        int count = syncLinLay.getChildCount();
        for (int i = 0; i < count; i++) {
            TextView v = (TextView) syncLinLay.getChildAt(i);
            v.setTextColor(getResources().getColor(R.color.hint_color));
        }
        syncLinLay.setOnClickListener(v -> OnboardingActivity.start(getActivity(), 105));

        // Enabled here because onSyncStateChanged may have disabled the button, which would block
        // this redirect.
        TextView reloadButton = (TextView) rootView.findViewById(R.id.reloadButton);
        reloadButton.setEnabled(true);
        reloadButton.setTextColor(getResources().getColor(R.color.hint_color));
        reloadButton.setOnClickListener(v -> OnboardingActivity.start(getActivity(), 105));

        TextView importAWSLinLay = (TextView) rootView.findViewById(R.id.importAWSLinLay);
        importAWSLinLay.setTextColor(getResources().getColor(R.color.hint_color));
        importAWSLinLay.setOnClickListener(v -> OnboardingActivity.start(getActivity(), 108));

        TextView importDOLinLay = (TextView) rootView.findViewById(R.id.importDigitalOceanLinLay);
        importDOLinLay.setTextColor(getResources().getColor(R.color.hint_color));
        importDOLinLay.setOnClickListener(v -> OnboardingActivity.start(getActivity(), 108));
    }

    /**
     * Resets the subscription area to its hidden state and reinstalls the normal handlers;
     * updateSubscriptionInfo calls it first so each update starts from the same baseline.
     */
    private void hideSubscriptionInfo() {
        buySubscriptionLayout.setVisibility(View.GONE);
        restoreButton.setVisibility(View.GONE);
        setupClickListeners();
    }

    /**
     * Redraws the subscription area from current state; rerun by the LiveData observers registered
     * in onCreate and onCreateView and by refreshProfile. The purchase section depends on the
     * stored "SA_SUB_VALID" date, while the countdown text and bar depend on
     * DateTimeUtils.getDaysLeft().
     */
    private void updateSubscriptionInfo() {
        long subscriptionTimeLeft = DateTimeUtils.getDaysLeft();
        hideSubscriptionInfo();

        Boolean subState = AppSettings.getInstance().getSubscriptionStateLiveData().getValue();
        Boolean userState = AppSettings.getInstance().getUserStateLiveData().getValue();
        // The purchase section is decided only once both the subscription and user state LiveData
        // hold values; until then the countdown branch below shows an indeterminate bar.
        if (subState != null && userState != null) {
            subscriptionProgress.setIndeterminate(false);
            todayText.setVisibility(View.VISIBLE);
            String validTimeStamp = AppSettings.getInstance().getTrialValidTimestamp();
            final String SA_SUB_VALID = AdapterRegistry.getInstance().getSharedPreferences().getString("SA_SUB_VALID", "");
            // True when the trial expiry timestamp equals the stored subscription validity, which
            // selects the trial title; any other stored value selects the subscription title.
            boolean serverRespond = validTimeStamp.equals(SA_SUB_VALID);

            long oldDateStamp;
            try {
                oldDateStamp = DateTimeUtils.parseIsoMillis(SA_SUB_VALID);
            } catch (ParseException e) {
                Crashlytics.logException(e);
                // An unparsable date is logged and replaced by 0, which the check below treats as
                // already passed.
                oldDateStamp = 0L;
            }
            long currentDateStamp = new Date().getTime();

            if (serverRespond) {
                premiumTitle.setText(R.string.premium_trial_section_title);
            } else {
                premiumTitle.setText(R.string.premium_subscription_section_title);
            }

            // A validity date still in the future outside a trial keeps the purchase block hidden.
            // Otherwise the prices are shown, and a past or unparsable date outside a trial also
            // redirects the sync and import views to onboarding.
            if (oldDateStamp >= currentDateStamp && !serverRespond) {
                hideSubscriptionInfo();
            } else {
                setupSubscriptionPrices();
                if (!serverRespond) {
                    setupImportLinks();
                }
            }
        }
        // The default phrase is the hours form filled with getSubscriptionTimeLeft(); a value of 0
        // there, which makes subscriptionHoursLeft 1, switches to the one-hour phrase, and more
        // than one day switches to the days phrase. For example 5 days gives the days phrase with
        // 5, while a day count of exactly 1 stays on the hours phrase. Each phrase has an expiry
        // and a renewal wording chosen by isExpiringSubscription.
        if (subscriptionTimeLeft >= 0) {
            long subscriptionHoursLeft = DateTimeUtils.getSubscriptionTimeLeft() + 1;
            String daysLeftPhrase = getString(AppSettings.getInstance().isExpiringSubscription() ?
                    R.string.hours_before_expiry : R.string.hours_before_renewal, DateTimeUtils.getSubscriptionTimeLeft());
            if (subscriptionHoursLeft == 1) {
                daysLeftPhrase = getString(AppSettings.getInstance().isExpiringSubscription() ? R.string.one_hour_before_expiry :
                        R.string.one_hour_before_renewal);
            }
            if (subscriptionTimeLeft > 1) {
                daysLeftPhrase = String.format(AppSettings.getInstance().isExpiringSubscription() ?
                        getString(R.string.days_before_expiry) : getString(R.string.days_before_renewal), subscriptionTimeLeft);
            }
            // Unknown states override the determinate bar set above and hide the countdown text.
            if (subState == null || userState == null) {
                subscriptionProgress.setIndeterminate(true);
                todayText.setVisibility(View.GONE);
            }
            // calculateSubscriptionProgress returns a percentage, so the maximum is fixed at 100.
            subscriptionProgress.setMax(100);
            subscriptionProgress.setProgress(calculateSubscriptionProgress());
            if (AppSettings.getInstance().isExpiringSubscription()) {
                updateProgressColor(subscriptionTimeLeft);
            }
            todayText.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text));
            todayText.setText(daysLeftPhrase);
        } else if (subscriptionTimeLeft < 0) {
            if (subState != null && userState != null) {
                todayText.setTextColor(Color.RED);
                todayText.setText(R.string.expired);
                subscriptionProgress.setIndeterminate(false);
                setupSubscriptionPrices();

            } else {
                todayText.setVisibility(View.GONE);
            }
        } else {
            todayText.setVisibility(View.INVISIBLE);
            subscriptionProgress.setIndeterminate(true);
        }
    }

    // Share of the current subscription period that is still left, in percent
    private int calculateSubscriptionProgress() {
        String subValidationTime = preferences.getString("SA_SUB_VALID", "");
        String subCheckTime = preferences.getString("SA_UPD_AT_TIME", "");
        try {
            if (!TextUtils.isEmpty(subCheckTime)) {
                long currentTimeStamp = System.currentTimeMillis();
                // Time elapsed since the last check; the next line gives the time remaining until
                // "SA_SUB_VALID". Their sum is the whole span from check to validity, and
                // timeSinceLastSubCheck works out to the remaining time again. Example: checked 20
                // days ago with 10 days left gives a 30-day span and 10 * 100 / 30 = 33.3,
                // truncated to 33.
                long startSubscriptionTimeStamp = currentTimeStamp - DateTimeUtils.parseIsoMillis(subCheckTime);
                long endSubscriptionCheckTimeStamp = DateTimeUtils.parseIsoMillis(subValidationTime) - currentTimeStamp;
                long subscriptionTimeDiff = endSubscriptionCheckTimeStamp + startSubscriptionTimeStamp;
                long timeSinceLastSubCheck = subscriptionTimeDiff - startSubscriptionTimeStamp;

                float result = 0;
                // A remaining time of zero or less leaves the result at 0, an empty bar.
                if (timeSinceLastSubCheck > 0) {
                    result = endSubscriptionCheckTimeStamp * 100.0F / subscriptionTimeDiff;
                }
                return (int) result;
            }
        } catch (ParseException e) {
            Crashlytics.logException(e);
        }
        // Reached when no check time is stored or a timestamp fails to parse; the bar is then
        // shown full.
        return 100;
    }

    /**
     * Confirms logout, then starts it through the sync helper and shows a progress dialog kept in
     * the shared field so onPause can dismiss it.
     */
    private void showLogoutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        AlertDialogFactory dialogFactory = new AlertDialogFactory(builder);
        dialogFactory.logoutDialog().setPositiveButton(R.string.ok, (dialog, which) -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                AdapterRegistry.getInstance().getSyncServiceHelper().startExperimentalLogout();

                progressDialog = new ProgressDialogHelper(getResources().getString(R.string.progressdialog_logout));
                progressDialog.show(getActivity());
            }
            dialog.cancel();
            dialog.dismiss();
        }).setNegativeButton(R.string.cancel, (dialog, which) -> {
            dialog.cancel();
            dialog.dismiss();
        }).create().show();
    }

    private void bindPremiumViews(View rootView) {
        premiumTitle = (TextView) rootView.findViewById(R.id.premium_title);
        saveTitle = (TextView) rootView.findViewById(R.id.save_title);
    }

    private void openChangePassword() {
        startActivity(new Intent(getActivity(), ChangePasswordActivity.class));
    }

    private void bindTwoFactorLayout(View view) {
        twoFactorLayout = (UserProfile2faLayout) view.findViewById(R.id.user_2fa_layout_item);
    }

    /**
     * Sync-row click handler. Unlike the reload button, it acts only when the LiveData holds an
     * explicit false, so nothing happens before the sync state is known. Pro mode starts a full
     * sync; otherwise the premium screen opens.
     */
    private void startSync() {
        LiveData<Boolean> isSyncRunning = AppSettings.getInstance().getSyncInProgressLiveData();
        if (isSyncRunning.getValue() != null && !isSyncRunning.getValue()) {
            if (AppSettings.getInstance().isProModeActive()) {
                AdapterRegistry.getInstance().getSyncServiceHelper().startFullSync();
            } else {
                openPremiumScreen();
            }
        }
    }

    /**
     * The reload button treats an unset sync state as idle, so it works before the first state
     * arrives.
     */
    private void bindReloadButton(View view) {
        reloadButton = (TextView) view.findViewById(R.id.reloadButton);
        reloadButton.setOnClickListener(v -> {
            LiveData<Boolean> isSyncRunning = AppSettings.getInstance().getSyncInProgressLiveData();
            if (isSyncRunning.getValue() == null || !isSyncRunning.getValue()) {
                reloadOrSync();
            }
        });
    }

    /**
     * Returns to SshNavigationDrawerActivity with the "action_open_pro" action;
     * FLAG_ACTIVITY_CLEAR_TOP closes any activities above an already running instance in the task.
     */
    private void openPremiumScreen() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), SshNavigationDrawerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction("action_open_pro");
        startActivity(intent);
    }

    private void bindLogoutButton(View view) {
        TextView changePassButton = (TextView) view.findViewById(R.id.buttonLogout);
        changePassButton.setOnClickListener(v -> showLogoutDialog());
    }

    /**
     * Request code 457 is shared with the DigitalOcean import; onActivityResult handles both the
     * same way.
     */
    private void openAwsImport() {
        Intent intent = new Intent(getContext(), CloudServersActivity.class);
        intent.setAction("action_aws");
        startActivityForResult(intent, 457);
    }

    /**
     * Visible only in pro mode; refreshProfile reruns this so the button follows mode changes.
     */
    private void bindChangePasswordButton(View view) {
        TextView changePassButton = (TextView) view.findViewById(R.id.buttonChangePassword);
        if (AppSettings.getInstance().isProModeActive()) {
            changePassButton.setVisibility(View.VISIBLE);
            changePassButton.setOnClickListener(v -> openChangePassword());
        } else {
            changePassButton.setVisibility(View.GONE);
        }
    }

    private void openDigitalOceanImport() {
        Intent intent = new Intent(getContext(), CloudServersActivity.class);
        intent.setAction("action_do");
        startActivityForResult(intent, 457);
    }

    /**
     * Restores full-opacity text on every child of the sync row and makes a click start a sync,
     * replacing the onboarding redirect.
     */
    private void bindSyncLayout(View view) {
        LinearLayout syncLinLay = (LinearLayout) view.findViewById(R.id.syncLinLay);
        int count = syncLinLay.getChildCount();
        for (int i = 0; i < count; i++) {
            TextView v = (TextView) syncLinLay.getChildAt(i);
            v.setTextColor(getResources().getColor(R.color.black_alpha_100));
        }
        syncLinLay.setOnClickListener(v -> startSync());
    }

    /**
     * Reload-button logic. Outside pro mode it opens the premium screen. When identities are not
     * yet synced, a dialog with a checkbox asks first; otherwise data reloads without the
     * full-sync flag.
     */
    private void reloadOrSync() {
        if (AppSettings.getInstance().isProModeActive()) {
            if (!SyncServiceHelper.isIdentitySynced()) {
                final View contentView = View.inflate(getContext(), R.layout.reload_dialog_layout, null);
                final CheckBox checkedTextView = (CheckBox) contentView.findViewById(R.id.checkbox);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                AlertDialogFactory dialogFactory = new AlertDialogFactory(builder);
                dialogFactory.reloadDataDialog(contentView).setPositiveButton(R.string.ok, (dialog, which) -> {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // Opting in turns on syncing of keys and passwords: the preference is
                        // saved, SASettings built from the context go to the sync helper, and the
                        // SSH config table is marked as failed before a reload with the flag set.
                        // Unchecked, the reload runs with false.
                        if (checkedTextView.isChecked()) {
                            preferences.edit().putBoolean("use_sync_keys_and_passwords", true).apply();
                            SASettings settings = new SASettings(getContext());
                            AdapterRegistry.getInstance().getSyncServiceHelper().putSettings(settings);
                            AdapterRegistry.getInstance().getSshConfigDbAdapter().markTableAsUpdateFailed();
                        }
                        reloadData(checkedTextView.isChecked());
                    }
                    dialog.cancel();
                    dialog.dismiss();
                }).setNegativeButton(R.string.cancel, (dialog, which) -> {
                    dialog.cancel();
                    dialog.dismiss();
                }).create().show();
            } else {
                reloadData(false);
            }
        } else {
            openPremiumScreen();
        }
    }

    /**
     * Observes the sync-running LiveData with the fragment as lifecycle owner, so updates stop
     * when the fragment is destroyed and the latest value is delivered when it starts.
     */
    private void bindSyncTimeView(View view) {
        syncTimeText = (TextView) view.findViewById(R.id.syncTimeTextView);
        syncTimeText.setTextColor(getResources().getColor(R.color.black_alpha_54));
        AppSettings.getInstance().getSyncInProgressLiveData().observe(this, this::onSyncStateChanged);
    }

    /**
     * Pro mode opens the AWS import for a result; otherwise the premium screen opens.
     */
    private void bindAwsImportView(View view) {
        TextView importAws = (TextView) view.findViewById(R.id.importAWSLinLay);
        importAws.setTextColor(getResources().getColor(R.color.black_alpha_100));
        importAws.setOnClickListener(v -> {
            if (AppSettings.getInstance().isProModeActive()) {
                openAwsImport();
            } else {
                openPremiumScreen();
            }
        });
    }

    private void bindDigitalOceanImportView(View view) {
        TextView importDO = (TextView) view.findViewById(R.id.importDigitalOceanLinLay);
        importDO.setTextColor(getResources().getColor(R.color.black_alpha_100));
        importDO.setOnClickListener(v -> {
            if (AppSettings.getInstance().isProModeActive()) {
                openDigitalOceanImport();
            } else {
                openPremiumScreen();
            }
        });
    }

    /**
     * Called after a profile reload. Two-factor status and the subscription area refresh only once
     * the views are bound, the latter only while visible; the change-password button follows pro
     * mode whenever a view exists, and account actions are rebound while visible so the verified
     * label updates.
     */
    public void refreshProfile() {
        if (twoFactorLayout != null) {
            twoFactorLayout.updateStatus();
            if (isVisible()) {
                updateSubscriptionInfo();
            }
        }
        if (getView() != null) {
            bindChangePasswordButton(getView());
            if (isVisible()) {
                LayoutInflater inflater = LayoutInflater.from(getView().getContext());
                setupAccountActions(inflater, getView());
            }
        }
    }

    /**
     * On success the pending name is written into the in-memory profile and persisted through a
     * shared preferences editor with apply, which writes asynchronously; either way a long toast
     * reports the outcome.
     */
    public void onUsernameChanged(boolean isUsernameChanged) {
        if (isUsernameChanged) {
            AppSettings.getInstance().getUserProfile().setUsername(pendingUsername);
            SharedPreferences sp = AdapterRegistry.getInstance().getSharedPreferences();
            SharedPreferences.Editor editor = sp.edit();
            AppSettings.getInstance().getUserProfile().saveToPreferences(editor).apply();
            Toast.makeText(getActivity(), getString(R.string.username_change_succes), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getActivity(), getString(R.string.username_change_fail), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Must run before the first updateSubscriptionInfo; the LiveData observers added in onCreate
     * deliver values only once the fragment is started, which is after onCreateView has called
     * this.
     */
    public void bindSubscriptionViews(View view) {
        buySubscriptionLayout = (ConstraintLayout) view.findViewById(R.id.buy_subscription_layout);
        monthlyButton = (LinearLayout) view.findViewById(R.id.monthly_subscription_button);
        yearlyButton = (LinearLayout) view.findViewById(R.id.yearly_subscription_button);
        monthlyPriceText = (TextView) view.findViewById(R.id.monthly_price_value_title);
        yearlyPriceText = (TextView) view.findViewById(R.id.yearly_price_value_title);
        restoreButton = view.findViewById(R.id.restore_subscription);
        subscriptionProgress = (ProgressBar) view.findViewById(R.id.progressBarSubscript);
        todayText = (TextView) view.findViewById(R.id.textViewToday);
    }

    /**
     * Counts as available only when an active network exists and reports connected; used to block
     * the username request while offline.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    @Override
    public int getTitleResId() {
        return R.string.user_info_title;
    }

    /**
     * Both cloud imports use request code 457; an OK result carries a "message" extra, shown as a
     * snackbar when the view still exists.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 457 && resultCode == Activity.RESULT_OK) {
            String msg = data.getStringExtra("message");
            if (getView() != null) {
                Snackbar.make(getView(), msg, Snackbar.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Both view models come from the host activity, so this fragment shares them with the activity
     * and its other fragments. updateSyncState runs before any observer is added so the sync
     * LiveData already has a value.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = ViewModelProviders.of(getActivity()).get(UserProfileActivity.UserProfileViewModel.class);
        BillingStateViewModel billingState = ViewModelProviders.of(getActivity()).get(BillingStateViewModel.class);
        updateSyncState();
        // A new BillingManager, a billing start and any subscription-state change each redraw the
        // subscription area.
        viewModel.getBillingLiveData().observe(this, billingManager -> updateSubscriptionInfo());
        billingState.getBillingState().observe(this, isBillingStarted -> {
            if (isBillingStarted != null && isBillingStarted) {
                updateSubscriptionInfo();
            }
        });
        AppSettings.getInstance().getSubscriptionStateLiveData().observe(this, aBoolean -> updateSubscriptionInfo());

    }

    /**
     * Forces the container to fill its parent, inflates the content, binds every section and wraps
     * the result in the scroll-with-background layout from the base class. The two-factor
     * controller is created here, before onResume registers for the callbacks that use it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        container.setLayoutParams(layoutParams);
        rootView = inflater.inflate(R.layout.user_info_fragment, container, false);
        setupAccountActions(inflater, rootView);
        bindPremiumViews(rootView);
        bindReloadButton(rootView);
        bindSyncTimeView(rootView);
        bindSyncLayout(rootView);
        bindAwsImportView(rootView);
        bindDigitalOceanImportView(rootView);
        bindSubscriptionViews(rootView);
        bindChangePasswordButton(rootView);
        bindLogoutButton(rootView);
        bindTwoFactorLayout(rootView);
        LayoutUtils.setFadeInAnimation(rootView);
        twoFactorHelper = new TwoFactorController(getActivity());
        // A change in the account LiveData also redraws the subscription area.
        AppSettings.getInstance().getAccountLiveData().observe(this, aBoolean -> updateSubscriptionInfo());
        return wrapWithLayoutAndMargin(rootView, R.layout.base_scroll_fragment_with_bg, R.dimen.layout_util_no_top_margin);
    }

    /**
     * After the listener is removed, service results arriving while paused no longer reach this
     * fragment; an open progress dialog is closed so it does not outlive the screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        AdapterRegistry.getInstance().getSyncServiceHelper().removeListener(this);
    }

    /**
     * Registers as a listener first, then refreshes trial and subscription info only when a
     * network is available.
     */
    @Override
    public void onResume() {
        super.onResume();
        AdapterRegistry.getInstance().getSyncServiceHelper().addListener(this);
        if (CommonUtils.isNetworkAvailable(getContext())) {
            AdapterRegistry.getInstance().getSyncServiceHelper().getTrialStatus();
            AdapterRegistry.getInstance().getSyncServiceHelper().getUserSubscriptionInfo();

        }
    }


    /**
     * Routes service results by "bundle_action"; only the profile and username-change actions are
     * handled.
     */
    @Override
    public void onServiceCallback(int resultCode, Bundle resultData) {
        String action = resultData.getString("bundle_action", "");
        // A fresh profile redraws the account views, then trial and subscription info are
        // requested again.
        if (action.equals("action_get_user_profile")) {
            refreshProfile();
            AdapterRegistry.getInstance().getSyncServiceHelper().getTrialStatus();
            AdapterRegistry.getInstance().getSyncServiceHelper().getUserSubscriptionInfo();
        }
        if (action.equals("action_change_username")) {
            // Both progress indicators are cleared before the outcome is examined, covering the
            // first request with its dialog and a retry started from the two-factor prompt.
            twoFactorHelper.setProgress(false);
            progressDialog.dismiss();
            boolean isSuccessful = resultData.getBoolean("is_successful");
            if (!isSuccessful) {
                String responseBody = resultData.getString("bundle_error_body", "");
                // Gson returns null for an empty body, hence the null checks in both branches.
                ChangeUserNameErrorModel jsonError = new Gson().fromJson(responseBody,
                        ChangeUserNameErrorModel.class);

                switch (resultCode) {
                    // Two-factor code is required or was rejected
                    case 487:
                        if (jsonError != null) {
                            // When a code is required, the two-factor prompt collects it and the
                            // username request is resent with pendingUsername and the token; its
                            // reply returns here. A rejected code shows the Authy error in the
                            // prompt instead.
                            if (jsonError.isAuthiCodeRequired()) {
                                twoFactorHelper.startVerify(new TwoFactorController.TokenCallback() {
                                    @Override
                                    public void onTokenEntered(String userToken) {
                                        twoFactorHelper.setProgress(true);
                                        ChangeUsernameModel model = new ChangeUsernameModel(
                                                pendingUsername, userToken);
                                        requestUsernameChange(model);
                                    }
                                });

                            } else if (jsonError.isAuthyCode()) {
                                twoFactorHelper.setError(jsonError.getAuthyError());
                            }
                        }
                        break;
                    // Any other failure shows the server's username error message, if the body
                    // parsed.
                    default:
                        if (jsonError != null) {
                            Toast.makeText(getActivity(), jsonError.getUsernameErrorMessage(), Toast.LENGTH_LONG).show();
                        }
                        break;
                }
            } else {
                // Success closes any two-factor prompt and stores the new name.
                twoFactorHelper.dismiss();
                onUsernameChanged(true);
            }
        }
    }
}

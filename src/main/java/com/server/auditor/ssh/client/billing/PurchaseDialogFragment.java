/*
 * Shows a premium-upgrade dialog: an animated expandable list of premium features, a footer, a
 * description line that gains the yearly price once a billing manager is known, and a button that
 * starts the yearly purchase. onCreateView builds the list and window, then wires two
 * activity-scoped view models. One delivers the BillingManager, which is stored, refreshed and
 * used for the price text. The other reports when payment has started, which closes the dialog.
 * Between onStart and onStop the fragment is registered on the shared event bus, and subscription
 * restored or not-restored events also close it. The window is resized on resume, on configuration
 * change and once after the first layout.
 */
package com.server.auditor.ssh.client.billing;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.ViewModelProviders;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.idunnololz.widgets.AnimatedExpandableListView;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.navigation.NavHeaderViewModel;
import com.server.auditor.ssh.client.synchronization.SubscriptionNotRestoredEvent;
import com.server.auditor.ssh.client.synchronization.SubscriptionRestoredEvent;
import com.server.auditor.ssh.client.utils.EventBusProvider;

import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;

public class PurchaseDialogFragment extends DialogFragment {

    private BillingManager billingManager;
    /**
     * Rebuilt by loadFeatures on every onCreateView; the adapter reads this same list, so its
     * order is the display order.
     */
    private ArrayList<EmulatorCallback> features = new ArrayList<>();
    private TextView descriptionView;
    private ProgressDialog progressDialog;
    private long startTime;
    private long lastShownTime = 0;
    private SharedPreferences preferences;

    /**
     * Called by the view-model observer each time the billing manager value changes. A null value
     * clears the field, which makes the yearly button do nothing.
     */
    private void bindBillingManager(BillingManager billingManager) {
        this.billingManager = billingManager;
        if (this.billingManager != null) {
            this.billingManager.refreshSubscription();
            // Runs only after onCreateView has set descriptionView, because the observer that
            // calls this method is attached inside onCreateView.
            showYearlyPrice(billingManager);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
        // Window features must be requested before any content is attached to the dialog window,
        // so these calls come ahead of inflating and returning the root view.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().getAttributes().windowAnimations = android.R.style.Animation_Toast;
        super.onCreateView(inflater, container, savedInstanceState);

        // Must run before the adapter is created so the adapter receives the filled list.
        loadFeatures();
        View rootView = inflater.inflate(R.layout.in_app_billing_fragment_old, null);

        final AnimatedExpandableListView premiumFeatureList = (AnimatedExpandableListView) rootView.findViewById(R.id.in_app_billing_listView);
        final LinearLayout footerView = (LinearLayout) inflater.inflate(R.layout.footer_go_premium_list, null);

        premiumFeatureList.addFooterView(footerView);

        ProFeaturesAdapter proFeaturesAdapter = new ProFeaturesAdapter(getActivity(), features);
        premiumFeatureList.setAdapter(proFeaturesAdapter);
        // Returning true consumes the click, so the list's default, unanimated expand and collapse
        // does not also run.
        premiumFeatureList.setOnGroupClickListener((parent, v, groupPosition, id) -> {
            if (premiumFeatureList.isGroupExpanded(groupPosition)) {
                premiumFeatureList.collapseGroupWithAnimation(groupPosition);
            } else {
                premiumFeatureList.expandGroupWithAnimation(groupPosition);
            }
            return true;
        });

        initViewModels(rootView);

        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        setupIndicatorPosition(premiumFeatureList);
        bindYearlyButton(rootView);

        return rootView;
    }

    private void initViewModels(View rootView) {
        descriptionView = (TextView) rootView.findViewById(R.id.tvGoPremiumDescr);

        // Both observers use the fragment as lifecycle owner, so they receive values only while
        // the fragment is at least started and stop when it is destroyed.
        ViewModelProviders.of(getActivity()).get(NavHeaderViewModel.class).getBillingManager().observe(this,
                            PurchaseDialogFragment.this::bindBillingManager);

        ViewModelProviders.of(getActivity()).get(BillingStateViewModel.class).getBillingState().observe(this, paymentStarted -> {
            // The LiveData value is a boxed Boolean that may be null; only an explicit true closes
            // the dialog.
            if (paymentStarted != null && paymentStarted) {
                PurchaseDialogFragment.this.dismiss();
            }
        });
    }

    private void showYearlyPrice(BillingManager billingManager) {
        // TextUtils.isEmpty treats both null and "" as empty, so without a price the layout's
        // default description text stays in place.
        String priceWithCuncency = billingManager.getPrice("yearly");

        if (!TextUtils.isEmpty(priceWithCuncency)) {
            Spanned premiumAnnualDescription = Html.fromHtml(PurchaseDialogFragment.this
                    .getString(R.string.go_premius_dest_wtih_price, priceWithCuncency));
            descriptionView.setText(premiumAnnualDescription);
        }
    }

    private void bindYearlyButton(View rootView) {
        View yearlyButton = rootView.findViewById(R.id.buttonYearly);
        // Clicks made before a billing manager has arrived are ignored rather than queued.
        yearlyButton.setOnClickListener((View.OnClickListener) view -> {
            if (billingManager != null) {
                billingManager.startPurchase("yearly");
            }
        });
    }

    /**
     * The listener runs after the first layout pass, when the list width is known, and then
     * removes itself so the work happens only once.
     */
    private void setupIndicatorPosition(final AnimatedExpandableListView premiumFeatureList) {
        premiumFeatureList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {

                if (isAdded()) {
                    // Below API 18 the absolute-bounds call is used; from 18 on, the relative
                    // variant is used. Both place the indicator in a strip 50 dp wide at the
                    // list's right edge.
                    if (Build.VERSION.SDK_INT < 18) {
                        premiumFeatureList.setIndicatorBounds(premiumFeatureList.getRight() - dpToPx(50), premiumFeatureList.getWidth());
                    } else {
                        premiumFeatureList.setIndicatorBoundsRelative(premiumFeatureList.getRight() - dpToPx(50), premiumFeatureList.getWidth());
                    }
                }
                //calc dialog size
                int screenWidth = getDialog().getWindow().getDecorView().getWidth();
                // The dialog window is set to the decor view's current size, which stays in place
                // until refreshWindowSize runs again on resume or rotation.
                int screenHeight = getDialog().getWindow().getDecorView().getHeight();
                int newWidth = screenWidth;
                int newHeight = screenHeight;
                getDialog().getWindow().setLayout(newWidth, newHeight);

                ViewTreeObserver vto = premiumFeatureList.getViewTreeObserver();
                // The listener is removed through removeOnGlobalLayoutListener from API 16 and
                // through removeGlobalOnLayoutListener below that.
                if (Build.VERSION.SDK_INT >= 16)
                    vto.removeOnGlobalLayoutListener(this);
                else
                    vto.removeGlobalOnLayoutListener(this);
            }
        });
    }

    /**
     * Converts dp to whole pixels by scaling with the display density and rounding to nearest. For
     * example, 50 dp at density 1.5 gives 75.5, which truncates to 75; at density 2.0 it gives
     * 100.5, which truncates to 100.
     */
    public int dpToPx(float dp) {

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        int px = (int) (dp * displayMetrics.density + 0.5f);

        return px;

    }

    private void loadFeatures() {
        // Clearing first keeps a second onCreateView, for example after rotation, from duplicating
        // every entry.
        features.clear();
        // Entries built with five arguments also carry a framed screenshot drawable; the
        // four-argument ones have none.
        features.add(new EmulatorCallback(R.drawable.ic_go_premium_sync, R.string.sync_feature, R.string.sync_feature_desc,
                R.string.sync_feature_desc_child, R.drawable.pro_sync_screen_framed));
        features.add(new EmulatorCallback(R.drawable.ic_go_premium_sftp, R.string.path_picker_feature, R.string.path_picker_feature_desc,
                R.string.path_picker_feature_desc_child, R.drawable.pro_sftp_screen_framed));
        features.add(new EmulatorCallback(R.drawable.ic_go_premium_dns, R.string.dns_feature, R.string.dns_feature_desc,
                R.string.dns_feature_desc_child));
        features.add(new EmulatorCallback(R.drawable.ic_go_premium_proxy, R.string.proxy_feature, R.string.proxy_feature_desc,
                R.string.proxy_feature_desc_child));
        features.add(new EmulatorCallback(R.drawable.ic_go_premium_snippets, R.string.snippets_feature, R.string.snippets_feature_desc,
                R.string.snippets_feature_desc_child));
        features.add(new EmulatorCallback(R.drawable.ic_go_premium_terminal_tabs, R.string.tabs_feature, R.string.tabs_feature_desc,
                R.string.tabs_feature_desc_child, R.drawable.pro_tabs_screen_framed));
        features.add(new EmulatorCallback(R.drawable.ic_password_paste_premium, R.string.paste_password_feature,
                R.string.paste_password_feature_desc, R.string.paste_password_feature_desc_child));
        features.add(new EmulatorCallback(R.drawable.ic_go_premium_ac, R.string.autocomplete_feature,
                R.string.autocomplete_feature_desc, R.string.autocomplete_feature_desc_child));
        features.add(new EmulatorCallback(R.drawable.ic_go_premium_aws_do, R.string.iaas_feature, R.string.iaas_desc,
                R.string.iaas_desc_child));
        features.add(new EmulatorCallback(R.drawable.ic_go_premium_agent_forwarding, R.string.ssh_agent_forwarding,
                R.string.ssh_agent_forwarding_desc, R.string.ssh_agent_forwarding_desc_child));
        features.add(new EmulatorCallback(R.drawable.ic_env_var_premium, R.string.env_variables_premium,
                R.string.env_variables_premium_desc, R.string.env_variables_premium_desc_child));
        features.add(new EmulatorCallback(R.drawable.ic_go_premium_chain, R.string.chaining_hosts,
                R.string.chaining_hosts_desc, R.string.chaining_hosts_desc_child));
        features.add(new EmulatorCallback(R.drawable.ic_go_premium_touch_id, R.string.fingerprint_feature,
                R.string.fingerprint_feature_desc, R.string.fingerprint_feature_desc_child));
        features.add(new EmulatorCallback(R.drawable.ic_go_premium_lockpattern, R.string.lock_feature, R.string.lock_feature_desc,
                R.string.lock_feature_desc_child, R.drawable.pro_lock_screen_framed));
        features.add(new EmulatorCallback(R.drawable.ic_go_premium_widget, R.string.widget_feature, R.string.widget_feature_desc,
                R.string.widget_feature_desc_child, R.drawable.pro_widget_screen_framed));
        features.add(new EmulatorCallback(R.drawable.ic_go_premium_desktop_export, R.string.export_feature, R.string.export_feature_desc,
                R.string.export_feature_desc_child));
    }

    @Override
    public void onStart() {
        super.onStart();
        this.startTime = System.currentTimeMillis();
        // Registration is paired with the unregister in onStop, so the @Subscribe handlers below
        // fire only between onStart and onStop.
        EventBusProvider.getEventBus().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusProvider.getEventBus().unregister(this);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Closes any progress dialog still showing, so it does not outlive this dialog.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        refreshWindowSize();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        refreshWindowSize();
    }

    /**
     * Sizes the dialog from dimension resources, capped to the space below the visible frame's top
     * edge. Example: a 1080×1920 px screen with top 72 gives 1080×1848 available. A 1200 px
     * dimension width becomes 1080. A 2000 px dimension height does not fit, so at density 3 the
     * height is 1848 − 30 = 1818.
     */
    private void refreshWindowSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        Rect displayRectangle = new Rect();
        getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        float scale = metrics.density;

        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels - displayRectangle.top;

        int dialogWidth = (int) getResources().getDimension(R.dimen.purchase_dialog_width);
        int dialogHeight = (int) getResources().getDimension(R.dimen.purchase_dialog_height);
        // The width is the smaller of the resource width and the screen width.
        int newWidth = dialogWidth < screenWidth ? dialogWidth : screenWidth;
        // A height dimension of 0 is treated as unset, just like one that does not fit. In both
        // cases the height fills the available space minus a 10 dp margin.
        int newHeight = dialogHeight < screenHeight && dialogHeight != 0 ? dialogHeight : (int) (screenHeight - 10 * scale);

        Dialog dialog = getDialog();
        // getDialog() can return null, so the layout is applied only when a dialog exists.
        if (dialog != null) {
            dialog.getWindow().setLayout(newWidth, newHeight);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the home/up action, simply closes the dialog.
        dismiss();
        return true;
    }

    @Subscribe
    public void onSubscriptionUpdated(SubscriptionRestoredEvent event) {
        // The state check keeps the handler from dismissing unless the fragment is at least
        // started.
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            this.dismiss();
        }
    }

    @Subscribe
    public void onSubscriptionUpdated(SubscriptionNotRestoredEvent event) {
        // The toast is shown before dismissing, so the failure message is visible as the dialog
        // closes.
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            Toast.makeText(getContext(), R.string.subscription_not_restored, Toast.LENGTH_LONG).show();
            this.dismiss();
        }
    }
}

package com.server.auditor.ssh.client.navigation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.billing.BillingCallback;
import com.server.auditor.ssh.client.billing.BillingManager;
import com.server.auditor.ssh.client.navigation.updater.ThanksForSubscribing;
import com.server.auditor.ssh.client.onboarding.FeedbackActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The premium plans screen: what the free and the premium account offer, and the subscribe button.
 * Leaving it without subscribing asks for feedback, unless it was opened from the feedback screen.
 */
public class TermiusPremiumFeaturesListActivity extends AppCompatActivity implements BillingCallback {

    private static final String EXTRA_FROM_FEEDBACK = "premium_features_from_feedback";

    private BillingManager billingManager;
    private boolean fromFeedback;
    private boolean purchased;
    private Button subscribeButton;

    public static void start(Context context, boolean fromFeedback) {
        Intent intent = new Intent(context, TermiusPremiumFeaturesListActivity.class);
        intent.putExtra(EXTRA_FROM_FEEDBACK, fromFeedback);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void launch(Context context, boolean fromFeedback) {
        start(context, fromFeedback);
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fromFeedback = getIntent().getBooleanExtra(EXTRA_FROM_FEEDBACK, false);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Termius Premium");
        }

        billingManager = new BillingManager(this);
        billingManager.setCallback(this);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        RecyclerView featuresList = new RecyclerView(this);
        featuresList.setLayoutManager(new LinearLayoutManager(this));
        featuresList.setAdapter(new FeaturesAdapter(createFeatures()));
        root.addView(featuresList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        subscribeButton = new Button(this);
        subscribeButton.setOnClickListener(v -> billingManager.startPurchase("yearly"));
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.setMargins(dp(16), dp(8), dp(16), dp(16));
        root.addView(subscribeButton, buttonParams);
        updateSubscribeButton();

        setContentView(root);
    }

    private List<FeaturesAdapter.FeatureItem> createFeatures() {
        List<FeaturesAdapter.FeatureItem> items = new ArrayList<>();
        items.add(FeaturesAdapter.FeatureItem.createHeader("Free"));
        items.add(FeaturesAdapter.FeatureItem.createFeature("SSH, Mosh and Telnet", "Terminal with tabs and extra keys", true));
        items.add(FeaturesAdapter.FeatureItem.createFeature("Port forwarding", "Local, remote and dynamic rules", true));
        items.add(FeaturesAdapter.FeatureItem.createFeature("Keychain", "Generate and import SSH keys", true));
        items.add(FeaturesAdapter.FeatureItem.createHeader("Premium"));
        int[][] premium = {
                {R.string.sync_feature, R.string.sync_feature_desc},
                {R.string.path_picker_feature, R.string.path_picker_feature_desc},
                {R.string.snippets_feature, R.string.snippets_feature_desc},
                {R.string.tabs_feature, R.string.tabs_feature_desc},
                {R.string.autocomplete_feature, R.string.autocomplete_feature_desc},
                {R.string.proxy_feature, R.string.proxy_feature_desc},
                {R.string.chaining_hosts, R.string.chaining_hosts_desc},
                {R.string.ssh_agent_forwarding, R.string.ssh_agent_forwarding_desc},
                {R.string.env_variables_premium, R.string.env_variables_premium_desc},
                {R.string.fingerprint_feature, R.string.fingerprint_feature_desc},
                {R.string.lock_feature, R.string.lock_feature_desc},
                {R.string.iaas_feature, R.string.iaas_desc}
        };
        boolean premiumActive = AppSettings.getInstance().isProModeActive();
        for (int[] feature : premium) {
            items.add(FeaturesAdapter.FeatureItem.createFeature(getString(feature[0]), getString(feature[1]), premiumActive));
        }
        return items;
    }

    private void updateSubscribeButton() {
        String price = billingManager.getPrice("yearly");
        if (AppSettings.getInstance().isProModeActive()) {
            subscribeButton.setText("Premium is active");
            subscribeButton.setEnabled(false);
        } else if (!TextUtils.isEmpty(price)) {
            subscribeButton.setText("Subscribe for " + price + " a year");
            subscribeButton.setEnabled(billingManager.isBillingAvailable());
        } else {
            subscribeButton.setText("Subscribe");
            subscribeButton.setEnabled(billingManager.isBillingAvailable());
        }
    }

    @Override
    public void onPurchaseFinished() {
        purchased = true;
        updateSubscribeButton();
        ThanksForSubscribing.start(this);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        billingManager.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        if (!fromFeedback && !purchased && !AppSettings.getInstance().isProModeActive()) {
            FeedbackActivity.start(this);
        }
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        billingManager.destroy();
        super.onDestroy();
    }
}

/*
 * Shows one premium feature's page, built in code: describe picks the icon, title and description
 * from the feature code in the intent. A trial button follows for signed-out users, then a premium
 * plans button. start launches the page for a result. A successful trial through
 * TrialLoginActivity is relayed back to the caller, while the plans button opens the premium list
 * and closes this page.
 */
package com.server.auditor.ssh.client.onboarding;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.navigation.TermiusPremiumFeaturesListActivity;

/**
 * Shown when a premium feature is touched without a premium account: tells what the feature does and offers
 * the free trial (when not signed in) or the premium plans.
 * Feature codes: 100 snippets, 101 agent forwarding, 102 chaining hosts, 103 proxy, 104 autocomplete and
 * keyboard, 105 sync, 106 security, 107 environment variables, 108 cloud import.
 */
public class OnboardingActivity extends AppCompatActivity {

    public static final String EXTRA_FEATURE = "onboarding_feature";

    /**
     * This is the request code for TrialLoginActivity. onActivityResult relays a result only for
     * this code together with RESULT_OK.
     */
    private static final int REQUEST_TRIAL = 1;

    public static void start(Activity activity, int feature) {
        Intent intent = new Intent(activity, OnboardingActivity.class);
        intent.putExtra(EXTRA_FEATURE, feature);
        // The feature code doubles as the request code. For example, the caller's onActivityResult
        // receives 103 after the proxy page, so it can tell which feature led there.
        activity.startActivityForResult(intent, feature);
    }

    /**
     * Returns {drawable, title string, description string}, which onCreate reads at indexes 0, 1
     * and 2. An unknown code such as 42 falls to the default branch and shows the same sync entry
     * as 105.
     */
    private static int[] describe(int feature) {
        switch (feature) {
            case 100:
                return new int[]{R.drawable.ic_go_premium_snippets, R.string.snippets_feature, R.string.snippets_feature_desc_child};
            case 101:
                return new int[]{R.drawable.ic_go_premium_agent_forwarding, R.string.ssh_agent_forwarding, R.string.ssh_agent_forwarding_desc_child};
            case 102:
                return new int[]{R.drawable.ic_go_premium_chain, R.string.chaining_hosts, R.string.chaining_hosts_desc_child};
            case 103:
                return new int[]{R.drawable.ic_go_premium_proxy, R.string.proxy_feature, R.string.proxy_feature_desc_child};
            case 104:
                return new int[]{R.drawable.ic_go_premium_ac, R.string.autocomplete_feature, R.string.autocomplete_feature_desc_child};
            case 105:
                return new int[]{R.drawable.ic_go_premium_sync, R.string.sync_feature, R.string.sync_feature_desc_child};
            case 106:
                return new int[]{R.drawable.ic_go_premium_lockpattern, R.string.lock_feature, R.string.lock_feature_desc_child};
            case 107:
                return new int[]{R.drawable.ic_env_var_premium, R.string.env_variables_premium, R.string.env_variables_premium_desc_child};
            case 108:
                return new int[]{R.drawable.ic_go_premium_aws_do, R.string.iaas_feature, R.string.iaas_desc_child};
            default:
                return new int[]{R.drawable.ic_go_premium_sync, R.string.sync_feature, R.string.sync_feature_desc_child};
        }
    }

    /**
     * At a density of 2.0, dp(72) sizes the icon at 144 pixels. The cast drops any fraction.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The check covers themes with no support action bar. When one exists, the up arrow is
        // shown and the title is cleared so only the arrow appears.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(null);
        }
        // A missing extra also yields 105, the sync page.
        int[] feature = describe(getIntent().getIntExtra(EXTRA_FEATURE, 105));

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setPadding(dp(24), dp(32), dp(24), dp(24));

        ImageView icon = new ImageView(this);
        icon.setImageResource(feature[0]);
        content.addView(icon, new LinearLayout.LayoutParams(dp(72), dp(72)));

        TextView title = new TextView(this);
        title.setText(feature[1]);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, dp(16), 0, dp(8));
        content.addView(title);

        TextView description = new TextView(this);
        description.setText(feature[2]);
        description.setGravity(Gravity.CENTER);
        content.addView(description);

        // Signed-in users see only the plans button.
        if (!AppSettings.getInstance().isLoggedIn()) {
            Button trialButton = new Button(this);
            trialButton.setText("Start free trial");
            // Started for a result so that onActivityResult can pass the trial account on.
            trialButton.setOnClickListener(v ->
                    startActivityForResult(new Intent(this, TrialLoginActivity.class), REQUEST_TRIAL));
            content.addView(trialButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        Button premiumButton = new Button(this);
        premiumButton.setText("See premium plans");
        premiumButton.setOnClickListener(v -> {
            TermiusPremiumFeaturesListActivity.start(this, false);
            // No result is set before finishing, so the caller gets RESULT_CANCELED. Pressing back
            // from the plans list does not come back to this page.
            finish();
        });
        content.addView(premiumButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(content);
        setContentView(scrollView);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On success, TrialLoginActivity's intent, carrying the trial name and password extras,
        // becomes this activity's result and the page closes. A cancelled trial leaves the page
        // open.
        if (requestCode == REQUEST_TRIAL && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow just closes the page, the same as back, instead of navigating to a parent
        // activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

/*
 * Hosts the trial-feedback flow in a single fragment container, starting with
 * HelpUsImproveFragment, under a promo status bar and a toolbar with no title. Fragments shown
 * with back set to true go onto the back stack. Back and Up pop that stack, and once it is empty
 * they open the premium features list and close this activity. The window is marked secure while
 * paused.
 */
package com.server.auditor.ssh.client.onboarding;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.WindowManager;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.navigation.TermiusPremiumFeaturesListActivity;
import com.server.auditor.ssh.client.utils.StatusBarHelper;

public class FeedbackActivity extends AppCompatActivity {

    private void showPromo() {
        StatusBarHelper.setStatusBarStyle(this, StatusBarHelper.StatusBarStyle.Promo);
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, FeedbackActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Passing a null title leaves the toolbar with only the Up arrow.
            actionBar.setTitle(null);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDefaultDisplayHomeAsUpEnabled(true);
        }
    }


    /**
     * When back is true, the replacement goes onto the back stack, so Back returns to the previous
     * fragment. When it is false, Back skips this step entirely.
     */
    public void showFragment(Fragment fragment, boolean back) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        if (back) {
            transaction.replace(R.id.container, fragment).addToBackStack((String) null);
        } else {
            transaction.replace(R.id.container, fragment);
        }
        transaction.commit();
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // With nothing left on the back stack, the premium features list is launched and this
        // activity finishes, instead of simply closing.
        if (fragmentManager.getBackStackEntryCount() == 0) {
            TermiusPremiumFeaturesListActivity.launch(this, true);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_us_improve);
        // The first fragment is not added to the back stack, so Back from it goes straight to the
        // premium features list.
        showFragment(new HelpUsImproveFragment(), false);

        showPromo();
        setupToolbar();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Keeps the window out of screenshots and out of the recent-apps preview while paused.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }
    @Override
    public boolean onSupportNavigateUp() {
        // Up is routed through onBackPressed, so it follows the same back-stack rules.
        onBackPressed();
        return true;
    }
}

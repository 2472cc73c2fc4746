package com.server.auditor.ssh.client.navigation;

import android.app.ProgressDialog;
import android.arch.lifecycle.ViewModelProviders;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Toast;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.SshBaseFragmentActivity;
import com.server.auditor.ssh.client.adapters.common.SyncPanelViewHolder;
import com.server.auditor.ssh.client.billing.BillingCallback;
import com.server.auditor.ssh.client.billing.BillingManager;
import com.server.auditor.ssh.client.billing.BillingStateViewModel;
import com.server.auditor.ssh.client.billing.PurchaseDialogFragment;
import com.server.auditor.ssh.client.billing.PurchaseScreenHelper;
import com.server.auditor.ssh.client.callbacks.TitledFragment;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.fragments.BooleanFlag;
import com.server.auditor.ssh.client.fragments.hosts.HostsFragment;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.fragments.host.HostCreateFragment;
import com.server.auditor.ssh.client.fragments.identity.BaseIdentityActions;
import com.server.auditor.ssh.client.fragments.identity.IdentitiesFragment;
import com.server.auditor.ssh.client.fragments.identity.IdentityEditorFragment;
import com.server.auditor.ssh.client.fragments.knownhosts.EmulatorCallback;
import com.server.auditor.ssh.client.fragments.knownhosts.KnownHostInfoFragment;
import com.server.auditor.ssh.client.fragments.knownhosts.KnownHostsFragment;
import com.server.auditor.ssh.client.fragments.loginregistration.LoginActivity;
import com.server.auditor.ssh.client.fragments.portforwarding.PortForwardingFragment;
import com.server.auditor.ssh.client.fragments.portforwarding.PortForwardingRuleFragment;
import com.server.auditor.ssh.client.fragments.portforwarding.PortForwardingRulesManager;
import com.server.auditor.ssh.client.fragments.quickconnect.QuickConnectFragment;
import com.server.auditor.ssh.client.fragments.snippets.PortKnockingEditorFragment;
import com.server.auditor.ssh.client.fragments.snippets.SnippetEditFragment;
import com.server.auditor.ssh.client.fragments.snippets.SnippetListFragment;
import com.server.auditor.ssh.client.fragments.snippets.SnippetSyncHelper;
import com.server.auditor.ssh.client.fragments.sshkey.SshKeyDeleter;
import com.server.auditor.ssh.client.fragments.userprofile.UserProfileActivity;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.KnownHost;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.session.state.SessionMarker;
import com.server.auditor.ssh.client.settings.PreferencesFragment;
import com.server.auditor.ssh.client.sftp.fragments.SftpFragment;
import com.server.auditor.ssh.client.ssh.ConnectionLauncher;
import com.server.auditor.ssh.client.synchronization.ResetHeaderAfterLogoutEvent;
import com.server.auditor.ssh.client.utils.EventBusProvider;
import com.server.auditor.ssh.client.utils.dialogs.AppRater;
import com.server.auditor.ssh.client.utils.dialogs.BrandingDialog;

import org.greenrobot.eventbus.Subscribe;

public class SshNavigationDrawerActivity extends SshBaseFragmentActivity
        implements NavigationView.OnNavigationItemSelectedListener, BillingCallback {

    private DrawerLayout drawerLayout;
    private BillingManager billingManager;
    private ProgressDialog progressDialog;

    public static class MessageEvent {
        private final String message;

        public MessageEvent(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    public static class HotkeysToastEvent {
        public final String message;

        public HotkeysToastEvent(String message) {
            this.message = message;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ssh_navigation_drawer_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(this);
        getSupportFragmentManager().addOnBackStackChangedListener(this::updateTitle);
        if (savedInstanceState == null) {
            navigationView.setCheckedItem(R.id.nav_hosts);
            onNavigationItemSelected(navigationView.getMenu().findItem(R.id.nav_hosts));
            // the branding notice counts the launches before this one
            new BrandingDialog(this).show();
            AppRater.incrementLaunchCount(AdapterRegistry.getInstance().getSharedPreferences());
            AppRater.showRateDialogIfNeeded(this);
            new PurchaseScreenHelper(this).shouldShowPurchaseScreen();
        }
        billingManager = new BillingManager(this);
        billingManager.setCallback(this);
        ViewModelProviders.of(this).get(NavHeaderViewModel.class).setBillingManager(billingManager);
        new SyncPanelViewHolder(navigationView, this, view -> startActivity(new Intent(this, UserProfileActivity.class)));
        handleLaunchIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleLaunchIntent(intent);
    }

    /** What the home-screen widget asks for: connect to a saved host, show an open session, or quick connect. */
    private void handleLaunchIntent(Intent intent) {
        if ("action_connect_to_host".equals(intent.getAction())) {
            Host host = AdapterRegistry.getInstance().getHostsDbAdapter()
                    .getApplicationModel(intent.getLongExtra("host_item", -1));
            if (host != null) {
                ConnectionLauncher.reopenOrConnect(this, host);
            }
        } else if ("action_connect_to_current".equals(intent.getAction())) {
            ConnectionLauncher.openSessionTerminal(this, intent.getIntExtra("active_connection_item", -1));
        } else if ("action_open_pro".equals(intent.getAction())) {
            // A premium-only action of an unpaid account (profile, widget): offer the subscription
            new PurchaseDialogFragment().show(getSupportFragmentManager(), "purchase_dialog");
        } else if ("action_open_quick_connect".equals(intent.getAction())) {
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new QuickConnectFragment())
                    .addToBackStack(null).commit();
        }
    }

    // Billing, as in UserProfileActivity: the purchase dialog and the drawer header take the manager from
    // NavHeaderViewModel; a paid purchase closes the purchase dialog through BillingStateViewModel.
    @Override
    public void onPurchaseFinished() {
        ViewModelProviders.of(this).get(BillingStateViewModel.class).getBillingState().setValue(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == BillingManager.PURCHASE_REQUEST_CODE && data != null) {
            billingManager.handleActivityResult(requestCode, resultCode, data);
        } else if (requestCode == 3 && resultCode == 2 && data != null) {
            // Settings' Create account made a trial account: sign in to it with its e-mail and password
            startActivity(new Intent(this, LoginActivity.class).setAction("sa_action_login").putExtras(data));
        }
    }

    @Override
    protected void onDestroy() {
        billingManager.destroy();
        super.onDestroy();
    }

    // Keys imported or saved (KeyImportHelper, SshKeyManagerChangeActivity): the keychain list reloads.
    private final BroadcastReceiver refreshKeysReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            EventBusProvider.getEventBus().post(new IdentitiesFragment.UpdateEvent());
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        EventBusProvider.getEventBus().register(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshKeysReceiver,
                new IntentFilter("com.valmenex.gloria.SA_REFRESH_SSH_KEYS"));
    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshKeysReceiver);
        EventBusProvider.getEventBus().unregister(this);
        super.onStop();
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        setTitle(item.getTitle());
        drawerLayout.closeDrawers();
        Fragment section = null;
        if (item.getItemId() == R.id.nav_hosts) {
            section = new HostsFragment();
        }
        if (item.getItemId() == R.id.nav_snippets) {
            section = createSnippetsSection();
        }
        if (item.getItemId() == R.id.nav_identities) {
            section = createKeychainSection();
        }
        if (item.getItemId() == R.id.nav_known_hosts) {
            section = createKnownHostsSection();
        }
        if (item.getItemId() == R.id.nav_sftp) {
            section = new SftpFragment();
        }
        if (item.getItemId() == R.id.nav_port_forwarding) {
            section = createPortForwardingSection();
        }
        if (item.getItemId() == R.id.nav_settings) {
            showSettings();
            return true;
        }
        if (section != null) {
            removeSettings();
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, section).commit();
        }
        return true;
    }

    // Settings: a framework preference fragment (android.preference), so it goes through getFragmentManager();
    // the screens it opens (font, shortcuts) are support fragments put over it in the same frame.
    private void showSettings() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        Fragment shown = fragmentManager.findFragmentById(R.id.content_frame);
        if (shown != null) {
            fragmentManager.beginTransaction().remove(shown).commitNow();
        }
        getFragmentManager().beginTransaction().replace(R.id.content_frame, new PreferencesFragment()).commit();
    }

    private void removeSettings() {
        android.app.Fragment settings = getFragmentManager().findFragmentById(R.id.content_frame);
        if (settings != null) {
            getFragmentManager().beginTransaction().remove(settings).commit();
        }
    }

    // The title follows the screen shown in the content frame (section list or editor).
    private void updateTitle() {
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        android.app.Fragment settings = getFragmentManager().findFragmentById(R.id.content_frame);
        if (settings != null && settings.getView() != null) {
            settings.getView().setVisibility(shown == null ? android.view.View.VISIBLE : android.view.View.GONE);
        }
        if (shown instanceof TitledFragment && ((TitledFragment) shown).getTitleResId() != 0) {
            setTitle(((TitledFragment) shown).getTitleResId());
        }
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
            return;
        }
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (shown instanceof HostsFragment && ((HostsFragment) shown).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    // Snippets: the selection's Edit action opens a snippet in the snippet editor, a knock sequence in its editor.
    private Fragment createSnippetsSection() {
        SnippetListFragment fragment = new SnippetListFragment();
        fragment.setCallbacks(new SnippetSyncHelper() {
            @Override
            public void onItemAdded(long itemId) {
                showEditor(SnippetEditFragment.newInstance(
                        AdapterRegistry.getInstance().getSnippetDbAdapter().getItemByLocalId(itemId)));
            }

            @Override
            public void onItemRemoved(long itemId) {
                showEditor(PortKnockingEditorFragment.newInstance(
                        AdapterRegistry.getInstance().getPortKnockingDbAdapter().getItemByLocalId(itemId)));
            }

            private void showEditor(Fragment editor) {
                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, editor)
                        .addToBackStack(null).commit();
            }
        });
        return fragment;
    }

    // Keychain: identities open in the identity editor; keys are deleted through SshKeyDeleter, then the list reloads.
    private Fragment createKeychainSection() {
        IdentitiesFragment fragment = new IdentitiesFragment();
        fragment.setEditListener(new BaseIdentityActions(AdapterRegistry.getInstance().getIdentityApiAdapter(),
                AdapterRegistry.getInstance().getIdentityDbAdapter()) {
            @Override
            public void onIdentityLoaded(long id, Identity identity) {
                IdentityEditorFragment editor = new IdentityEditorFragment();
                editor.setEditedIdentity(id, identity);
                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, editor)
                        .addToBackStack(null).commit();
            }
        });
        SshKeyDeleter keyDeleter = new SshKeyDeleter(new android.app.AlertDialog.Builder(this));
        keyDeleter.setCallback(fragment::reloadData);
        fragment.setSelectionHelper(keyDeleter);
        return fragment;
    }

    // Known hosts: a tap shows the host key, "add to host" opens the new host in the host editor.
    private Fragment createKnownHostsSection() {
        KnownHostsFragment fragment = new KnownHostsFragment();
        fragment.setListener(new EmulatorCallback(new EmulatorCallback.Listener() {
            @Override
            public void onHostChanged(KnownHost host) {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content_frame, KnownHostInfoFragment.newInstance(host))
                        .addToBackStack(null).commit();
            }

            @Override
            public void onConnectionChanged(Connection connection) {
                HostCreateFragment editor = HostCreateFragment.newInstance(null);
                Bundle arguments = new Bundle();
                arguments.putParcelable("connection_bundle", connection);
                editor.setArguments(arguments);
                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, editor)
                        .addToBackStack(null).commit();
            }

            @Override
            public void onDataChanged() {
                fragment.reloadData();
            }
        }));
        return fragment;
    }

    // Port forwarding: a tap starts the rule through the session service, the selection's Edit action opens the rule
    // in the rule editor, Delete stops and removes the rules, then the list reloads.
    private Fragment createPortForwardingSection() {
        PortForwardingFragment fragment = new PortForwardingFragment();
        fragment.setListener(new PortForwardingRulesManager(this, new PortForwardingRulesManager.RulesCallback() {
            @Override
            public void onDone() {
                fragment.reloadRules();
            }

            @Override
            public void onMessage(String message) {
                Toast.makeText(SshNavigationDrawerActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        }, AdapterRegistry.getInstance().getPfRulesDbAdapter()) {
            @Override
            public void onStartRule(long id, RuleDBModel rule) {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content_frame, PortForwardingRuleFragment.newInstance(rule))
                        .addToBackStack(null).commit();
            }
        });
        return fragment;
    }

    // A session started or ended (a port forwarding rule among them): the rules list shows which rules are active.
    @Subscribe
    public void onSessionsChanged(SessionMarker marker) {
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (shown instanceof PortForwardingFragment) {
            ((PortForwardingFragment) shown).reloadRules();
        }
    }

    // A search or a sub-screen (snippet targets, known host, shortcuts) is open: the drawer stays shut until it closes.
    @Subscribe
    public void onNavigationFlag(BooleanFlag flag) {
        drawerLayout.setDrawerLockMode(flag.enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    @Subscribe
    public void onHotkeysToastEvent(HotkeysToastEvent event) {
        Toast.makeText(this, event.message, Toast.LENGTH_SHORT).show();
    }

    // The log-out started from Settings has ended
    @Subscribe
    public void onLogoutFinished(ResetHeaderAfterLogoutEvent event) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    public void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.progressdialog_logout));
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }
}

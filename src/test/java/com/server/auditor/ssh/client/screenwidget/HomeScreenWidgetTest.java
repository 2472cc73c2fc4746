/*
 * Robolectric tests for the home-screen widget. They locate the widget provider and list service
 * through the package manager as a launcher would and read the titles the list factory renders.
 * They also send the provider's click broadcasts and check that a connection to a local SSH server
 * gets as far as the host-key prompt. Before each test, startApp resets the registry singleton and
 * database and binds a real SessionStorageService. It resets SessionManager only after that
 * binding exists, then launches the app and saves two hosts titled web and db. The list is
 * expected to show them only when the widget-enabled preference is set.
 */
package com.server.auditor.ssh.client.screenwidget;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.server.auditor.ssh.client.AppStartTest;
import com.server.auditor.ssh.client.LocalSshServer;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.session.service.SessionStorageService;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.utils.connection.HostSaver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.server.auditor.ssh.client.TestSupport.clearSingleton;
import static com.server.auditor.ssh.client.TestSupport.newDatabaseProvider;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home-screen widget: its provider and list service as declared in the manifest, listing the saved hosts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeScreenWidgetTest {

    private Application app;

    @Before
    public void startApp() throws Exception {
        // The registry singleton is cleared along with the database provider, so no adapter from
        // an earlier test carries over.
        clearSingleton(AdapterRegistry.class);
        newDatabaseProvider();
        app = RuntimeEnvironment.getApplication();
        // the session service, bound as the system does
        SessionStorageService sessions = Robolectric.buildService(SessionStorageService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SessionStorageService.class),
                sessions.onBind(new Intent(app, SessionStorageService.class)));
        // (after the binding is in place: a session closing in the last test may ask the old instance to bind)
        clearSingleton(SessionManager.class);
        // Launched after the service binding is in place.
        AppStartTest.launch();
        HostSaver saver = new HostSaver(AdapterRegistry.getInstance().getSyncServiceHelper());
        // Saved through HostSaver with only an address and title; their titles are what the widget
        // rows show.
        saver.addHost(new Host("192.0.2.10", "web", null, null, null, null, false));
        saver.addHost(new Host("192.0.2.11", "db", null, null, null, null, false));
    }

    @Test
    public void widgetListsTheSavedHosts() throws Exception {
        // A paid account: the sync records the widget as enabled (SyncIntentService.handleUserProfileResponse)
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("is_widget_enabled", true).apply();

        // Expected in alphabetical order, db before web, even though web was saved first.
        assertEquals(Arrays.asList("db", "web"), placeWidgetAndListIt());
    }

    @Test
    public void unpaidWidgetListsNothing() throws Exception {
        // Without the preference the factory yields no rows at all.
        assertEquals(new ArrayList<String>(), placeWidgetAndListIt());
    }

    @Test
    public void tappingAHostRowConnectsToIt() throws Exception {
        try (LocalSshServer server = new LocalSshServer("tester", "pass", null, null)) {
            // The host points at the local server's port with the server's credentials. addHost
            // returns the new host's id, which the click intent carries as "host_item".
            long hostId = new HostSaver(AdapterRegistry.getInstance().getSyncServiceHelper()).addHost(new Host(
                    "127.0.0.1", "local", new SshProperties(server.getPort(), null, null, null,
                    new Identity("tester", "pass", null, false), false, null), null, null, null, false));

            // The row's tap: the list's click template filled in with the row's host
            new SaListWidgetProvider().onReceive(app, new Intent(app, SaListWidgetProvider.class)
                    .setAction("action_on_click").putExtra("host_item", hostId));
            // The provider's reaction to the click is to start the drawer activity.
            Intent launch = shadowOf(app).getNextStartedActivity();
            assertEquals(SshNavigationDrawerActivity.class.getName(), launch.getComponent().getClassName());
            // setup runs the drawer through resume, so it handles the launch intent and starts
            // connecting.
            Robolectric.buildActivity(SshNavigationDrawerActivity.class, launch).setup();

            awaitHostKeyPrompt(server);
        }
    }

    @Test
    public void quickConnectButtonOpensQuickConnectThatConnects() throws Exception {
        try (LocalSshServer server = new LocalSshServer("tester", "pass", null, null)) {
            // The widget's quick-connect button carries no host, only this action.
            new SaListWidgetProvider().onReceive(app, new Intent(app, SaListWidgetProvider.class)
                    .setAction("action_quick_connect_click"));
            Intent launch = shadowOf(app).getNextStartedActivity();
            assertEquals(SshNavigationDrawerActivity.class.getName(), launch.getComponent().getClassName());
            SshNavigationDrawerActivity drawer =
                    Robolectric.buildActivity(SshNavigationDrawerActivity.class, launch).setup().get();
            // Lets the drawer finish showing the quick-connect screen before its views are looked
            // up.
            ShadowLooper.idleMainLooper();

            ((EditText) drawer.findViewById(R.id.quick_connect_edit_text)).setText("ssh tester@127.0.0.1:" + server.getPort());
            drawer.findViewById(R.id.buttonConnect).performClick();
            awaitHostKeyPrompt(server);
        }
    }

    /** The connection reaches the server: its host key is shown for acceptance. */
    private void awaitHostKeyPrompt(LocalSshServer server) throws Exception {
        // The connection runs in the background; the loop gives it 20 seconds to reach the server.
        long end = System.currentTimeMillis() + 20000;
        String prompt = "";
        // The prompt names the host in the bracketed "[host]:port" form used for a non-default
        // port.
        while (!prompt.contains("[127.0.0.1]:" + server.getPort())) {
            assertTrue("the host key prompt", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            // Each round consumes one started activity and reads its "message" extra; intents
            // without extras leave the prompt unchanged.
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null && started.getExtras() != null) {
                prompt = started.getExtras().getString("message", "");
            }
            Thread.sleep(20);
        }
    }

    /** Places the widget as a home screen does and returns the titles its list shows. */
    private List<String> placeWidgetAndListIt() throws Exception {
        // The first receiver in this package that handles APPWIDGET_UPDATE is taken as the
        // provider. Its widget-provider metadata must be present for a home screen to offer it.
        ActivityInfo provider = app.getPackageManager().queryBroadcastReceivers(
                new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName()),
                PackageManager.GET_META_DATA).get(0).activityInfo;
        assertNotNull(provider.loadXmlMetaData(app.getPackageManager(), AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
        // The shadow widget manager instantiates the provider class and creates a widget id for it
        // with the widget's layout.
        int widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(
                Class.forName(provider.name).asSubclass(AppWidgetProvider.class), R.layout.home_screen_widget);

        // The home screen binds the list's service (declared in the manifest) and asks its factory for the rows
        Intent intent = new Intent(app, SaListRemoteViewsService.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        ResolveInfo service = app.getPackageManager().resolveService(intent, 0);
        // The service must be protected with BIND_REMOTEVIEWS, which a home screen needs in order
        // to bind to it.
        assertEquals("android.permission.BIND_REMOTEVIEWS", service.serviceInfo.permission);
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(SaListRemoteViewsService.class, intent)
                .create().get().onGetViewFactory(intent);
        // Called in the order a widget host uses: onCreate, then onDataSetChanged, before any
        // count or row is read.
        factory.onCreate();
        factory.onDataSetChanged();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            // Each RemoteViews row is inflated into a throwaway parent so its header text can be
            // read.
            View row = factory.getViewAt(i).apply(app, new FrameLayout(app));
            titles.add(((TextView) row.findViewById(R.id.header_text)).getText().toString());
        }
        return titles;
    }
}

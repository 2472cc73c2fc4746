package com.server.auditor.ssh.client.screenwidget;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.server.auditor.ssh.client.AppStartTest;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.utils.connection.HostSaver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The home-screen widget: its provider and list service as declared in the manifest, listing the saved hosts. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenWidgetTest {

    private Application app;

    @Before
    public void startApp() throws Exception {
        for (Class<?> singleton : new Class<?>[]{AdapterRegistry.class, SessionManager.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
        AppStartTest.launch();
        HostSaver saver = new HostSaver(AdapterRegistry.getInstance().getSyncServiceHelper());
        saver.addHost(new Host("192.0.2.10", "web", null, null, null, null, false));
        saver.addHost(new Host("192.0.2.11", "db", null, null, null, null, false));
    }

    @Test
    public void widgetListsTheSavedHosts() throws Exception {
        // A paid account: the sync records the widget as enabled (SyncIntentService.handleUserProfileResponse)
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("is_widget_enabled", true).apply();

        assertEquals(Arrays.asList("db", "web"), placeWidgetAndListIt());
    }

    @Test
    public void unpaidWidgetListsNothing() throws Exception {
        assertEquals(new ArrayList<String>(), placeWidgetAndListIt());
    }

    /** Places the widget as a home screen does and returns the titles its list shows. */
    private List<String> placeWidgetAndListIt() throws Exception {
        ActivityInfo provider = app.getPackageManager().queryBroadcastReceivers(
                new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName()),
                PackageManager.GET_META_DATA).get(0).activityInfo;
        assertNotNull(provider.loadXmlMetaData(app.getPackageManager(), AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
        int widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(
                Class.forName(provider.name).asSubclass(AppWidgetProvider.class), R.layout.home_screen_widget);

        // The home screen binds the list's service (declared in the manifest) and asks its factory for the rows
        Intent intent = new Intent(app, SaListRemoteViewsService.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        ResolveInfo service = app.getPackageManager().resolveService(intent, 0);
        assertEquals("android.permission.BIND_REMOTEVIEWS", service.serviceInfo.permission);
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(SaListRemoteViewsService.class, intent)
                .create().get().onGetViewFactory(intent);
        factory.onCreate();
        factory.onDataSetChanged();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            View row = factory.getViewAt(i).apply(app, new FrameLayout(app));
            titles.add(((TextView) row.findViewById(R.id.header_text)).getText().toString());
        }
        return titles;
    }
}

/*
 * Covers the LAN lookup in the new-host editor: it opens the editor, taps the lookup button, then
 * plays the network's part through Robolectric's ShadowNsdManager by calling the discovery and
 * resolve listeners the app registered for "_ssh._tcp". The resolved service must appear as a
 * single "name (address)" row, and tapping it must fill the editor's address, alias and port
 * fields. Setup clears the same singletons, binds a created SessionStorageService and launches the
 * app, as the other screen tests do.
 */
package com.server.auditor.ssh.client.fragments;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.server.auditor.ssh.client.AppStartTest;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.fragments.dialogs.BonjourFragment;
import com.server.auditor.ssh.client.fragments.host.HostCreateFragment;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.session.service.SessionStorageService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNsdManager;

import java.net.InetAddress;
import java.time.Duration;
import java.util.List;

import static com.server.auditor.ssh.client.TestSupport.clearSingleton;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** New host → the address field's LAN button lists the SSH services announced on the network; picking one fills the editor. */
@RunWith(RobolectricTestRunner.class)
public class LanDiscoveryTest {

    /**
     * Launched anew for every test; every helper finds its views through this activity.
     */
    private AppCompatActivity activity;
    /**
     * Created per test and destroyed after it; its binder answers the app's binding to the session
     * service.
     */
    private ServiceController<SessionStorageService> sessions;

    @Before
    public void startApp() throws Exception {
        clearSingleton(AdapterRegistry.class);
        Application app = RuntimeEnvironment.getApplication();
        // Created before its binder is registered, so the registered binder belongs to a service
        // whose onCreate has run.
        sessions = Robolectric.buildService(SessionStorageService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SessionStorageService.class),
                sessions.get().onBind(new Intent(app, SessionStorageService.class)));
        // Cleared only after the binding is in place, for the reason the hosts screen test gives.
        clearSingleton(SessionManager.class);
        activity = (AppCompatActivity) AppStartTest.launch().get();
        // Runs the launch's pending transactions so the hosts list and its floating menu exist
        // before the first click.
        settle();
    }

    @After
    public void stopSessions() {
        sessions.destroy();
    }

    @Test
    public void announcedSshServiceFillsTheNewHost() throws Exception {
        clickFabItem(R.string.new_host_menu_item);
        // Tapping the address field's lookup button replaces the editor with BonjourFragment in
        // the content frame.
        activity.findViewById(R.id.search_local_hosts_image_button).performClick();
        settle();
        assertTrue(shown() instanceof BonjourFragment);

        // The network: one SSH service is announced and resolves to this machine, port 2222
        ShadowNsdManager nsd = shadowOf((NsdManager) activity.getSystemService(Context.NSD_SERVICE));
        // Polls the shadow up to 100 times, 50 ms apart (about 5 s), for a listener registered for
        // this service type; the loop ends as soon as one appears, and if none ever does, get(0)
        // below throws an index error.
        List<NsdManager.DiscoveryListener> listeners = nsd.getDiscoveryListeners("_ssh._tcp");
        for (int i = 0; i < 100 && listeners.isEmpty(); i++) {
            Thread.sleep(50);
            listeners = nsd.getDiscoveryListeners("_ssh._tcp");
        }
        // Holds only a name and type, as discovery reports a service before it is resolved;
        // handing it to the listener makes the app request its resolution.
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName("build box");
        found.setServiceType("_ssh._tcp");
        listeners.get(0).onServiceFound(found);
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName("build box");
        resolved.setServiceType("_ssh._tcp");
        resolved.setHost(InetAddress.getLoopbackAddress());
        resolved.setPort(2222);
        // Looks up the resolve listener registered for that same found service and answers it with
        // a host and port, as a resolved lookup would.
        nsd.getResolveListeners(found).get(0).onServiceResolved(resolved);
        settle();

        String address = InetAddress.getLoopbackAddress().getHostAddress();
        // The list is taken as the second child of the fragment's root view, so this depends on
        // that layout's child order.
        ListView list = (ListView) ((android.view.ViewGroup) shown().getView()).getChildAt(1);
        // One announced service gives exactly one row; a duplicate entry would fail this count.
        assertEquals(1, list.getChildCount());
        assertEquals("build box (" + address + ")", ((TextView) list.getChildAt(0)).getText().toString());
        // Performs a click on row 0 with id 0, which runs the list's item click listener.
        list.performItemClick(list.getChildAt(0), 0, 0);
        settle();

        assertTrue(shown() instanceof HostCreateFragment);
        assertEquals(address, text(R.id.host_edit_text));
        assertEquals("build box", text(R.id.alias_edit_text));
        // The port arrives as the text "2222" in the editor's port field.
        assertEquals("2222", text(R.id.ssh_port_edit_text));
    }

    /**
     * Reads an EditText's current text by view id.
     */
    private String text(int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    /**
     * Clicks the first floating-menu button whose label equals the string, settles, and fails
     * naming the label if none matches.
     */
    private void clickFabItem(int labelRes) {
        FloatingActionMenu menu = activity.findViewById(R.id.floating_action_menu);
        for (int i = 0; i < menu.getChildCount(); i++) {
            View child = menu.getChildAt(i);
            if (child instanceof FloatingActionButton
                    && activity.getString(labelRes).equals(((FloatingActionButton) child).getLabelText())) {
                child.performClick();
                settle();
                return;
            }
        }
        throw new AssertionError("no floating menu item " + activity.getString(labelRes));
    }

    /**
     * Fragment in the content frame, or null before any transaction has run.
     */
    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Runs pending fragment transactions, advances the main looper 500 ms, and lays out the window
     * at 1080×1920 so list rows exist as child views.
     */
    private void settle() {
        activity.getSupportFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }
}

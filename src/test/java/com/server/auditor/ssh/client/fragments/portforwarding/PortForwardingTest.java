/*
 * Runs port forwarding end to end with real sockets: an in-process SSH server (LocalSshServer,
 * user "tester", password "pass") and a loopback echo server that writes back every byte it reads.
 * Setup stores a host "gate" pointing at the SSH server and opens the port forwarding screen from
 * the drawer. Each test makes a rule in the rule editor, starts it from the rules list, and waits
 * until SessionManager reports the rule's background session connected, starting requested
 * SshUserInfoActivity instances and accepting the host-key prompt in the meantime. Because results
 * arrive while the test thread sleeps, waitFor polls each condition and calls settle between
 * checks. Traffic is proven by writing text through the forwarded port and reading the same bytes
 * back.
 */
package com.server.auditor.ssh.client.fragments.portforwarding;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.server.auditor.ssh.client.AppStartTest;
import com.server.auditor.ssh.client.LocalSshServer;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.fragments.hostpicker.HostListFragment;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.session.SshUserInfoActivity;
import com.server.auditor.ssh.client.session.service.SessionStorageService;
import com.rengwuxian.materialedittext.MaterialEditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static com.server.auditor.ssh.client.TestSupport.acceptHostKeyPrompt;
import static com.server.auditor.ssh.client.TestSupport.clearSingleton;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Port forwarding from the drawer: rules made in the rule editor, started from the rules list through the session
 * service, against an in-process SSH server on loopback and a loopback echo server.
 */
@RunWith(RobolectricTestRunner.class)
public class PortForwardingTest {

    /**
     * Its credentials match the identity of the stored host, so the rule's session can log in.
     */
    private LocalSshServer server;
    /**
     * The destination of local, dynamic and remote rules; closing it in stop() ends its accept
     * loop.
     */
    private ServerSocket echo;
    private ServiceController<SessionStorageService> sessions;
    /**
     * Null until the app first asks for SshUserInfoActivity; reused for later intents while it is
     * not finishing.
     */
    private ActivityController<SshUserInfoActivity> userInfo;
    private AppCompatActivity activity;

    @Before
    public void startApp() throws Exception {
        server = new LocalSshServer("tester", "pass", null, null);
        echo = startEcho();
        clearSingleton(AdapterRegistry.class);
        Application app = RuntimeEnvironment.getApplication();
        sessions = Robolectric.buildService(SessionStorageService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SessionStorageService.class),
                sessions.get().onBind(new Intent(app, SessionStorageService.class)));
        // (after the binding is in place: a session closing in the last test may ask the old instance to bind)
        clearSingleton(SessionManager.class);
        activity = (AppCompatActivity) AppStartTest.launch().get();
        AdapterRegistry registry = AdapterRegistry.getInstance();
        // Ties the host to the server's actual port and to the same "tester"/"pass" identity the
        // server accepts.
        SshProperties ssh = new SshProperties(server.getPort(), null, null, null,
                new Identity("tester", "pass", null, false), false, null);
        // Stored before the port forwarding screen opens, so the rule editor's host picker can
        // list "gate".
        registry.getSyncHelper(registry.getSyncServiceHelper())
                .addHost(new Host("127.0.0.1", "gate", ssh, null, null, null, null));
        NavigationView navigation = activity.findViewById(R.id.navigation_view);
        // Runs the drawer's port forwarding item as if it were tapped; the assert fails when the
        // menu has no such item.
        assertTrue(navigation.getMenu().performIdentifierAction(R.id.nav_port_forwarding, 0));
        settle();
        assertTrue(shown() instanceof PortForwardingFragment);
    }

    @After
    public void stop() throws Exception {
        // Destroys the session service first, then closes the echo socket (its accept throws,
        // ending the acceptor thread), then the SSH server.
        sessions.destroy();
        echo.close();
        server.close();
    }

    @Test
    public void localRuleCarriesBytesBothWaysUntilStopped() throws Exception {
        // A loopback port the system handed out and released again, so the rule can bind it.
        int localPort = freePort();
        // No type item is chosen, so the editor keeps its initial type, which this test uses to
        // forward localPort to the echo server.
        newRule(null, String.valueOf(localPort), "127.0.0.1", String.valueOf(echo.getLocalPort()));
        startRule();

        // Connections succeed only once the app is listening on localPort, so this waits up to 20
        // s for the rule to take effect.
        waitFor(() -> canConnect(localPort), 20000);
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), localPort)) {
            assertEquals("ping", exchange(socket, "ping"));
        }
        // The list shows its active-rules section header once the rule runs.
        waitFor(() -> listTexts().contains(activity.getString(R.string.active_pf_rules)), 5000);

        // The close button on the "gate" row stops the rule; the local port then refuses
        // connections and the list shows its inactive-rules section.
        rowView("gate").findViewById(R.id.button_close).performClick();
        settle();
        waitFor(() -> !canConnect(localPort), 10000);
        waitFor(() -> listTexts().contains(activity.getString(R.string.inactive_pf_rules)), 5000);
    }

    @Test
    public void dynamicRuleIsASocksProxy() throws Exception {
        int localPort = freePort();
        // A dynamic rule has only a local port, so the destination fields stay untouched.
        newRule(R.id.dynamic_rule_type, String.valueOf(localPort), null, null);
        startRule();

        waitFor(() -> canConnect(localPort), 20000);
        // Java's SOCKS proxy support makes the connect below ask the proxy at localPort to reach
        // the echo port, so the echo proves the proxy carries bytes.
        Proxy socks = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(InetAddress.getLoopbackAddress(), localPort));
        try (Socket socket = new Socket(socks)) {
            socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), echo.getLocalPort()), 10000);
            assertEquals("through socks", exchange(socket, "through socks"));
        }
    }

    @Test
    public void remoteRuleListensOnTheServerAndCarriesBytes() throws Exception {
        // A remote rule's editor shows "Port to" (the destination) first and "Port from" (the server's port) last
        int serverPort = freePort();
        newRule(R.id.remote_rule_type, String.valueOf(echo.getLocalPort()), "127.0.0.1", String.valueOf(serverPort));
        startRule();

        // The SSH server opens serverPort for the remote rule; a successful connect shows the
        // forward is in place, and the echo reply returns through the client.
        waitFor(() -> canConnect(serverPort), 20000);
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), serverPort)) {
            assertEquals("back from the client", exchange(socket, "back from the client"));
        }
    }

    @Test
    public void ruleWithEmptyPortIsRefusedWithTheEditorsMessage() {
        // With an empty local port the save is refused.
        newRule(null, "", "127.0.0.1", String.valueOf(echo.getLocalPort()));

        // Still in the editor: the refused save did not navigate back.
        assertTrue(shown() instanceof PortForwardingRuleFragment);
        MaterialEditText localPort = activity.findViewById(R.id.editForLPort);
        assertEquals(activity.getString(R.string.required_field), String.valueOf(localPort.getError()));
        // No rule is stored when the save is refused.
        assertTrue(AdapterRegistry.getInstance().getPfRulesDbAdapter().getItemListWhichNotDeleted().isEmpty());
    }

    // The app's steps: the editor opened from the list's button, host picked, type chosen, fields typed, saved

    private void newRule(Integer typeItem, String localPort, String destHost, String destPort) {
        // The list's floating button opens the rule editor in the content frame.
        activity.findViewById(R.id.floating_action_button).performClick();
        settle();
        assertTrue(shown() instanceof PortForwardingRuleFragment);

        // The host picker replaces the editor with HostListFragment; tapping the "gate" row
        // returns to the editor with that host chosen.
        shown().getView().findViewById(R.id.host_picker_root).performClick();
        settle();
        assertTrue(shown() instanceof HostListFragment);
        // Waited for rather than asserted, since the picker's rows can appear after this settle.
        waitFor(() -> listTexts().contains("gate"), 10000);
        rowView("gate").findViewById(R.id.clickable_layout).performClick();
        settle();
        assertTrue(shown() instanceof PortForwardingRuleFragment);

        // typeItem is the id of a menu item in the type popup; null leaves the type as the editor
        // shows it.
        if (typeItem != null) {
            activity.findViewById(R.id.rule_type_layout).performClick();
            settle();
            choosePopupItem(typeItem);
        }
        ((EditText) activity.findViewById(R.id.editForLPort)).setText(localPort);
        // destHost null means a dynamic rule, so the destination host and port stay unset.
        if (destHost != null) {
            ((EditText) activity.findViewById(R.id.editForHost)).setText(destHost);
            ((EditText) activity.findViewById(R.id.editForRPort)).setText(destPort);
        }
        // Settles before saving so the typed text has been processed by the editor.
        settle();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.save, 0));
        settle();
    }

    /** Taps the rule's row in the list: the rule starts; the server's host key is accepted. */
    private void startRule() throws Exception {
        assertTrue(shown() instanceof PortForwardingFragment);
        waitFor(() -> listTexts().contains("gate"), 5000);
        rowView("gate").findViewById(R.id.clickable_layout).performClick();
        settle();
        // Loops until SessionManager lists at least one active rule and the background session of
        // the first listed rule is connected, failing after 20 s. Each pass sleeps 20 ms, settles,
        // starts any activities the app requested and accepts a pending host-key prompt.
        long end = System.currentTimeMillis() + 20000;
        while (SessionManager.getInstance().getActiveRuleIds().isEmpty() || !SessionManager.getInstance()
                .getBackgroundSession((long) SessionManager.getInstance().getActiveRuleIds().get(0)).isConnected()) {
            assertTrue("the rule's session connects", System.currentTimeMillis() < end);
            Thread.sleep(20);
            settle();
            startRequestedActivities();
            acceptHostKeyPrompt();
        }
    }

    // The popup menu is a window of its own: find its list and tap the item
    private void choosePopupItem(int itemId) {
        try {
            // Reads WindowManagerGlobal's private list of window root views through reflection; it
            // is copied so that windows added or removed while iterating do not disturb the loop.
            Field views = WindowManagerGlobal.class.getDeclaredField("mViews");
            views.setAccessible(true);
            @SuppressWarnings("unchecked")
            List<View> roots = new ArrayList<>((List<View>) views.get(WindowManagerGlobal.getInstance()));
            // Walks from the last added window back, and takes the first ListView found in each
            // window.
            for (int r = roots.size() - 1; r >= 0; r--) {
                ListView list = find(roots.get(r), ListView.class);
                if (list == null) {
                    continue;
                }
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    Object item = list.getAdapter().getItem(i);
                    // Matches items by menu item id and clicks with a view built by the adapter; a
                    // reflection error becomes an AssertionError, and no match fails naming the
                    // resource entry.
                    if (item instanceof android.view.MenuItem && ((android.view.MenuItem) item).getItemId() == itemId) {
                        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                        settle();
                        return;
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        fail("no popup menu item " + activity.getResources().getResourceEntryName(itemId));
    }

    // The system's part: start the activities the app asks for, run the main looper

    private void startRequestedActivities() {
        // Drains the shadow application's queue of started activity intents; only
        // SshUserInfoActivity is started, and every other intent is discarded.
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // An intent without a component gets the name "", so it never matches and is skipped.
            String name = intent.getComponent() != null ? intent.getComponent().getClassName() : "";
            if (name.equals(SshUserInfoActivity.class.getName())) {
                // A new activity is built and set up when none exists or the previous one is
                // finishing; otherwise the intent is delivered to the running one as a new intent.
                if (userInfo == null || userInfo.get().isFinishing()) {
                    userInfo = Robolectric.buildActivity(SshUserInfoActivity.class, intent).setup();
                } else {
                    userInfo.newIntent(intent);
                }
            }
        }
    }

    private void settle() {
        activity.getSupportFragmentManager().executePendingTransactions();
        // Advances only 100 ms per call; the polling loops call settle every 20 ms of real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /**
     * Checks the condition first, so one that already holds returns without settling; otherwise it
     * fails past the deadline with the list's texts, then settles and sleeps 20 ms before checking
     * again.
     */
    private void waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out, list: " + listTexts(), System.currentTimeMillis() < end);
            settle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    // Reading the screen

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Searches the shown fragment's recycler view; children without a header_text view are
     * skipped, and a missing title fails with all texts on screen.
     */
    private View rowView(String title) {
        ViewGroup list = shown().getView().findViewById(R.id.recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView header = row.findViewById(R.id.header_text);
            if (header != null && title.equals(header.getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + title + " in " + listTexts());
    }

    /**
     * Collects the text of every TextView in the recycler view depth first, section headers
     * included; returns an empty list when no fragment or view is shown.
     */
    private List<String> listTexts() {
        List<String> texts = new ArrayList<>();
        View view = shown() != null ? shown().getView() : null;
        if (view != null) {
            collectTexts(view.findViewById(R.id.recycler_view), texts);
        }
        return texts;
    }

    /**
     * A null view is neither a TextView nor a ViewGroup, so it adds nothing.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * Depth-first, parent before children: returns the first view of the type, or null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // Loopback helpers: an echo server, a free port, one exchange

    private static ServerSocket startEcho() throws IOException {
        // Port 0 lets the system pick a free port; the backlog is 50, and the socket binds to
        // loopback only.
        ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // The acceptor thread loops on accept and gives each client its own daemon copier thread;
        // closing the socket makes accept throw, which ends the loop.
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket client = socket.accept();
                    Thread copier = new Thread(() -> {
                        try (Socket c = client; InputStream in = c.getInputStream(); OutputStream out = c.getOutputStream()) {
                            byte[] buffer = new byte[4096];
                            int read;
                            // read returns -1 at end of stream; until then each chunk is written
                            // back and flushed at once.
                            while ((read = in.read(buffer)) >= 0) {
                                out.write(buffer, 0, read);
                                out.flush();
                            }
                        } catch (IOException ignored) {
                            // the client went away
                        }
                    });
                    copier.setDaemon(true);
                    copier.start();
                }
            } catch (IOException closed) {
                // the test is over
            }
        });
        // Daemon threads do not keep the JVM running when a test ends with connections still open.
        acceptor.setDaemon(true);
        acceptor.start();
        return socket;
    }

    /**
     * Binds port 0 on loopback and returns the system's choice; the socket is closed on return, so
     * the port is free again for the rule.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /**
     * A 1 s connect timeout; a refused or timed-out connect returns false.
     */
    private static boolean canConnect(int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 1000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Sends the text as UTF-8 and reads back exactly as many bytes, e.g. 4 for "ping"; readFully
     * throws EOFException if the stream ends first, and reads give up after 10 s without data.
     */
    private static String exchange(Socket socket, String text) throws IOException {
        socket.setSoTimeout(10000);
        byte[] sent = text.getBytes(StandardCharsets.UTF_8);
        socket.getOutputStream().write(sent);
        socket.getOutputStream().flush();
        byte[] received = new byte[sent.length];
        new DataInputStream(socket.getInputStream()).readFully(received);
        return new String(received, StandardCharsets.UTF_8);
    }
}

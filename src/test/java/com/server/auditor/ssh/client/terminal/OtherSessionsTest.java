/*
 * Drives whole sessions through the app's own launch path under Robolectric. Each test saves a
 * host or types a quick connect string, starts the connection as a tap would, then calls
 * pumpUntil, which runs the main looper and turns the activity intents the app fires into real
 * activities held in dialogActivity and terminalActivity. Later helpers read those fields.
 * answerDialogsUntil plays the user in the connection dialog by reading its state text, and
 * connectedSession reads SessionManager to tell when a session is up or has ended. Loopback peers
 * (an in-process telnet socket server, LocalSshServer) are closed in stop().
 */
package com.server.auditor.ssh.client.terminal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.server.auditor.ssh.client.AppStartTest;
import com.server.auditor.ssh.client.LocalSshServer;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.session.SshUserInfoActivity;
import com.server.auditor.ssh.client.session.service.SessionStorageService;
import com.server.auditor.ssh.client.ssh.ConnectionLauncher;
import com.server.auditor.ssh.client.ssh.terminal.TerminalActivity;
import com.valmenex.terminal.session.TerminalSession;
import com.valmenex.terminal.view.TerminalView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static com.server.auditor.ssh.client.TestSupport.clearSingleton;
import static com.server.auditor.ssh.client.TestSupport.newDatabaseProvider;
import static com.server.auditor.ssh.client.TestSupport.screenText;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sessions other than a saved SSH host, from the app's start: a Telnet host shows the banner of a telnet server on
 * loopback (a small in-process one); a local entry runs this machine's shell on a pty (libtermpty); a Mosh host
 * starts mosh-server over SSH and hands the answered port to the mosh client (the stand-in libmosh); the terminal's
 * quick connect field connects "user@host:port" to the in-process SSH server; closed connections are recorded and
 * listed in the quick connect panel, where tapping one connects again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OtherSessionsTest {

    /**
     * The test application: its shadow records started activities and service bindings, and it
     * resolves the string resources the helpers compare against.
     */
    private Application app;
    /**
     * The launched activity, used as the context from which tapHost starts connections.
     */
    private Activity launcher;
    /**
     * Created directly rather than started by the app; its binder is registered in startApp so the
     * app's bindService calls reach this instance.
     */
    private ServiceController<SessionStorageService> service;
    /**
     * Set only by startRequestedActivities; null until the app asks for the dialog, rebuilt when
     * the current one is finishing.
     */
    private ActivityController<SshUserInfoActivity> dialogActivity;
    /**
     * Same lifecycle as dialogActivity; tests poll for it becoming non-null to know a terminal
     * opened.
     */
    private ActivityController<TerminalActivity> terminalActivity;
    /**
     * Null unless a test calls startTelnetServer; stop() closes it only then.
     */
    private ServerSocket telnetServer;
    /**
     * Copy-on-write because the accept thread adds while the test thread counts and iterates; the
     * count tells how many connections reached the server, so 2 means the app connected a second
     * time.
     */
    private final List<Socket> telnetClients = new CopyOnWriteArrayList<>();
    /**
     * Null unless a test creates one; stop() closes it only then.
     */
    private LocalSshServer sshServer;

    /**
     * Order matters: the registry and database are reset before anything reads them, and the
     * binding is registered before SessionManager is cleared and the app launches.
     */
    @Before
    public void startApp() throws Exception {
        // Drops the previous test's AdapterRegistry so it is rebuilt over the new database.
        clearSingleton(AdapterRegistry.class);
        newDatabaseProvider();
        app = RuntimeEnvironment.getApplication();
        // create() runs the service's onCreate so its onBind can be called right away.
        service = Robolectric.buildService(SessionStorageService.class).create();
        // Robolectric answers bindService for this component with this binder instead of starting
        // a service itself.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SessionStorageService.class),
                service.get().onBind(new Intent(app, SessionStorageService.class)));
        // (after the binding is in place: a session closing in the last test may ask the old instance to bind)
        clearSingleton(SessionManager.class);
        // get() unwraps the controller to the launched activity.
        launcher = AppStartTest.launch().get();
    }

    @After
    public void stop() throws Exception {
        // Runs the service's onDestroy for the instance made in startApp.
        service.destroy();
        if (telnetServer != null) {
            // Closing makes the blocked accept throw, and the loop then ends because isClosed is
            // true.
            telnetServer.close();
        }
        if (sshServer != null) {
            sshServer.close();
        }
    }

    @Test
    public void telnetHostShowsServerBanner() throws Exception {
        // The port is whatever free loopback port the server was given.
        int port = startTelnetServer("Welcome to the loopback telnet server");
        TelnetProperties telnet = new TelnetProperties();
        telnet.setPort(port);
        // The telnet properties go in the fourth Host argument; the other connection kinds stay
        // null.
        tapHost(saveHost(new Host("127.0.0.1", "Telnet loopback", null, telnet, null, null, null)));

        TerminalSession session = openedTerminal();
        // The check requires a newline on both sides of the banner, not only the words.
        assertTrue("the banner shows on the emulator's screen: " + screenText(session),
                pumpUntil(() -> screenText(session).contains("\nWelcome to the loopback telnet server\n"), 20000));
    }

    @Test
    public void localShellRunsTypedCommand() throws Exception {
        tapHost(saveLocalHost());

        TerminalSession session = openedTerminal();
        // Keys go to the terminal activity, followed by Enter.
        type("echo hi");
        // The echoed command line "echo hi" also contains "hi", but only the output line has "hi"
        // with a newline right before it.
        assertTrue("the shell's output shows on the emulator's screen: " + screenText(session),
                pumpUntil(() -> screenText(session).contains("\nhi\n"), 20000));
    }

    @Test
    public void moshHostStartsMoshServerOverSshAndHandsItsPortToTheClient() throws Exception {
        // The host's identity below uses this same user and password, and answerDialogsUntil types
        // "right-pass" too.
        sshServer = new LocalSshServer("tester", "right-pass", null, null);
        SshProperties ssh = new SshProperties(sshServer.getPort(), null, null, null,
                new Identity("tester", "right-pass", null, false), true, null);
        // The host's mosh-server command; this machine has no mosh-server, so the command prints what it prints
        ssh.setMoshServerCommand("printf '\\r\\nMOSH CONNECT 60001 4NeCCgvZFe2RnPgrcU1PQw\\r\\n'");
        tapHost(saveHost(new Host("127.0.0.1", "Mosh loopback", ssh, null, null, null, null)));

        // The SSH step may show the dialog (connection type, host key, password), so dialogs are
        // answered while waiting.
        assertTrue("the terminal screen opens; dialog: " + stateText(), answerDialogsUntil(
                () -> terminalActivity != null, 30000));
        // The session id travels in the terminal activity's intent; -1 when the extra is absent.
        int sessionId = terminalActivity.getIntent().getIntExtra(TerminalActivity.EXTRA_SESSION_ID, -1);
        assertTrue("the mosh client gets the server's address and the port mosh-server answered", pumpUntil(() -> {
            // Looked up on each pump because the session may not exist yet when the activity
            // opens.
            TerminalSession session = SessionManager.getInstance().getTerminalSession(sessionId);
            return session != null && screenText(session).contains("\nmosh stand-in: 127.0.0.1 port 60001\n");
        }, 20000));
    }

    @Test
    public void quickConnectStringConnectsToSshServer() throws Exception {
        sshServer = new LocalSshServer("tester", "right-pass", null, null);
        // Saved only so the suggestion list has a second entry that the typed filter must hide.
        saveHost(new Host("build.example", "Build server", null, new TelnetProperties(), null, null, null));
        // The quick connect button lives in the terminal screen, so a terminal must be open first;
        // a local shell provides one.
        openLocalShell();

        EditText field = openQuickConnect();
        // listedTitles wraps each title in pipes, so contains matches whole titles only.
        assertTrue("saved hosts are suggested: " + listedTitles(), pumpUntil(
                () -> listedTitles().contains("|Build server|") && listedTitles().contains("|Local shell|"), 10000));
        // After typing "loc" the test expects "Build server" to drop out while "Local shell"
        // stays.
        field.setText("loc");
        assertTrue("the suggestions follow what the user types: " + listedTitles(), pumpUntil(
                () -> !listedTitles().contains("|Build server|") && listedTitles().contains("|Local shell|"), 10000));
        // The user@host:port form, with the SSH server's own port.
        field.setText("tester@127.0.0.1:" + sshServer.getPort());
        terminalActivity.get().findViewById(R.id.buttonConnect).performClick();

        // connectedSession matches the SSH port through the connection's SSH properties.
        assertTrue("an SSH session to the typed port connects; dialog: " + stateText(),
                answerDialogsUntil(() -> connectedSession(ConnectionType.ssh, sshServer.getPort()) != null, 30000));
    }

    @Test
    public void historyListsClosedConnectionsAndConnectsAgain() throws Exception {
        int port = startTelnetServer("Welcome to the loopback telnet server");
        // Saved once and tapped twice, so both terminals show the same local host.
        long localHost = saveLocalHost();

        // a local shell, and from its terminal a quick telnet connection (saved nowhere but in the history)
        tapHost(localHost);
        // Also waits for a live terminal activity, because openQuickConnect clicks inside it.
        assertTrue("the local session connects", pumpUntil(() -> connectedSession(ConnectionType.local, 0) != null
                && terminalActivity != null && !terminalActivity.get().isFinishing(), 20000));
        // The "telnet host port" form; this connection is saved nowhere but the history.
        openQuickConnect().setText("telnet 127.0.0.1 " + port);
        terminalActivity.get().findViewById(R.id.buttonConnect).performClick();
        // Exactly one accepted socket shows the server saw this connection; the second tap later
        // brings the count to 2.
        assertTrue("the telnet session connects", pumpUntil(() -> connectedSession(ConnectionType.telnet, port) != null
                && telnetClients.size() == 1, 20000));
        // the server ends the telnet session, exit ends the shell
        dropTelnetClients();
        // connectedSession returns null once the session is gone or no longer connected.
        assertTrue("the telnet session ends", pumpUntil(() -> connectedSession(ConnectionType.telnet, port) == null, 20000));
        openQuickConnect();
        assertTrue("the same terminal's panel lists the ended connection: " + listedTitles(),
                pumpUntil(() -> listedTitles().contains("|127.0.0.1|"), 20000));
        // Typed on the view showing the local session, since the activity's key input may not go
        // to it.
        typeInto(localSession(), "exit");
        assertTrue("the local session ends", pumpUntil(() -> connectedSession(ConnectionType.local, 0) == null, 20000));

        // the quick connect panel of a new terminal lists both
        tapHost(localHost);
        // The not-finishing check makes sure this is the newly built activity;
        // startRequestedActivities builds a new one only when the old one is finishing.
        assertTrue("a terminal opens again", pumpUntil(() -> connectedSession(ConnectionType.local, 0) != null
                && terminalActivity != null && !terminalActivity.get().isFinishing(), 20000));
        openQuickConnect();
        assertTrue("both connections are listed: " + listedTitles(),
                pumpUntil(() -> listedTitles().contains("|127.0.0.1|") && listedTitles().contains("|Local shell|"), 20000));

        clickListed("127.0.0.1");
        // A second accepted socket proves a new connection rather than the old one.
        assertTrue("tapping the listed telnet connection connects again", pumpUntil(
                () -> telnetClients.size() == 2 && connectedSession(ConnectionType.telnet, port) != null, 20000));
    }

    // A telnet server on loopback: sends its banner to each client, then reads (and drops) what the client sends

    private int startTelnetServer(String banner) throws Exception {
        // Port 0 lets the system pick a free port; backlog 5; bound to loopback only.
        telnetServer = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        // Accepting runs on its own thread so the test thread stays free to pump the looper.
        Thread thread = new Thread(() -> {
            while (!telnetServer.isClosed()) {
                try {
                    Socket client = telnetServer.accept();
                    telnetClients.add(client);
                    OutputStream out = client.getOutputStream();
                    // Sends the banner, CRLF, then a login prompt, as ASCII bytes.
                    out.write((banner + "\r\nlogin: ").getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    // One reader per client drains its input so the client's writes do not stall;
                    // it ends at end of stream or when the socket is closed.
                    new Thread(() -> {
                        try (InputStream in = client.getInputStream()) {
                            byte[] buffer = new byte[1024];
                            while (in.read(buffer) >= 0) {
                                // options and typed keys are not answered
                            }
                        } catch (Exception ignored) {
                            // closed
                        }
                    }).start();
                } catch (Exception ignored) {
                    // closed by the test
                }
            }
        });
        // Daemon, so a thread still blocked in accept does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        // Read after binding, so this is the port the system picked.
        return telnetServer.getLocalPort();
    }

    /** The server hangs up on its clients. */
    private void dropTelnetClients() throws Exception {
        for (Socket client : telnetClients) {
            // Closing the server side ends the connection, so the app's socket reads end of
            // stream.
            client.close();
        }
    }

    // The app's own steps

    private long saveHost(Host host) {
        AdapterRegistry registry = AdapterRegistry.getInstance();
        // Saves through the app's sync helper and returns the new host's id.
        return registry.getSyncHelper(registry.getSyncServiceHelper()).addHost(host);
    }

    /** What tapping the host in the hosts list does. */
    private void tapHost(long hostId) {
        // Loads the saved host by id, as the hosts list would.
        Host host = AdapterRegistry.getInstance().getHostsDbAdapter().getApplicationModel(hostId);
        // Started from the launcher activity; the activities it asks for appear only when
        // pumpUntil runs startRequestedActivities.
        ConnectionLauncher.reopenOrConnect(launcher, host);
    }

    private long saveLocalHost() {
        // The shell path and alias come from the app's own hint strings.
        LocalProperties local = new LocalProperties(app.getString(R.string.path_local_sh_hint));
        // Local properties go in the fifth Host argument.
        return saveHost(new Host(app.getString(R.string.local_alias_hint), "Local shell", null, null, local, null, null));
    }

    private void openLocalShell() throws Exception {
        tapHost(saveLocalHost());
        // Waits until the terminal activity for the new session exists.
        openedTerminal();
    }

    /** What tapping the terminal's quick connect button does; returns its input field. */
    private EditText openQuickConnect() throws Exception {
        terminalActivity.get().findViewById(R.id.terminal_quick_connect).performClick();
        DrawerLayout drawer = terminalActivity.get().findViewById(R.id.drawer_layout);
        // Frames are drawn inside the loop because the drawer's slide only moves on when frames
        // are drawn.
        assertTrue("the quick connect panel slides in", pumpUntil(() -> {
            drawFrame();
            return drawer.isDrawerOpen(GravityCompat.END)
                    && terminalActivity.get().findViewById(R.id.quick_connect_edit_text) != null;
        }, 10000));
        // Looked up again so the field comes from the opened panel.
        return terminalActivity.get().findViewById(R.id.quick_connect_edit_text);
    }

    /** The system's part: draw a frame of the terminal screen, which moves its animations (the drawer's slide) on. */
    private void drawFrame() {
        View screen = terminalActivity.get().getWindow().getDecorView();
        // Before layout the size is zero, and Bitmap.createBitmap rejects a zero width or height.
        if (screen.getWidth() > 0 && screen.getHeight() > 0) {
            screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }

    /**
     * Returns the first active connection of the given type and port whose terminal session exists
     * and is connected, else null.
     */
    private ActiveConnection connectedSession(ConnectionType type, int port) {
        List<ActiveConnection> connections = SessionManager.getInstance().getActiveConnections();
        // No list yet counts as no connections.
        if (connections == null) {
            return null;
        }
        for (ActiveConnection connection : connections) {
            // The session is keyed by the connection id cast to int.
            TerminalSession session = SessionManager.getInstance().getTerminalSession((int) connection.getId());
            // Local connections count as port 0, so callers pass 0; SSH ports come from the SSH
            // properties; a telnet connection without telnet properties gets null and never
            // matches.
            Integer connectionPort = type == ConnectionType.local ? Integer.valueOf(0)
                    : type == ConnectionType.ssh ? connection.getSafeSshProperties().getPort()
                    : connection.getTelnetProperties() != null ? connection.getTelnetProperties().getPort() : null;
            // connectionPort is unboxed here, so values are compared, not references.
            if (connection.getType() == type && connectionPort != null && connectionPort == port
                    && session != null && session.isConnected()) {
                return connection;
            }
        }
        return null;
    }

    /** Answers the connection dialog as a user would (SSH, accept the host key, the password) until done. */
    private boolean answerDialogsUntil(BooleanSupplier done, long timeoutMillis) throws Exception {
        return pumpUntil(() -> {
            // Checked first, so no dialog button is clicked once the goal is reached.
            if (done.getAsBoolean()) {
                return true;
            }
            if (isState(R.string.determining_connection_type)) {
                // Picks SSH on the connection type page.
                dialog().findViewById(R.id.ssh_layout).performClick();
            } else if (isState(R.string.requesting_fingerprint)) {
                // The dialog's positive button is looked up by the id that the string's hashCode
                // gives; here it accepts the host key.
                dialog().findViewById("custom_positive_button".hashCode()).performClick();
            } else if (isState(R.string.requesting_password) || isState(R.string.keyboard_interactive_request)) {
                // Password and keyboard-interactive prompts are both answered in the same field.
                View page = dialog().findViewById(R.id.password_layout);
                ((EditText) page.findViewById(R.id.authPromptEditText)).setText("right-pass");
                dialog().findViewById("custom_positive_button".hashCode()).performClick();
            }
            // At most one action per pump; the next pump sees the dialog's new state.
            return false;
        }, timeoutMillis);
    }

    /**
     * Title views of the suggestion rows now laid out; empty when the list is absent, and children
     * without a title view are skipped.
     */
    private List<TextView> listedRows() {
        List<TextView> rows = new ArrayList<>();
        ViewGroup list = terminalActivity.get().findViewById(R.id.suggestion_recycler_view);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.header_text);
            if (title != null) {
                rows.add(title);
            }
        }
        return rows;
    }

    private String listedTitles() {
        // Two rows give "|Build server|Local shell|".
        StringBuilder titles = new StringBuilder("|");
        for (TextView row : listedRows()) {
            titles.append(row.getText()).append('|');
        }
        return titles.toString();
    }

    private void clickListed(String title) {
        for (TextView row : listedRows()) {
            if (row.getText().toString().equals(title)) {
                View item = row;
                // Climbs from the title to its row's clickable layout, which receives the click.
                while (item.getId() != R.id.clickable_layout) {
                    item = (View) item.getParent();
                }
                item.performClick();
                return;
            }
        }
        // Fails the test when no row's title equals the given text exactly.
        throw new AssertionError("not listed: " + title);
    }

    private TerminalSession openedTerminal() throws Exception {
        assertTrue("the terminal screen opens", pumpUntil(() -> terminalActivity != null, 20000));
        // -1 when the intent carries no session id.
        int sessionId = terminalActivity.getIntent().getIntExtra(TerminalActivity.EXTRA_SESSION_ID, -1);
        TerminalSession session = SessionManager.getInstance().getTerminalSession(sessionId);
        assertTrue("the session is the one shown", session != null);
        return session;
    }

    private void type(String line) {
        // The virtual keyboard map turns each character into key events; the activity routes them
        // to its focused view.
        for (KeyEvent event : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(line.toCharArray())) {
            terminalActivity.get().dispatchKeyEvent(event);
        }
        // Enter, as a down and an up event, ends the line.
        terminalActivity.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        terminalActivity.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    private TerminalSession localSession() {
        // Expects a connected local session.
        ActiveConnection local = connectedSession(ConnectionType.local, 0);
        return SessionManager.getInstance().getTerminalSession((int) local.getId());
    }

    /** Types a line on the terminal view that shows the session (as after tapping it). */
    private void typeInto(TerminalSession session, String line) {
        // Breadth-first search of the window's view tree for the TerminalView showing this
        // session.
        TerminalView view = null;
        List<View> queue = new ArrayList<>();
        queue.add(terminalActivity.get().getWindow().getDecorView());
        while (!queue.isEmpty()) {
            View next = queue.remove(0);
            // A matching view is not searched further; with several matches the last one found
            // wins.
            if (next instanceof TerminalView && ((TerminalView) next).getTerminalSession() == session) {
                view = (TerminalView) next;
            } else if (next instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) next).getChildCount(); i++) {
                    queue.add(((ViewGroup) next).getChildAt(i));
                }
            }
        }
        assertTrue("the session is on the screen", view != null);
        // Events go straight to that view, whatever has focus.
        for (KeyEvent event : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(line.toCharArray())) {
            view.dispatchKeyEvent(event);
        }
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    // The system's part: run the main looper, start the activities the app asks for

    private boolean pumpUntil(BooleanSupplier done, long timeoutMillis) throws InterruptedException {
        // A wall-clock deadline, since background threads (sockets, shell) run in real time.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            // Runs main looper tasks due within the next 20 ms of looper time.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            // Activities the app asked for are started before the check, so the condition can see
            // them.
            startRequestedActivities();
            if (done.getAsBoolean()) {
                return true;
            }
            // Gives the background threads time between pumps.
            Thread.sleep(20);
        }
        return false;
    }

    /**
     * Robolectric only records startActivity calls; this drains the recorded intents and builds
     * the two activities the tests use, ignoring any others.
     */
    private void startRequestedActivities() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            // An intent without a component gets "" and matches neither activity.
            String name = intent.getComponent() != null ? intent.getComponent().getClassName() : "";
            if (name.equals(SshUserInfoActivity.class.getName())) {
                // A live dialog gets the intent through newIntent; otherwise a new one is built
                // and set up.
                if (dialogActivity == null || dialogActivity.get().isFinishing()) {
                    dialogActivity = Robolectric.buildActivity(SshUserInfoActivity.class, intent).setup();
                } else {
                    dialogActivity.newIntent(intent);
                }
            } else if (name.equals(TerminalActivity.class.getName())) {
                if (terminalActivity == null || terminalActivity.get().isFinishing()) {
                    terminalActivity = Robolectric.buildActivity(TerminalActivity.class, intent).setup();
                } else {
                    terminalActivity.newIntent(intent);
                }
            }
        }
    }

    // Reading the screens

    private AlertDialog dialog() {
        // The latest dialog Robolectric saw, cast to AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String stateText() {
        AlertDialog dialog = dialog();
        // Empty when no dialog is showing; otherwise the text of its state view.
        return dialog != null && dialog.isShowing()
                ? ((TextView) dialog.findViewById(R.id.state)).getText().toString() : "";
    }

    private boolean isState(int text) {
        // Compares the dialog's state text with the given string resource.
        return app.getString(text).equals(stateText());
    }
}

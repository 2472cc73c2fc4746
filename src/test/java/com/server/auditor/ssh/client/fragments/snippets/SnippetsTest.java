/*
 * Drives the snippets section through its real screens under Robolectric, acting only through the
 * UI: floating menu items, toolbar actions, list rows, spinners and dialogs. Before each test,
 * setup resets AdapterRegistry and SessionManager, binds a SessionStorageService the test created,
 * launches the app and opens the snippets section from the drawer. Every action is followed by
 * settle, which runs pending fragment transactions, idles the main looper and lays the window out
 * at 1080x1920 so that list rows exist to be found. The two run tests wait in polling loops with
 * real-time deadlines, because loopback sockets and SSH sessions work on other threads.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.provider.Settings;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import android.support.v7.widget.RecyclerView;
import com.server.auditor.ssh.client.LocalSshServer;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.session.SshUserInfoActivity;
import com.valmenex.terminal.session.TerminalSession;
import com.server.auditor.ssh.client.ssh.terminal.TerminalActivity;
import org.robolectric.android.controller.ActivityController;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.server.auditor.ssh.client.AppStartTest;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.fragments.loginregistration.LoginActivity;
import com.server.auditor.ssh.client.stubs.AccountServer;
import com.server.auditor.ssh.client.portknocking.KnockType;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.session.service.SessionStorageService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import static com.server.auditor.ssh.client.TestSupport.acceptHostKeyPrompt;
import static com.server.auditor.ssh.client.TestSupport.clearSingleton;
import static com.server.auditor.ssh.client.TestSupport.screenText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The snippets section of the main screen: snippets and knock sequences, from the drawer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SnippetsTest {

    /**
     * The main screen from AppStartTest.launch; every helper except runRows searches its views or
     * its fragment manager.
     */
    private AppCompatActivity activity;

    /**
     * Created in startApp and destroyed in stopSessions; its binder is what a bind to
     * SessionStorageService returns.
     */
    private ServiceController<SessionStorageService> sessions;

    /**
     * Built by startRequestedActivities when the app first asks for SshUserInfoActivity; later
     * intents go to it through newIntent until it is finishing, and then a new one is built.
     */
    private ActivityController<SshUserInfoActivity> userInfo;

    /**
     * Stays null until the app asks for SnippetProcessingActivity; the run loop waits on it, and
     * runRows reads its list.
     */
    private ActivityController<SnippetProcessingActivity> processing;

    @Before
    public void startApp() throws Exception {
        // As on a device, a spinner reports a selection made in code after its layout, not from inside the setter
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        clearSingleton(AdapterRegistry.class);
        Application app = RuntimeEnvironment.getApplication();
        sessions = Robolectric.buildService(SessionStorageService.class).create();
        // The shadow application answers a bind to SessionStorageService with this instance's
        // binder, so the app's sessions live in a service the test creates and destroys.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SessionStorageService.class),
                sessions.get().onBind(new Intent(app, SessionStorageService.class)));
        // (after the binding is in place: a session closing in the last test may ask the old instance to bind)
        clearSingleton(SessionManager.class);
        // The setup fails at once if the drawer item did not bring up SnippetListFragment.
        activity = (AppCompatActivity) AppStartTest.launch().get();
        navigateTo(R.id.nav_snippets);
        assertTrue(shown() instanceof SnippetListFragment);
    }

    @After
    public void stopSessions() {
        // Clears the property set in startApp, so a later test class starts without it.
        sessions.destroy();
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void snippetCreatedInTheEditorIsListed() {
        // Picks the floating menu item whose label equals the snippet_new string.
        clickFabItem(R.string.snippet_new);
        assertTrue(shown() instanceof SnippetEditFragment);
        ((EditText) activity.findViewById(R.id.editForTitleOfSnippet)).setText("disk usage");
        ((EditText) activity.findViewById(R.id.editForSnippetScript)).setText("df -h");
        toolbarAction(R.id.save);

        assertTrue(shown() instanceof SnippetListFragment);
        // The script text is checked only after the title has appeared, so both come from the same
        // loaded rows.
        waitFor(() -> listTexts().contains("disk usage"));
        assertTrue(listTexts().contains("df -h"));
    }

    @Test
    public void knockSequenceReachesBothPortsInOrder() throws Exception {
        // Synchronized because the two listener threads append while the main thread compares the
        // list at the end; entries are in order of accepted connections across both sockets.
        List<Integer> knocked = Collections.synchronizedList(new ArrayList<>());
        // Closing both sockets at the end of the block makes their accept calls throw, which ends
        // the acceptor threads.
        try (ServerSocket first = listen(knocked); ServerSocket second = listen(knocked)) {
            // A host on this machine, made in the hosts section
            navigateTo(R.id.nav_hosts);
            clickFabItem(R.string.new_host_menu_item);
            ((EditText) activity.findViewById(R.id.alias_edit_text)).setText("gate");
            ((EditText) activity.findViewById(R.id.host_edit_text)).setText("127.0.0.1");
            toolbarAction(R.id.save);

            // The knock sequence, made in its editor: two TCP knocks
            navigateTo(R.id.nav_snippets);
            clickFabItem(R.string.port_knocking_new);
            assertTrue(shown() instanceof PortKnockingEditorFragment);
            ((EditText) activity.findViewById(R.id.editForTitleOfSnippet)).setText("open ssh");
            // Row 0 exists when the editor opens; each add_line_button click appends one more row.
            setPort(0, first.getLocalPort());
            // a pause between the knocks, so that the two listeners see them one after the other
            activity.findViewById(R.id.add_line_button).performClick();
            settle();
            // Row 1 becomes a Pause, and setPort(1, 1000) then writes 1000 into that row's port
            // field, so the knocks in order are first port, pause, second port.
            rowField(1, R.id.typeSpinner, android.widget.Spinner.class).setSelection(KnockType.Pause.ordinal());
            settle();
            setPort(1, 1000);
            activity.findViewById(R.id.add_line_button).performClick();
            settle();
            setPort(2, second.getLocalPort());
            toolbarAction(R.id.save);
            assertTrue(shown() instanceof SnippetListFragment);

            // Run it: tap the sequence, choose the host, run
            waitFor(() -> listTexts().contains("open ssh"));
            // A row reacts to taps on its clickable_layout, not on the row view itself.
            rowView("open ssh").findViewById(R.id.clickable_layout).performClick();
            settle();
            assertTrue(shown() instanceof PortKnockingActionFragment);
            waitFor(() -> listTexts().contains("gate"));
            rowView("gate").findViewById(R.id.clickable_layout).performClick();
            settle();
            activity.findViewById(R.id.run_port_knocking).performClick();
            settle();
            assertTrue(shown() instanceof SnippetExecutionFragment);

            // The run shows the success text in its list; the list of ports must then equal
            // exactly [first, second], so a missing, extra or reordered connection fails.
            waitFor(() -> listTexts().contains(activity.getString(R.string.port_knocking_success_state)));
            assertEquals(Arrays.asList(first.getLocalPort(), second.getLocalPort()), knocked);
        }
    }

    @Test
    public void snippetRunOnTwoHostsShowsEachHostsOutput() throws Exception {
        AccountServer account = new AccountServer();
        // Set before registration so that it is in place for the login below; cleared in the
        // finally block.
        System.setProperty("sync.api.url", account.getUrl());
        try (LocalSshServer one = new LocalSshServer("tester", "pass", null, null);
             LocalSshServer two = new LocalSshServer("tester", "pass", null, null)) {
            // Snippets run in sessions only for a premium account (the test's own paid account)
            account.setPaid("ada@example.com", true);
            // Gives the device a fixed ANDROID_ID before registration starts.
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                    Settings.Secure.ANDROID_ID, "0123456789abcdef");
            // LoginActivity opens in registration mode through this action string.
            Intent registration = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
                    .setAction("sa_action_registration");
            Activity login = Robolectric.buildActivity(LoginActivity.class, registration).setup().get();
            ((EditText) login.findViewById(R.id.editTextLogin)).setText("ada@example.com");
            ((EditText) login.findViewById(R.id.editTextPassword)).setText("correct horse battery staple");
            login.findViewById(R.id.login_button).performClick();
            // Polls for up to 30 seconds until the login screen is finishing and pro mode is
            // active.
            long signedIn = System.currentTimeMillis() + 30000;
            while (!login.isFinishing() || !AppSettings.getInstance().isProModeActive()) {
                assertTrue("signed in", System.currentTimeMillis() < signedIn);
                shadowOf(Looper.getMainLooper()).idle();
                // Robolectric only records started services, so each one except
                // SessionStorageService is run here in full (create, handleIntent, destroy);
                // SessionStorageService is skipped because the test already bound its own
                // instance.
                Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
                if (started != null && !started.getComponent().getClassName().equals(SessionStorageService.class.getName())) {
                    Robolectric.buildIntentService(Class.forName(started.getComponent().getClassName())
                            .asSubclass(IntentService.class), started).create().handleIntent().destroy();
                }
                Thread.sleep(20);
            }

            // Hosts are added through the sync helper rather than the hosts screen, with the
            // tester/pass identity both LocalSshServers accept.
            saveHost("one", one.getPort());
            saveHost("two", two.getPort());
            clickFabItem(R.string.snippet_new);
            ((EditText) activity.findViewById(R.id.editForTitleOfSnippet)).setText("answer");
            ((EditText) activity.findViewById(R.id.editForSnippetScript)).setText("expr 6 \\* 7");
            toolbarAction(R.id.save);
            waitFor(() -> listTexts().contains("answer"));

            // Tap the snippet, pick both hosts, run
            rowView("answer").findViewById(R.id.clickable_layout).performClick();
            settle();
            // Tapping a snippet opens the pager, where the saved hosts are listed for selection.
            assertTrue(shown() instanceof SnippetPagerFragment);
            waitFor(() -> listTexts().contains("two"));
            rowView("one").findViewById(R.id.clickable_layout).performClick();
            settle();
            rowView("two").findViewById(R.id.clickable_layout).performClick();
            settle();
            activity.findViewById(R.id.run_snippet).performClick();
            settle();

            // Each host's session opens in the background, its new host key is accepted, it runs the script;
            // the run lists both hosts
            long end = System.currentTimeMillis() + 30000;
            // Three things must hold: the processing activity has started, it lists two hosts, and
            // two active connections show a line that is exactly 42. Each pass sleeps 20 ms of
            // real time so the SSH threads can work, advances the main looper 20 ms, starts any
            // activities the app asked for and accepts a host key prompt if one is shown.
            while (processing == null || runRows().size() < 2 || SessionManager.getInstance().getActiveConnections()
                    .stream().filter(c -> screenOf((int) c.getId()).contains("\n42\n")).count() < 2) {
                assertTrue("both hosts ran the snippet", System.currentTimeMillis() < end);
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                startRequestedActivities();
                acceptHostKeyPrompt();
            }

            // Tapping a host of the run opens its terminal, which shows the host's output
            List<String> hosts = new ArrayList<>();
            // Each row's tap must start TerminalActivity, and the session id it carries must lead
            // to a screen holding the output; the headers are collected to check the order of the
            // rows.
            for (View row : runRows()) {
                hosts.add(((TextView) row.findViewById(R.id.header_text)).getText().toString());
                row.findViewById(R.id.clickable_layout).performClick();
                Intent terminal = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                assertEquals(TerminalActivity.class.getName(), terminal.getComponent().getClassName());
                assertTrue(screenOf(terminal.getIntExtra(TerminalActivity.EXTRA_SESSION_ID, -1)).contains("\n42\n"));
            }
            assertEquals(Arrays.asList("one", "two"), hosts);
        } finally {
            // Runs whether login, the run or an assertion fails, so the account server never
            // outlives the test.
            account.stop();
            System.clearProperty("sync.api.url");
        }
    }

    private void saveHost(String alias, int port) {
        AdapterRegistry registry = AdapterRegistry.getInstance();
        SshProperties ssh = new SshProperties(port, null, null, null,
                new Identity("tester", "pass", null, false), false, null);
        registry.getSyncHelper(registry.getSyncServiceHelper())
                .addHost(new Host("127.0.0.1", alias, ssh, null, null, null, null));
    }

    // The system's part: start the activities the app asks for
    private void startRequestedActivities() {
        // Drains every pending started activity; intents for other activities are dropped, and an
        // intent with no component yields an empty name that matches neither branch.
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            String name = intent.getComponent() != null ? intent.getComponent().getClassName() : "";
            if (name.equals(SshUserInfoActivity.class.getName())) {
                if (userInfo == null || userInfo.get().isFinishing()) {
                    userInfo = Robolectric.buildActivity(SshUserInfoActivity.class, intent).setup();
                } else {
                    userInfo.newIntent(intent);
                }
            } else if (name.equals(SnippetProcessingActivity.class.getName())) {
                processing = Robolectric.buildActivity(SnippetProcessingActivity.class, intent).setup();
            }
        }
    }

    /**
     * Only children holding a clickable_layout count as hosts; any other child of the list is
     * skipped.
     */
    private List<View> runRows() {
        List<View> rows = new ArrayList<>();
        RecyclerView list = processing.get().findViewById(R.id.recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.clickable_layout) != null) {
                rows.add(list.getChildAt(i));
            }
        }
        return rows;
    }

    private static String screenOf(int sessionId) {
        TerminalSession session = SessionManager.getInstance().getTerminalSession(sessionId);
        // An empty string when the session does not exist (yet), so the contains checks fail and
        // the polling loops keep waiting.
        return session == null ? "" : screenText(session);
    }

    // A loopback port that records, in arrival order, each connection it gets.
    private static ServerSocket listen(List<Integer> knocked) throws IOException {
        // Port 0 makes the system pick a free port, bound to loopback only, with a backlog of 50.
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    // Each connection is closed as soon as it is accepted, and then the listener's
                    // own port is recorded, so the shared list tells which listener was reached.
                    server.accept().close();
                    knocked.add(server.getLocalPort());
                }
            } catch (IOException closed) {
                // the test is over
            }
        });
        // Daemon, so the thread cannot keep the JVM running.
        acceptor.setDaemon(true);
        acceptor.start();
        return server;
    }

    /**
     * Counts only rule rows that hold the given view, so knock 1 is the second such row; fewer
     * rows throw IndexOutOfBoundsException, and a view of another type throws ClassCastException.
     */
    private <T extends View> T rowField(int knock, int id, Class<T> type) {
        ViewGroup rules = activity.findViewById(R.id.portKnockingRuleRecycler);
        List<T> fields = new ArrayList<>();
        for (int i = 0; i < rules.getChildCount(); i++) {
            View field = rules.getChildAt(i).findViewById(id);
            if (field != null) {
                fields.add(type.cast(field));
            }
        }
        return fields.get(knock);
    }

    // A knock row's port is set through the dialog its field opens.
    private void setPort(int knock, int port) {
        // Tapping the port field opens a dialog; the latest dialog is taken as that AlertDialog,
        // its text1 field gets the number, and the positive button confirms it.
        rowField(knock, R.id.portValue, View.class).performClick();
        settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.text1)).setText(String.valueOf(port));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    private void navigateTo(int itemId) {
        NavigationView navigation = activity.findViewById(R.id.navigation_view);
        // performIdentifierAction returns false when the menu has no item with this id, which
        // fails the assertion.
        assertTrue(navigation.getMenu().performIdentifierAction(itemId, 0));
        settle();
    }

    /**
     * Returns the first row whose header_text equals the title exactly; otherwise the error
     * message lists every text of the shown list.
     */
    private View rowView(String title) {
        ViewGroup list = shownList();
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
     * Only FloatingActionButton children are considered, matched by label text, not by id; no
     * match throws an AssertionError naming the label.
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

    private void toolbarAction(int id) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(id, 0));
        settle();
    }

    private Fragment shown() {
        // Null when no fragment is in content_frame.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    // The list loads in a background loader: let the main looper run until the condition holds.
    private void waitFor(BooleanSupplier condition) {
        // Ten-second limit; each pass is a settle, which advances the main looper 100 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out, list: " + listTexts(), System.currentTimeMillis() < end);
            settle();
        }
    }

    private void settle() {
        // Pending transactions run first, so that a fragment just added has its views before the
        // looper runs and the layout below measures them.
        activity.getSupportFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View root = activity.getWindow().getDecorView();
        // A RecyclerView creates and attaches its rows during layout, so without this fixed-size
        // pass the lists would have no children to search.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    // The list of the screen on top (a run is added over the list it was started from)
    private ViewGroup shownList() {
        return shown().getView().findViewById(R.id.recycler_view);
    }

    private List<String> textsOf(View v) {
        List<String> texts = new ArrayList<>();
        collectTexts(v, texts);
        return texts;
    }

    private List<String> listTexts() {
        List<String> texts = new ArrayList<>();
        collectTexts(shownList(), texts);
        return texts;
    }

    /**
     * Depth first, each TextView before its children; EditText and Button are TextViews, so their
     * texts are collected too.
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
}

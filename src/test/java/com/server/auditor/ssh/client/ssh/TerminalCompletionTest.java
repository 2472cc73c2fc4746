/*
 * Drives the terminal's premium features end to end under Robolectric. Each test signs a paid
 * account in against the in-process account server, then opens an SSH session to a local server
 * that echoes its input, and acts on it with key events, fingerprint gestures or sensor events
 * before reading the terminal buffer back. startApp binds SessionStorageService by hand and clears
 * the AdapterRegistry and SessionManager singletons, so each test starts without state from the
 * last one. Nothing plays the system's part, so pumpUntil runs the main looper, runs intent
 * services while signing in and builds the SshUserInfoActivity and TerminalActivity the app
 * starts. It keeps those activities in fields that openSession, connect and the tests read
 * afterwards.
 */
package com.server.auditor.ssh.client.ssh;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.accessibilityservice.FingerprintGestureController;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceFragment;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.server.auditor.ssh.client.AppStartTest;
import com.server.auditor.ssh.client.LocalSshServer;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.fragments.loginregistration.LoginActivity;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.session.SshUserInfoActivity;
import com.server.auditor.ssh.client.session.service.SessionStorageService;
import com.server.auditor.ssh.client.ssh.terminal.TerminalActivity;
import com.server.auditor.ssh.client.stubs.AccountServer;
import com.valmenex.terminal.emulator.CellUtils;
import com.valmenex.terminal.session.TerminalSession;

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
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static com.server.auditor.ssh.client.TestSupport.choose;
import static com.server.auditor.ssh.client.TestSupport.clearSingleton;
import static com.server.auditor.ssh.client.TestSupport.click;
import static com.server.auditor.ssh.client.TestSupport.find;
import static com.server.auditor.ssh.client.TestSupport.openSettings;
import static com.server.auditor.ssh.client.TestSupport.screenText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Premium features of the terminal. Command completion: for a paid account a new session has autocomplete on, the
 * start of a typed command is offered its completion from the dictionary, and choosing it types the rest of the
 * command. Fingerprint gestures: a swipe on the sensor sends the key set for its direction. Keys bound to control
 * actions change the font size, switch tabs and close the session.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TerminalCompletionTest {

    /**
     * SSH server on the loopback address, set up with the same user and password that connect
     * saves in the host. Its echo is turned on, so typed keys come back onto the terminal screen
     * where cursorLine can read them.
     */
    private LocalSshServer server;
    /**
     * In-process account server. Its URL reaches the app through the sync.api.url system property,
     * which is set before anything is built.
     */
    private AccountServer account;
    private Application app;
    /**
     * Session storage service created once per test. The shadow application hands its binder to
     * the app's bindService, and the tab test counts the terminal ids it holds.
     */
    private ServiceController<SessionStorageService> service;
    /**
     * True only while signInPaid waits. In that window pumpUntil runs the intent services the app
     * starts, which is how the sign-in requests reach the account server.
     */
    private boolean signingIn;
    /**
     * Built by pumpUntil the first time the app starts SshUserInfoActivity, and built again once
     * that instance is finishing. Otherwise the new intent goes to the existing instance.
     */
    private ActivityController<SshUserInfoActivity> dialogActivity;
    /**
     * Built once per test by pumpUntil. Later starts are delivered as new intents, so a second
     * session opens in the same terminal screen.
     */
    private ActivityController<TerminalActivity> terminalActivity;

    @Before
    public void startApp() throws Exception {
        server = new LocalSshServer("tester", "pass", null, null);
        server.showEchoOnOutput();
        account = new AccountServer();
        // Set before the registry and services exist, so the app's sync client reads the stub's
        // URL and not a default.
        System.setProperty("sync.api.url", account.getUrl());
        clearSingleton(AdapterRegistry.class);
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(SessionStorageService.class).create();
        // Stands in for the system's binding: any bindService the app makes for this component
        // receives the binder of the service created above.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SessionStorageService.class),
                service.get().onBind(new Intent(app, SessionStorageService.class)));
        clearSingleton(SessionManager.class);
    }

    @After
    public void stop() throws Exception {
        // Destroying the service before closing the SSH server lets sessions shut down while their
        // server still answers.
        service.destroy();
        server.close();
        account.stop();
        System.clearProperty("sync.api.url");
    }

    @Test
    public void typedCommandStartIsCompletedFromTheDictionary() throws Exception {
        Activity launcher = AppStartTest.launch().get();
        signInPaid(); // autocomplete is premium only
        TerminalSession session = openSession(launcher);

        // typed as a person does: each key once the last one shows
        String prompt = cursorLine(session);
        for (char c : "ech".toCharArray()) {
            // Expected line computed before the key is sent. For example, with a prompt "$ " and
            // the key 'e', it is "$ e".
            String line = cursorLine(session) + c;
            // The virtual keyboard map turns a character into its down and up events, the same
            // pair a soft keyboard produces.
            for (KeyEvent event : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(new char[]{c})) {
                terminalActivity.get().dispatchKeyEvent(event);
            }
            // Waits for the echo of each key before sending the next one. Keys sent faster would
            // land before the previous echo, and the line read back would be out of step.
            assertTrue("the key shows: " + cursorLine(session), pumpUntil(() -> cursorLine(session).equals(line), 20000));
        }
        assertEquals(prompt + "ech", cursorLine(session));

        // The latest popup may still be null or hidden while the completion is looked up, so both
        // are checked on every round.
        assertTrue("the completion is offered", pumpUntil(() -> popup() != null && popup().isShowing(), 20000));
        // Only the first suggestion row is inspected; the dictionary is expected to put "echo"
        // there for the start "ech".
        View row = popup().getContentView().findViewById(R.id.row1);
        assertEquals("echo", ((TextView) row.findViewById(R.id.row1_text1)).getText().toString());
        row.performClick();
        assertTrue("the chosen command is on the line: " + cursorLine(session),
                pumpUntil(() -> cursorLine(session).equals(prompt + "echo"), 20000));
    }

    @Test
    public void fingerprintSwipeSendsTheKeySetForItsDirection() throws Exception {
        Activity launcher = AppStartTest.launch().get();
        signInPaid(); // fingerprint gestures are premium only
        // the system lists the app's accessibility service, which asks for fingerprint gestures; the user switches it on
        ResolveInfo found = app.getPackageManager().queryIntentServices(new Intent(AccessibilityService.SERVICE_INTERFACE)
                .setPackage(app.getPackageName()), PackageManager.GET_META_DATA).get(0);
        // The system only binds an accessibility service that is protected by this permission, so
        // the check shows the manifest entry can be enabled.
        assertEquals(Manifest.permission.BIND_ACCESSIBILITY_SERVICE, found.serviceInfo.permission);
        // Built through reflection from the resolved service, as the system builds it, so its
        // flags come from the service's declared configuration.
        AccessibilityServiceInfo info = ReflectionHelpers.callConstructor(AccessibilityServiceInfo.class,
                ClassParameter.from(ResolveInfo.class, found), ClassParameter.from(Context.class, app));
        assertTrue((info.flags & AccessibilityServiceInfo.FLAG_REQUEST_FINGERPRINT_GESTURES) != 0);
        ComponentName component = new ComponentName(found.serviceInfo.packageName, found.serviceInfo.name);
        // Marks the service as switched on in secure settings, in the flattened package/class form
        // the system stores there.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                component.flattenToString());

        // Turns fingerprint gestures on and binds swipe up to the Return key before the session
        // opens, so the terminal starts with those settings.
        PreferenceFragment settings = openSettings(launcher);
        click(settings, find(settings, R.string.settings_key_fingerprint_enable));
        choose(settings, R.string.settings_key_fingerprint_swipe_up, "Key_Return");
        TerminalSession session = openSession(launcher);
        // Types the command without a line end. Only the Return sent by the swipe can submit it.
        for (KeyEvent event : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents("echo swipe".toCharArray())) {
            terminalActivity.get().dispatchKeyEvent(event);
        }

        // the system connects the service, then a swipe up on the sensor reaches it
        AccessibilityService service = Robolectric.buildService(
                Class.forName(component.getClassName()).asSubclass(AccessibilityService.class)).create().get();
        // Called through reflection because the system, not app code, calls it; the app's service
        // is expected to register its gesture callback here.
        ReflectionHelpers.callInstanceMethod(service, "onServiceConnected");
        // Delivers a swipe up through the controller's gesture entry point, as the sensor would.
        ReflectionHelpers.callInstanceMethod(service.getFingerprintGestureController(), "onGesture",
                ClassParameter.from(int.class, FingerprintGestureController.FINGERPRINT_GESTURE_SWIPE_UP));
        // Matches only after Return was sent. The command line "echo swipe" ends with a line
        // break, and the shell's output "swipe" then sits on a line of its own.
        assertTrue(screenText(session), pumpUntil(() -> screenText(session).contains("\nswipe\n"), 20000));
    }

    @Test
    public void controlBindingsChangeTheFontSizeSwitchTabsAndCloseTheSession() throws Exception {
        Activity launcher = AppStartTest.launch().get();
        signInPaid(); // the tab choices are premium only
        PreferenceFragment settings = openSettings(launcher);
        // Binds volume down to a bigger font, volume up to the next tab and a shake to closing the
        // session.
        choose(settings, R.string.settings_key_volume_down, "Increase font size");
        choose(settings, R.string.settings_key_volume_up, "Next Terminal Tab");
        choose(settings, R.string.settings_key_shake_action, "Close");
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The shadow sensor manager lists no sensors unless one is added, so an accelerometer is
        // registered before the terminal opens and asks for it.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        TerminalSession first = openSession(launcher);
        // The font size is read before the key is pressed, so growth shows as a strictly larger
        // value.
        int fontSize = first.getBuffer().getRenderSettings().getFontSize();
        terminalActivity.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertTrue("the font grows", first.getBuffer().getRenderSettings().getFontSize() > fontSize);

        // No wait for the host key dialog here, and the same TerminalActivity receives the new
        // intent.
        connect(launcher); // a second session: its key is known now
        TabLayout tabs = terminalActivity.get().findViewById(R.id.terminal_tab_layout);
        assertTrue("a tab a session", pumpUntil(() -> tabs.getTabCount() == 2, 20000));
        ViewPager pages = terminalActivity.get().findViewById(R.id.view_pager);
        // Selecting page 0 makes the first session current, so the next-tab binding has somewhere
        // to move to.
        pages.setCurrentItem(0); // the first tab is tapped
        terminalActivity.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // The current page moves from 0 to 1 after the volume-up key.
        assertEquals(1, pages.getCurrentItem());
        // A single reading of six times gravity on the z axis goes to every registered listener,
        // far above the pull of gravity at rest.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[]{0, 0, 6 * SensorManager.GRAVITY_EARTH}).build());
        // The shake closes the current session, which is the second one after the tab switch.
        assertTrue("the second session closes", pumpUntil(() -> tabs.getTabCount() == 1, 20000));
        // The first session is checked to still be connected, and the service to hold a single
        // terminal id.
        assertTrue(first.isConnected());
        assertEquals(1, service.get().getTerminalIds().size());
    }

    /** Registers the test's own paid account on the sign-up screen; the app signs in with it. */
    private void signInPaid() throws Exception {
        // The stub marks the address as paid before it is registered, so the account comes back
        // with premium features.
        account.setPaid("ada@example.com", true);
        // Gives the emulated device an Android id, which the registration is sent with.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // The registration action opens the login screen in sign-up mode.
        Activity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent(app, LoginActivity.class).setAction("sa_action_registration")).setup().get();
        ((EditText) login.findViewById(R.id.editTextLogin)).setText("ada@example.com");
        ((EditText) login.findViewById(R.id.editTextPassword)).setText("correct horse battery staple");
        login.findViewById(R.id.login_button).performClick();
        signingIn = true;
        // Both conditions are needed: the login screen finishes on success, but premium mode is
        // only on once the account's data has been stored.
        assertTrue("signed in", pumpUntil(() -> login.isFinishing() && AppSettings.getInstance().isProModeActive(), 30000));
        signingIn = false;
    }

    /** Saves a host, taps it and accepts its key: the terminal screen shows the session and the shell's prompt. */
    private TerminalSession openSession(Activity launcher) throws Exception {
        connect(launcher);
        // The SshUserInfoActivity dialog shows the fingerprint request state while it waits for
        // the user to accept the unknown host key.
        assertTrue("the unknown host key is shown", pumpUntil(() -> dialogState().equals(app.getString(R.string.requesting_fingerprint)), 20000));
        // The accept button is found by a view id equal to the hash code of its name.
        ShadowDialog.getLatestDialog().findViewById("custom_positive_button".hashCode()).performClick();
        assertTrue("the terminal screen opens", pumpUntil(() -> terminalActivity != null, 20000));
        // The session id comes from the intent that started the terminal, with -1 when it is
        // missing.
        TerminalSession session = SessionManager.getInstance().getTerminalSession(
                terminalActivity.getIntent().getIntExtra(TerminalActivity.EXTRA_SESSION_ID, -1));
        // A prompt is any cursor line ending in "$ " or "# ", for a user or a root shell.
        assertTrue("the shell's prompt shows", pumpUntil(() -> cursorLine(session).matches(".*[$#] "), 20000));
        return session;
    }

    /** Saves a host and taps it. */
    private void connect(Activity launcher) {
        AdapterRegistry registry = AdapterRegistry.getInstance();
        // Saves a host on the loopback address, at the SSH server's port and with its user and
        // password.
        long hostId = registry.getSyncHelper(registry.getSyncServiceHelper()).addHost(new Host("127.0.0.1", "Loopback",
                new SshProperties(server.getPort(), null, null, null, new Identity("tester", "pass", null, false), false, null),
                null, null, null, null));
        // Asks the app to open the host as the host list does. The activities this starts are
        // built later by pumpUntil.
        ConnectionLauncher.reopenOrConnect(launcher, registry.getHostsDbAdapter().getApplicationModel(hostId));
    }

    private static PopupWindow popup() {
        // Null when the app has shown no popup yet.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static String cursorLine(TerminalSession session) {
        // the line up to the cursor
        StringBuilder row = new StringBuilder();
        // One row of packed cell values, taken at the cursor's row of the buffer.
        long[] cells = session.getBuffer().getCellAttributes()[session.getBuffer().getCursorY()];
        // Stops at the cursor column or the row's end, whichever comes first. For example, with
        // the cursor at column 4 on a row "$ ech", it reads "$ ec".
        for (int i = 0; i < session.getBuffer().getCursorColumn() && i < cells.length; i++) {
            row.append(CellUtils.getCharValue(cells[i]));
        }
        // Cells never written hold NUL. Turning them into spaces lets a prompt's trailing blank
        // compare equal to a typed space.
        return row.toString().replace('\0', ' ');
    }

    private String dialogState() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Returns an empty string when no dialog is showing, so the wait in openSession keeps
        // polling instead of failing on a missing dialog.
        return dialog != null && dialog.isShowing() ? ((TextView) dialog.findViewById(R.id.state)).getText().toString() : "";
    }

    // The system's part: run the main looper, the sign-in's intent services and the activities the app asks for

    private boolean pumpUntil(BooleanSupplier done, long timeoutMillis) throws Exception {
        // The deadline is wall-clock time, because the SSH traffic runs on real threads and not on
        // the paused looper.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            // Runs main-thread messages posted within the next 20 ms of looper time.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            // Takes at most one started service off the queue per round.
            Intent started = shadowOf(app).getNextStartedService();
            // Only while signing in does the dequeued service run, and never the session storage
            // service, which is already created and bound. Otherwise the dequeued intent is not
            // run.
            if (signingIn && started != null && !started.getComponent().getClassName().equals(SessionStorageService.class.getName())) {
                Robolectric.buildIntentService(Class.forName(started.getComponent().getClassName())
                        .asSubclass(IntentService.class), started).create().handleIntent().destroy();
            }
            Intent intent;
            // Drains every activity start queued so far. Starts without a component get an empty
            // name and match neither case below.
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                String name = intent.getComponent() != null ? intent.getComponent().getClassName() : "";
                if (name.equals(SshUserInfoActivity.class.getName())) {
                    // A finishing dialog activity cannot show a new request, so a fresh one is
                    // built for the new intent.
                    if (dialogActivity == null || dialogActivity.get().isFinishing()) {
                        dialogActivity = Robolectric.buildActivity(SshUserInfoActivity.class, intent).setup();
                    } else {
                        dialogActivity.newIntent(intent);
                    }
                } else if (name.equals(TerminalActivity.class.getName())) {
                    if (terminalActivity == null) {
                        terminalActivity = Robolectric.buildActivity(TerminalActivity.class, intent).setup();
                    } else {
                        terminalActivity.newIntent(intent);
                    }
                }
            }
            // The condition is checked after each round of work, so a condition already true
            // returns after a single round.
            if (done.getAsBoolean()) {
                return true;
            }
            // The sleep gives the session's own threads time to read from and write to the server
            // between rounds.
            Thread.sleep(20);
        }
        return false;
    }
}

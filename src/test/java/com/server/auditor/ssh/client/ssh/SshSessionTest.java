/*
 * Drives the app end to end against an in-process SSH server, playing the system's part from the
 * test thread. startApp builds the server, binds the session service and launches the app. A test
 * then saves a host with saveHost and opens it with tapHost. pumpUntil runs the main looper and
 * starts each activity the app asks for, keeping the connection dialog and the terminal screen in
 * the dialogActivity and terminalActivity fields. acceptHostKey confirms the dialog, and the
 * session is looked up through SessionManager by the id in the terminal intent. Settings are
 * changed through openSettings before the terminal opens, so the session starts with them.
 */
package com.server.auditor.ssh.client.ssh;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceFragment;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.server.auditor.ssh.client.AppStartTest;
import com.server.auditor.ssh.client.LocalSshServer;
import com.server.auditor.ssh.client.R;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.keymanager.SshKeyManagerChangeActivity;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.session.SshUserInfoActivity;
import com.server.auditor.ssh.client.session.service.SessionStorageService;
import com.server.auditor.ssh.client.ssh.terminal.TerminalActivity;
import com.valmenex.terminal.session.TerminalSession;
import com.valmenex.terminal.view.TerminalView;

import org.apache.sshd.common.config.keys.AuthorizedKeyEntry;
import org.apache.sshd.common.config.keys.PublicKeyEntryResolver;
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
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static com.server.auditor.ssh.client.TestSupport.choose;
import static com.server.auditor.ssh.client.TestSupport.clearSingleton;
import static com.server.auditor.ssh.client.TestSupport.click;
import static com.server.auditor.ssh.client.TestSupport.find;
import static com.server.auditor.ssh.client.TestSupport.openSettings;
import static com.server.auditor.ssh.client.TestSupport.screenText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The SSH terminal session from the app's start: a saved host is tapped, its host key is accepted in the
 * connection dialog, the terminal screen shows the session and runs what is typed; a wrong password is
 * asked again and ends with the app's failure message. The terminal's settings (keys, shake, gestures, bell,
 * keeping sessions in background) take effect. The server is an in-process SSH server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SshSessionTest {

    /**
     * Credentials the loopback server is built with in startApp; saveHost stores them in every
     * host, and the ssh link test puts them in the URI and its password extra.
     */
    private static final String USER = "tester";
    private static final String PASSWORD = "right-pass";

    /**
     * Replaced by a key-only server in the passphrase test; stop closes whichever instance is held
     * last.
     */
    private LocalSshServer server;
    private Application app;
    /**
     * The first screen from AppStartTest.launch, used as the context for openSettings and
     * ConnectionLauncher.reopenOrConnect.
     */
    private Activity launcher;
    /**
     * Tests read the foreground notification and the list of terminal ids from this instance, and
     * call onStartCommand on it directly.
     */
    private ServiceController<SessionStorageService> service;
    /**
     * Set by startRequestedActivities when the app asks for SshUserInfoActivity; it is rebuilt
     * only when the previous one is finishing.
     */
    private ActivityController<SshUserInfoActivity> dialogActivity;
    /**
     * Stays null until the app starts TerminalActivity, so tests wait for it to become non-null;
     * the wrong-password test asserts it is still null.
     */
    private ActivityController<TerminalActivity> terminalActivity;
    /**
     * Every activity controller built so far, in build order with the launcher first; leaveApp
     * walks it to stop them all.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void startApp() throws Exception {
        // Created first because saveHost and the known-hosts checks read server.getPort().
        server = new LocalSshServer(USER, PASSWORD, null, null);
        // Each test is a new process with a new application: forget the singletons of the last one
        clearSingleton(AdapterRegistry.class);
        // Reads the application only after AdapterRegistry is cleared, so later getInstance calls
        // build a registry for this application.
        app = RuntimeEnvironment.getApplication();
        // As the system does when the app binds the session service: create it and hand its binder over
        service = Robolectric.buildService(SessionStorageService.class).create();
        // Any bindService to that component now receives this instance's binder, so the app and
        // the test share one service object.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SessionStorageService.class),
                service.get().onBind(new Intent(app, SessionStorageService.class)));
        // (after the binding is in place: a session closing in the last test may ask the old instance to bind)
        clearSingleton(SessionManager.class);
        // The launcher controller is screens' first entry, so leaveApp pauses and stops it along
        // with the others.
        screens.add(AppStartTest.launch());
        launcher = screens.get(0).get();
    }

    @After
    public void stop() throws Exception {
        // Destroys the service built in startApp, then closes the server held in the field, which
        // in the passphrase test is the replacement.
        service.destroy();
        server.close();
    }

    /**
     * The full happy path: the key is accepted and written to known hosts, the view shows the
     * managed session, a typed command runs, and the service posts its notification.
     */
    @Test
    public void savedHostConnectsAfterHostKeyIsAcceptedAndTerminalRunsTypedCommand() throws Exception {
        // saveHost returns the new host's database id, which tapHost loads back as a Host.
        tapHost(saveHost("Loopback", PASSWORD));

        // acceptHostKey does its own waiting for the fingerprint state, so no pumping is needed
        // between the tap and this call.
        acceptHostKey();
        // The dialog's state line goes into the failure message when the terminal never opens.
        assertTrue("the terminal screen opens; dialog: " + stateText(), pumpUntil(() -> terminalActivity != null, 20000));
        // The check looks for the bracketed host-and-port form that known-hosts lines use to name
        // a host on a given port.
        File knownHosts = AdapterRegistry.getInstance().getKnownHostsFile();
        assertTrue("the accepted host key is stored", new String(Files.readAllBytes(knownHosts.toPath()),
                StandardCharsets.UTF_8).contains("[127.0.0.1]:" + server.getPort()));

        // The session id comes from the extra the app put in the terminal intent; -1 is read only
        // when that extra is absent.
        int sessionId = terminalActivity.getIntent().getIntExtra(TerminalActivity.EXTRA_SESSION_ID, -1);
        TerminalSession session = SessionManager.getInstance().getTerminalSession(sessionId);
        // findView returns the first TerminalView in breadth-first order, and assertSame proves it
        // renders this very session object.
        TerminalView view = findView(terminalActivity.get().getWindow().getDecorView(), TerminalView.class);
        assertSame(session, view.getTerminalSession());

        // getEvents turns each character into down and up key events for the virtual keyboard; the
        // string has no newline, so Enter is sent as the two events below.
        for (KeyEvent event : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents("echo hello".toCharArray())) {
            terminalActivity.get().dispatchKeyEvent(event);
        }
        terminalActivity.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        terminalActivity.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));

        // Requiring "\nhello\n" means the output must stand on a line of its own, so the echoed
        // command line "echo hello" alone never satisfies the wait.
        assertTrue("the output shows on the emulator's screen: " + screenText(session),
                pumpUntil(() -> screenText(session).contains("\nhello\n"), 20000));
        // Both the notification's presence and its ongoing flag bit are checked in one condition,
        // so the wait ends only once the ongoing foreground notification is posted.
        assertTrue("the ongoing-session notification", pumpUntil(() -> shadowOf(service.get()).getLastForegroundNotification() != null
                && (shadowOf(service.get()).getLastForegroundNotification().flags & Notification.FLAG_ONGOING_EVENT) != 0, 5000));
        assertNotNull("with the app's icon", shadowOf(service.get()).getLastForegroundNotification().getLargeIcon());
    }

    @Test
    public void longPressedTextIsCopiedToTheClipboardAndPasteSendsIt() throws Exception {
        // Other tests start the terminal the same way; only this one and the gesture test ask the
        // server to echo input.
        server.showEchoOnOutput(); // the pasted text shows as it is typed
        tapHost(saveHost("Clipboard", PASSWORD));
        acceptHostKey();
        assertTrue("the terminal screen opens; dialog: " + stateText(), pumpUntil(() -> terminalActivity != null, 20000));
        TerminalView view = findView(terminalActivity.get().getWindow().getDecorView(), TerminalView.class);
        TerminalSession session = view.getTerminalSession();
        // The trailing newline makes the character map send Enter itself.
        for (KeyEvent event : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents("echo hello\n".toCharArray())) {
            terminalActivity.get().dispatchKeyEvent(event);
        }
        assertTrue(screenText(session), pumpUntil(() -> screenText(session).contains("\nhello\n"), 20000));

        // a long press on the output line's "l" selects the text around it; Copy puts it on the clipboard
        int helloRow = Arrays.asList(screenText(session).split("\n", -1)).indexOf("hello") - 1;
        // The line that is exactly "hello" in screenText, at its list index less one, is taken as
        // its buffer row; column 2 is the first "l" (h is 0, e is 1).
        longPress(view, 2, helloRow);
        clickPopupItem("Copy");
        // The clipboard is read back through the system service, first item of the primary clip.
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertEquals("hello", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // a long press on blank space offers Paste, which types the clipboard's text into the session
        int shown = screenText(session).split("hello", -1).length;
        // shown is the number of pieces screenText splits into around "hello", one more than its
        // occurrences; for example three occurrences give four pieces. The press lands on the
        // bottom row's first column, taken as blank space.
        longPress(view, 0, session.getBuffer().getRows() - 1);
        clickPopupItem("Paste");
        // The count grows only once the pasted text reaches the screen as a new occurrence.
        assertTrue(screenText(session), pumpUntil(() -> screenText(session).split("hello", -1).length > shown, 20000));
    }

    /**
     * Presses at the centre of a cell and holds it past the platform's long-press timeout before
     * lifting.
     */
    private void longPress(TerminalView view, int column, int row) {
        // x is the left padding plus column times character width, plus one pixel so the touch
        // falls inside the cell rather than on its left edge; with no padding and 10-pixel cells,
        // column 2 gives x = 21.
        float x = view.getPaddingLeft() + column * view.getTerminalSession().getBuffer().getRenderSettings().getCharWidth() + 1;
        // Adding 0.5 puts y halfway down the row; row 3 with 20-pixel lines and no padding gives y
        // = 70.
        float y = view.getPaddingTop() + (row + 0.5f) * view.getTerminalSession().getBuffer().getLineHeight();
        long downTime = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0));
        // 1500 ms of looper time runs any delayed long-press callback while the finger is still
        // down.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // Runs whatever the up event posted, such as showing the selection popup.
        ShadowLooper.idleMainLooper();
    }

    private void clickPopupItem(String title) {
        // Takes the newest popup window the shadow application recorded; its content view is
        // assumed to be a ViewGroup of Buttons, and any other child type fails the cast.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue("the selection popup shows", popup != null && popup.isShowing());
        ViewGroup items = (ViewGroup) popup.getContentView();
        for (int i = 0; i < items.getChildCount(); i++) {
            // The first button whose text equals the title is clicked; without a match the loop
            // ends in the AssertionError below.
            if (title.equals(((Button) items.getChildAt(i)).getText().toString())) {
                items.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no " + title + " in the selection popup");
    }

    /**
     * Opening a second saved host while the terminal is up adds a tab rather than a new screen,
     * and Ctrl+Shift+Left moves back to the first tab.
     */
    @Test
    public void secondSessionOpensInASecondTabAndTheHotkeySwitchesTabs() throws Exception {
        tapHost(saveHost("First", PASSWORD));
        acceptHostKey();
        assertTrue("the terminal screen opens; dialog: " + stateText(), pumpUntil(() -> terminalActivity != null, 20000));

        // No acceptHostKey here: the first connection stored the key, so no fingerprint prompt is
        // expected.
        tapHost(saveHost("Second", PASSWORD)); // the same server: its key is known now
        TabLayout tabs = terminalActivity.get().findViewById(R.id.terminal_tab_layout);
        // The wait polls the tab count while pumpUntil forwards the second terminal intent through
        // newIntent.
        assertTrue("a tab a session", pumpUntil(() -> tabs.getTabCount() == 2, 20000));

        // the hotkey of Settings (Ctrl + Shift unless changed) with the left arrow: the first tab
        ViewPager pages = terminalActivity.get().findViewById(R.id.view_pager);
        // The newest session's page is current before the hotkey.
        assertEquals(1, pages.getCurrentItem());
        // Event and down times are 0 and repeat is 0; the meta state carries both Ctrl and Shift.
        // The page change is checked with no pumping, so it must happen during dispatch.
        terminalActivity.get().dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, 0,
                KeyEvent.META_CTRL_ON | KeyEvent.META_SHIFT_ON));
        assertEquals(0, pages.getCurrentItem());
    }

    /**
     * Volume-up and the shake are both set to send Return, the screen is kept awake, and the bell
     * is set to vibrate only; each setting is then triggered in one session.
     */
    @Test
    public void volumeKeyShakeKeepScreenOnAndBellFollowTheirSettings() throws Exception {
        // All settings are changed before openTerminal, so the session starts with them.
        PreferenceFragment settings = openSettings(launcher);
        // With both actions set to Key_Return, each trigger below ends a typed echo command as
        // Enter would.
        choose(settings, R.string.settings_key_volume_up, "Key_Return");
        choose(settings, R.string.settings_key_shake_action, "Key_Return");
        // The keep-awake setting is checked later through the window's FLAG_KEEP_SCREEN_ON bit.
        click(settings, find(settings, R.string.settings_key_prevent_sleep));
        click(settings, find(settings, R.string.settings_key_bell_settings));
        // Opening the bell setting shows a dialog, which is the latest one ShadowDialog recorded.
        android.app.AlertDialog bell = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        bell.findViewById(R.id.checkBoxForSound).performClick(); // the bell vibrates, with no sound
        // The positive button stores the dialog's choices.
        bell.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The shadow sensor manager has no accelerometer until one is added; it is added before
        // openTerminal, an order this test keeps.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER); // the device's
        shadowOf(sensors).addSensor(accelerometer);
        TerminalSession session = openTerminal("Keys");

        assertTrue("the screen is kept on", (terminalActivity.get().getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        type("echo volume");
        // Only a key-down is sent for volume-up, and the wait below proves that alone runs the
        // command.
        terminalActivity.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertTrue(screenText(session), pumpUntil(() -> screenText(session).contains("\nvolume\n"), 20000));
        type("echo shake");
        // A single reading of six times Earth's gravity on the z axis stands for the shake.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[]{0, 0, 6 * SensorManager.GRAVITY_EARTH}).build());
        assertTrue(screenText(session), pumpUntil(() -> screenText(session).contains("\nshake\n"), 20000));
        // In Java "\\a" is the two characters backslash and a, so the shell's printf prints the
        // bell character and the newline runs it.
        type("printf '\\a'\n");
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // The shadow vibrator's recorded duration becomes positive once vibrate is called.
        assertTrue("the bell vibrates", pumpUntil(() -> shadowOf(vibrator).getMilliseconds() > 0, 20000));
        // The tone generator's played tones stay empty because the sound box was unchecked.
        assertTrue("and sounds no tone", ShadowToneGenerator.getPlayedTones().isEmpty());
    }

    /**
     * Pinch-to-zoom is toggled and the cursor speed set to its fastest; a spreading two-finger
     * gesture must enlarge the font, and a held swipe must repeat the right arrow.
     */
    @Test
    public void pinchZoomsAndASwipeRepeatsItsArrowAtTheCursorSpeedSet() throws Exception {
        server.showEchoOnOutput(); // the arrow keys the shell gets show as ^[[C
        PreferenceFragment settings = openSettings(launcher);
        click(settings, find(settings, R.string.settings_key_pinch_to_zoom));
        // The cursor-speed row is found by comparing each adapter item with the preference by
        // identity, and its row view is built to reach the SeekBar inside it.
        ListView list = settings.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == find(settings, R.string.settings_key_cursor_speed)) {
                SeekBar speed = findView(list.getAdapter().getView(i, null, list), SeekBar.class);
                for (int step = 0; step < 4; step++) { // to the fastest end (4)
                    // Each DPAD_RIGHT key-down is handled by the SeekBar itself, as a hardware
                    // arrow key on a focused seek bar would be.
                    speed.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
                }
            }
        }
        TerminalSession session = openTerminal("Gestures");
        TerminalView view = findView(terminalActivity.get().getWindow().getDecorView(), TerminalView.class);

        // The font size before the pinch, for comparing with the size afterwards.
        int fontSize = session.getBuffer().getRenderSettings().getFontSize();
        long downTime = SystemClock.uptimeMillis();
        // fingers puts every pointer at y = 100, so only x changes: the fingers start at 100 and
        // 200, 100 pixels apart.
        view.dispatchTouchEvent(fingers(downTime, MotionEvent.ACTION_DOWN, 100, 200));
        // Shifting 1 by ACTION_POINTER_INDEX_SHIFT encodes pointer index 1, so this event is the
        // second finger landing.
        view.dispatchTouchEvent(fingers(downTime, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200));
        // The fingers move to 50 and 250, now 200 pixels apart; a spreading gesture like this is
        // what should zoom in.
        view.dispatchTouchEvent(fingers(downTime, MotionEvent.ACTION_MOVE, 50, 250));
        view.dispatchTouchEvent(fingers(downTime, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50, 250));
        view.dispatchTouchEvent(fingers(downTime, MotionEvent.ACTION_UP, 50, 250));
        // Read straight after dispatch, with no looper run, so the zoom must be applied while the
        // events are handled.
        assertTrue("the pinch made the font larger", session.getBuffer().getRenderSettings().getFontSize() > fontSize);

        // a swipe to the right held for a second: the right arrow, again each 65 ms at the fastest speed
        downTime = SystemClock.uptimeMillis();
        // One finger goes down at (100, 100) and moves 100 pixels right with no time passing,
        // which starts the swipe before the hold.
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_MOVE, 200, 100, 0));
        // One second of looper time lets the repeating arrow run; at 65 ms per repeat that gives
        // at most about 15 arrows.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 200, 100, 0));
        // Line breaks are removed so a wrapped sequence still counts, then splitting on the
        // literal ^[[C gives one piece more than the number of arrows; more than 10 pieces leaves
        // room for a late first repeat.
        assertTrue(screenText(session), pumpUntil(() -> screenText(session).replace("\n", "").split("\\^\\[\\[C", -1).length > 10, 20000));
    }

    /** A touch event of one finger at x = {@code first}, or of two with the second at x = {@code second}. */
    private static MotionEvent fingers(long downTime, int action, float first, float second) {
        // A plain down or up carries one pointer; every other action passed here, including the
        // index-shifted pointer actions, carries two.
        int count = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP ? 1 : 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Each pointer id equals its index, matching the index encoded in the pointer actions.
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? first : second;
            coords[i].y = 100;
        }
        // The event time is now; meta and button states are 0, x and y precision are 1, and
        // device, edge flags, source and flags are 0.
        return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * A single tap on blank space raises the soft keyboard, and a tap on a URL the shell printed
     * sends a VIEW intent for it.
     */
    @Test
    public void tapShowsTheKeyboardAndATappedLinkOpens() throws Exception {
        TerminalSession session = openTerminal("Taps");
        TerminalView view = findView(terminalActivity.get().getWindow().getDecorView(), TerminalView.class);
        // The URL is printed on a line of its own, so the wait and the row lookup can both match
        // it exactly.
        type("echo http://example.com/docs\n");
        assertTrue(screenText(session), pumpUntil(() -> screenText(session).contains("\nhttp://example.com/docs\n"), 20000));

        InputMethodManager keyboard = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Checked first so the later assertion shows the tap is what raised the keyboard.
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        tap(view, 0, session.getBuffer().getRows() - 1);
        assertTrue("a tap on blank space shows the keyboard", shadowOf(keyboard).isSoftInputVisible());
        // Column 3 falls inside "http"; the row uses the same lookup of the line in screenText,
        // less one, as the copy test.
        tap(view, 3, Arrays.asList(screenText(session).split("\n", -1)).indexOf("http://example.com/docs") - 1);
        // tap only idles the looper and never calls startRequestedActivities, so the VIEW intent
        // is still waiting in the started-activity queue here.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://example.com/docs", opened.getDataString());
    }

    /**
     * The finger lifts 50 ms after it lands, well short of a long press.
     */
    private void tap(TerminalView view, int column, int row) {
        float x = view.getPaddingLeft() + column * view.getTerminalSession().getBuffer().getRenderSettings().getCharWidth() + 1;
        float y = view.getPaddingTop() + (row + 0.5f) * view.getTerminalSession().getBuffer().getLineHeight();
        long downTime = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS); // no second tap: a single one
    }

    @Test
    public void sessionsCloseAfterTheBackgroundTimeSetUnlessTheAppIsBackBefore() throws Exception {
        // 300 is the background timeout value chosen, taken here as seconds, matching the five
        // minutes in the assertion below.
        choose(openSettings(launcher), R.string.settings_key_background_timeout, "300");
        TerminalSession session = openTerminal("Background");

        leaveApp();
        // 200 seconds is below the 300 set, so the session must still be open when the app
        // returns.
        ShadowLooper.idleMainLooper(200, TimeUnit.SECONDS);
        terminalActivity.restart(); // back: the timer stops
        // Another 200 seconds makes 400 since the app was first left, past 300, so the session
        // survives only if returning stopped the timer.
        ShadowLooper.idleMainLooper(200, TimeUnit.SECONDS);
        assertTrue(session.isConnected());

        leaveApp();
        // 301 seconds is one past the timeout.
        ShadowLooper.idleMainLooper(301, TimeUnit.SECONDS);
        // The disconnect is waited for with pumpUntil rather than checked at once.
        assertTrue("closed after 5 minutes in background", pumpUntil(() -> !session.isConnected(), 20000));
    }

    /**
     * Sessions are closed through the service's notification action while the terminal is stopped;
     * on restart each closed session's tab is gone, and with none left the screen finishes.
     */
    @Test
    public void sessionsClosedWhileTheTerminalIsAwayLoseTheirTabsOnItsReturn() throws Exception {
        openTerminal("First");
        tapHost(saveHost("Second", PASSWORD));
        TabLayout tabs = terminalActivity.get().findViewById(R.id.terminal_tab_layout);
        assertTrue("a tab a session", pumpUntil(() -> tabs.getTabCount() == 2, 20000));
        // The ids are taken in the service's order, the first taken as the first session opened.
        List<Integer> sessionIds = service.get().getTerminalIds();

        // The terminal is taken off screen before each close, so the tab update must come from its
        // return.
        terminalActivity.pause().stop();
        closeFromNotification(sessionIds.get(0));
        terminalActivity.restart();
        // Runs whatever the restart posted before the tabs are counted.
        ShadowLooper.idleMainLooper();
        assertEquals(1, tabs.getTabCount());

        terminalActivity.stop();
        closeFromNotification(sessionIds.get(1));
        terminalActivity.restart();
        // isFinishing is read without pumping, so the terminal must finish during restart.
        assertTrue("no session left: the terminal screen closes", terminalActivity.get().isFinishing());
    }

    /** What the close action of a session's notification does. */
    private void closeFromNotification(int sessionId) {
        // Flags are 0 and the start id is 1; the session id is widened to long because the extra
        // is read as a long.
        service.get().onStartCommand(new Intent(app, SessionStorageService.class)
                .setAction(SessionStorageService.ACTION_CLOSE_CHOSEN_CONNECTION)
                .putExtra(SessionStorageService.CONNECTION_CLOSE_ITEM_EXTRA, (long) sessionId), 0, 1);
    }

    /**
     * With a wrong saved password the dialog keeps asking; the test answers each prompt with
     * another wrong one until the dialog shows the failure text and no terminal opens.
     */
    @Test
    public void wrongPasswordIsAskedAgainThenFailsWithTheAppsMessage() throws Exception {
        tapHost(saveHost("Wrong password", "wrong-pass"));

        acceptHostKey();
        // Counts the prompts answered; a password prompt and a keyboard-interactive prompt both
        // count.
        int prompts = 0;
        // Waits for a password prompt, a keyboard-interactive prompt or the failure state, and
        // loops only on a prompt; if nothing comes in 20 seconds the loop ends and the state check
        // below fails.
        while (pumpUntil(() -> isState(R.string.requesting_password) || isState(R.string.keyboard_interactive_request)
                || isState(R.string.connection_failed), 20000) && !isState(R.string.connection_failed)) {
            prompts++;
            // Both prompt kinds are answered through the field inside password_layout.
            View page = dialog().findViewById(R.id.password_layout);
            ((EditText) page.findViewById(R.id.authPromptEditText)).setText("still-wrong");
            // The positive button is found by an id the test derives from the hash code of its
            // name.
            dialog().findViewById("custom_positive_button".hashCode()).performClick();
            // Caps the loop at ten prompts, so a client that never gives up fails the test instead
            // of hanging it.
            assertTrue("asked at most as often as the client tries", prompts < 10);
        }

        // At least one prompt proves the rejected saved password led to a request rather than
        // straight to failure.
        assertTrue("the wrong saved password is asked again", prompts >= 1);
        assertEquals(app.getString(R.string.connection_failed), stateText());
        assertTrue(dialog().isShowing());
        assertNull("no terminal screen", terminalActivity);
    }

    @Test
    public void sshLinkOpensATerminalSessionToTheServer() throws Exception {
        // The URI carries user, loopback address and port, and the password travels in an extra.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("ssh://" + USER + "@127.0.0.1:" + server.getPort()))
                .putExtra("com.serverauditor.password", PASSWORD);
        // Resolution uses the manifest's intent filters, proving the ssh scheme routes to
        // SshKeyManagerChangeActivity.
        ResolveInfo handler = app.getPackageManager().resolveActivity(link, 0);
        assertEquals(SshKeyManagerChangeActivity.class.getName(), handler.activityInfo.name);
        // setup runs the activity through create, start and resume; it is not added to screens.
        Robolectric.buildActivity(SshKeyManagerChangeActivity.class, link).setup();

        acceptHostKey();
        assertTrue("the terminal screen opens; dialog: " + stateText(), pumpUntil(() -> terminalActivity != null, 20000));
        TerminalSession session = SessionManager.getInstance().getTerminalSession(
                terminalActivity.getIntent().getIntExtra(TerminalActivity.EXTRA_SESSION_ID, -1));
        assertTrue(pumpUntil(session::isConnected, 20000));
    }

    @Test
    public void changedHostKeyIsWarnedAbout() throws Exception {
        // A second server is started only for its host key line and is closed when the try block
        // ends.
        try (LocalSshServer other = new LocalSshServer(USER, PASSWORD, null, null)) {
            // the key known for this address is another server's
            Files.write(AdapterRegistry.getInstance().getKnownHostsFile().toPath(), other.knownHostsLine()
                    .replace(":" + other.getPort() + " ", ":" + server.getPort() + " ").getBytes(StandardCharsets.UTF_8));
        }
        // Before this tap the known-hosts file was overwritten whole with the other server's line,
        // its port swapped for this server's; the ":port " pattern with its trailing space changes
        // only the port field, so the stored key no longer matches.
        tapHost(saveHost("Changed key", PASSWORD));

        // No acceptHostKey: the fingerprint state must appear with the changed-key warning in its
        // message.
        assertTrue("the changed key is shown with a warning", pumpUntil(() -> isState(R.string.requesting_fingerprint)
                && ((TextView) dialog().findViewById(R.id.messageLayout).findViewById(R.id.message)).getText()
                .toString().contains("REMOTE HOST IDENTIFICATION HAS CHANGED"), 20000));
    }

    @Test
    public void keyWithPassphraseIsAskedForItsPassphraseAndLogsIn() throws Exception {
        // A fresh 2048-bit RSA pair made with JSch.
        KeyPair pair = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
        ByteArrayOutputStream privateKey = new ByteArrayOutputStream();
        ByteArrayOutputStream publicKey = new ByteArrayOutputStream();
        // The private key is written encrypted under "key-pass", the passphrase later typed into
        // the dialog.
        pair.writePrivateKey(privateKey, "key-pass".getBytes(StandardCharsets.UTF_8));
        pair.writePublicKey(publicKey, "");
        // The password server is closed and replaced by one that accepts only this public key,
        // with no password set.
        server.close();
        // The public key text is parsed as an authorized-keys line and resolved with the FAILING
        // resolver.
        server = new LocalSshServer(USER, null, AuthorizedKeyEntry.parseAuthorizedKeyEntry(publicKey.toString().trim())
                .resolvePublicKey(null, PublicKeyEntryResolver.FAILING), null);
        // the host's identity holds the key, but not its passphrase
        SshKeyDBModel key = new SshKeyDBModel("protected", null, privateKey.toString(), publicKey.toString());
        // The key's database id is stored on the model after it is added.
        key.setIdInDatabase(AdapterRegistry.getInstance().getSshKeyDbAdapter().add(key));
        AdapterRegistry registry = AdapterRegistry.getInstance();
        // The host is saved through the same sync helper as saveHost, with an identity holding the
        // key and no password.
        long hostId = registry.getSyncHelper(registry.getSyncServiceHelper()).addHost(new Host("127.0.0.1", "Key", new SshProperties(
                server.getPort(), null, null, null, new Identity(USER, null, key, false), false, null), null, null, null, null));
        tapHost(hostId);

        acceptHostKey();
        // The dialog must ask for the key's passphrase before any terminal opens.
        assertTrue("the passphrase is asked for", pumpUntil(() -> isState(R.string.requesting_passphrase), 20000));
        ((EditText) dialog().findViewById(R.id.passphrase_layout).findViewById(R.id.authPromptEditText)).setText("key-pass");
        // Same derived button id as for the password and host-key prompts.
        dialog().findViewById("custom_positive_button".hashCode()).performClick();
        assertTrue("the terminal screen opens; dialog: " + stateText(), pumpUntil(() -> terminalActivity != null, 20000));
    }

    // The app's own steps

    /** Saves a host, taps it and accepts its key: the terminal screen shows the connected session. */
    private TerminalSession openTerminal(String alias) throws Exception {
        // Every call saves a new host with the right password, then waits for the screen and the
        // connection; the returned session is already connected.
        tapHost(saveHost(alias, PASSWORD));
        acceptHostKey();
        assertTrue("the terminal screen opens; dialog: " + stateText(), pumpUntil(() -> terminalActivity != null, 20000));
        TerminalSession session = SessionManager.getInstance().getTerminalSession(
                terminalActivity.getIntent().getIntExtra(TerminalActivity.EXTRA_SESSION_ID, -1));
        assertTrue(pumpUntil(session::isConnected, 20000));
        return session;
    }

    /**
     * No Enter is added: the text's own newline, or a key set to Return, ends the line.
     */
    private void type(String text) {
        for (KeyEvent event : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray())) {
            terminalActivity.get().dispatchKeyEvent(event);
        }
    }

    /** The user leaves the app: each screen it shows stops. */
    private void leaveApp() {
        // Each screen's state is read once before acting; a resumed screen is paused and then also
        // stopped, since RESUMED is at least STARTED, while screens already stopped or only
        // created are left alone.
        for (ActivityController<?> screen : screens) {
            Lifecycle.State state = ((LifecycleOwner) screen.get()).getLifecycle().getCurrentState();
            if (state == Lifecycle.State.RESUMED) {
                screen.pause();
            }
            if (state.isAtLeast(Lifecycle.State.STARTED)) {
                screen.stop();
            }
        }
    }

    private long saveHost(String alias, String password) {
        AdapterRegistry registry = AdapterRegistry.getInstance();
        SshProperties ssh = new SshProperties(server.getPort(), null, null, null,
                new Identity(USER, password, null, false), false, null);
        return registry.getSyncHelper(registry.getSyncServiceHelper())
                .addHost(new Host("127.0.0.1", alias, ssh, null, null, null, null));
    }

    /** What tapping the host in the hosts list does. */
    private void tapHost(long hostId) {
        // The model is reloaded from the hosts adapter by id and handed to ConnectionLauncher with
        // the launcher as its activity.
        Host host = AdapterRegistry.getInstance().getHostsDbAdapter().getApplicationModel(hostId);
        ConnectionLauncher.reopenOrConnect(launcher, host);
    }

    private void acceptHostKey() throws Exception {
        // The wait covers the connection and key exchange; the message must name the address
        // before the key is accepted.
        assertTrue("the unknown host key is shown", pumpUntil(() -> isState(R.string.requesting_fingerprint), 20000));
        TextView message = dialog().findViewById(R.id.messageLayout).findViewById(R.id.message);
        assertTrue(message.getText().toString(), message.getText().toString().contains("127.0.0.1"));
        // Accepting closes the prompt; the next state is seen by the caller's own wait.
        dialog().findViewById("custom_positive_button".hashCode()).performClick();
    }

    // The system's part: run the main looper, start the activities the app asks for

    private boolean pumpUntil(BooleanSupplier done, long timeoutMillis) throws InterruptedException {
        // The deadline is wall-clock time; the condition is checked only after at least one round,
        // and a timeout returns false rather than failing.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            // Each round gives the main looper 20 ms of looper time, forwards any activity starts,
            // then tests the condition.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            startRequestedActivities();
            if (done.getAsBoolean()) {
                return true;
            }
            // The real sleep gives threads off the main looper, such as the SSH connection, time
            // to move on.
            Thread.sleep(20);
        }
        return false;
    }

    private void startRequestedActivities() {
        Intent intent;
        // Drains the started-activity queue; intents for other activities or with no component are
        // taken off it and not started.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            String name = intent.getComponent() != null ? intent.getComponent().getClassName() : "";
            if (name.equals(SshUserInfoActivity.class.getName())) {
                // A new dialog controller is built when none exists or the last one is finishing;
                // otherwise the live one receives the intent through newIntent.
                if (dialogActivity == null || dialogActivity.get().isFinishing()) {
                    dialogActivity = Robolectric.buildActivity(SshUserInfoActivity.class, intent).setup();
                    screens.add(dialogActivity);
                } else {
                    dialogActivity.newIntent(intent);
                }
            } else if (name.equals(TerminalActivity.class.getName())) {
                // The terminal is built once; later sessions arrive at it through newIntent, which
                // is how the second-tab tests get their tabs.
                if (terminalActivity == null) {
                    terminalActivity = Robolectric.buildActivity(TerminalActivity.class, intent).setup();
                    screens.add(terminalActivity);
                } else {
                    terminalActivity.newIntent(intent);
                }
            }
        }
    }

    // Reading the screens

    private AlertDialog dialog() {
        // The latest dialog recorded, cast to AlertDialog; it is null before any dialog has shown.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String stateText() {
        AlertDialog dialog = dialog();
        // Returns "" when no dialog is showing, so isState is then false for any resource.
        return dialog != null && dialog.isShowing()
                ? ((TextView) dialog.findViewById(R.id.state)).getText().toString() : "";
    }

    private boolean isState(int text) {
        // Compares the resource's text with the dialog's state line as it is shown.
        return app.getString(text).equals(stateText());
    }

    /**
     * Searches the view tree breadth first, returning the first view of the type in level order,
     * and throws an AssertionError when none is found.
     */
    private static <T extends View> T findView(View root, Class<T> type) {
        List<View> queue = new ArrayList<>();
        queue.add(root);
        while (!queue.isEmpty()) {
            View view = queue.remove(0);
            if (type.isInstance(view)) {
                return type.cast(view);
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    queue.add(((ViewGroup) view).getChildAt(i));
                }
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " on the screen");
    }
}

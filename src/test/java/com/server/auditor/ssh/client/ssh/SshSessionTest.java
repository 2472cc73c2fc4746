package com.server.auditor.ssh.client.ssh;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static com.server.auditor.ssh.client.TestSupport.clearSingleton;
import static com.server.auditor.ssh.client.TestSupport.screenText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The SSH terminal session from the app's start: a saved host is tapped, its host key is accepted in the
 * connection dialog, the terminal screen shows the session and runs what is typed; a wrong password is
 * asked again and ends with the app's failure message. The server is an in-process SSH server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SshSessionTest {

    private static final String USER = "tester";
    private static final String PASSWORD = "right-pass";

    private LocalSshServer server;
    private Application app;
    private Activity launcher;
    private ServiceController<SessionStorageService> service;
    private ActivityController<SshUserInfoActivity> dialogActivity;
    private ActivityController<TerminalActivity> terminalActivity;

    @Before
    public void startApp() throws Exception {
        server = new LocalSshServer(USER, PASSWORD, null, null);
        // Each test is a new process with a new application: forget the singletons of the last one
        clearSingleton(AdapterRegistry.class);
        app = RuntimeEnvironment.getApplication();
        // As the system does when the app binds the session service: create it and hand its binder over
        service = Robolectric.buildService(SessionStorageService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SessionStorageService.class),
                service.get().onBind(new Intent(app, SessionStorageService.class)));
        // (after the binding is in place: a session closing in the last test may ask the old instance to bind)
        clearSingleton(SessionManager.class);
        launcher = AppStartTest.launch().get();
    }

    @After
    public void stop() throws Exception {
        service.destroy();
        server.close();
    }

    @Test
    public void savedHostConnectsAfterHostKeyIsAcceptedAndTerminalRunsTypedCommand() throws Exception {
        tapHost(saveHost("Loopback", PASSWORD));

        acceptHostKey();
        assertTrue("the terminal screen opens; dialog: " + stateText(), pumpUntil(() -> terminalActivity != null, 20000));
        File knownHosts = AdapterRegistry.getInstance().getKnownHostsFile();
        assertTrue("the accepted host key is stored", new String(Files.readAllBytes(knownHosts.toPath()),
                StandardCharsets.UTF_8).contains("[127.0.0.1]:" + server.getPort()));

        int sessionId = terminalActivity.getIntent().getIntExtra(TerminalActivity.EXTRA_SESSION_ID, -1);
        TerminalSession session = SessionManager.getInstance().getTerminalSession(sessionId);
        TerminalView view = findView(terminalActivity.get().getWindow().getDecorView(), TerminalView.class);
        assertSame(session, view.getTerminalSession());

        for (KeyEvent event : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents("echo hello".toCharArray())) {
            terminalActivity.get().dispatchKeyEvent(event);
        }
        terminalActivity.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        terminalActivity.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));

        assertTrue("the output shows on the emulator's screen: " + screenText(session),
                pumpUntil(() -> screenText(session).contains("\nhello\n"), 20000));
        assertTrue("the ongoing-session notification", pumpUntil(() -> shadowOf(service.get()).getLastForegroundNotification() != null
                && (shadowOf(service.get()).getLastForegroundNotification().flags & Notification.FLAG_ONGOING_EVENT) != 0, 5000));
    }

    @Test
    public void longPressedTextIsCopiedToTheClipboardAndPasteSendsIt() throws Exception {
        server.showEchoOnOutput(); // the pasted text shows as it is typed
        tapHost(saveHost("Clipboard", PASSWORD));
        acceptHostKey();
        assertTrue("the terminal screen opens; dialog: " + stateText(), pumpUntil(() -> terminalActivity != null, 20000));
        TerminalView view = findView(terminalActivity.get().getWindow().getDecorView(), TerminalView.class);
        TerminalSession session = view.getTerminalSession();
        for (KeyEvent event : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents("echo hello\n".toCharArray())) {
            terminalActivity.get().dispatchKeyEvent(event);
        }
        assertTrue(screenText(session), pumpUntil(() -> screenText(session).contains("\nhello\n"), 20000));

        // a long press on the output line's "l" selects the text around it; Copy puts it on the clipboard
        int helloRow = Arrays.asList(screenText(session).split("\n", -1)).indexOf("hello") - 1;
        longPress(view, 2, helloRow);
        clickPopupItem("Copy");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertEquals("hello", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // a long press on blank space offers Paste, which types the clipboard's text into the session
        int shown = screenText(session).split("hello", -1).length;
        longPress(view, 0, session.getBuffer().getRows() - 1);
        clickPopupItem("Paste");
        assertTrue(screenText(session), pumpUntil(() -> screenText(session).split("hello", -1).length > shown, 20000));
    }

    private void longPress(TerminalView view, int column, int row) {
        float x = view.getPaddingLeft() + column * view.getTerminalSession().getBuffer().getRenderSettings().getCharWidth() + 1;
        float y = view.getPaddingTop() + (row + 0.5f) * view.getTerminalSession().getBuffer().getLineHeight();
        long downTime = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0));
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    private void clickPopupItem(String title) {
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue("the selection popup shows", popup != null && popup.isShowing());
        ViewGroup items = (ViewGroup) popup.getContentView();
        for (int i = 0; i < items.getChildCount(); i++) {
            if (title.equals(((Button) items.getChildAt(i)).getText().toString())) {
                items.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no " + title + " in the selection popup");
    }

    @Test
    public void secondSessionOpensInASecondTab() throws Exception {
        tapHost(saveHost("First", PASSWORD));
        acceptHostKey();
        assertTrue("the terminal screen opens; dialog: " + stateText(), pumpUntil(() -> terminalActivity != null, 20000));

        tapHost(saveHost("Second", PASSWORD)); // the same server: its key is known now
        TabLayout tabs = terminalActivity.get().findViewById(R.id.terminal_tab_layout);
        assertTrue("a tab a session", pumpUntil(() -> tabs.getTabCount() == 2, 20000));
    }

    @Test
    public void wrongPasswordIsAskedAgainThenFailsWithTheAppsMessage() throws Exception {
        tapHost(saveHost("Wrong password", "wrong-pass"));

        acceptHostKey();
        int prompts = 0;
        while (pumpUntil(() -> isState(R.string.requesting_password) || isState(R.string.keyboard_interactive_request)
                || isState(R.string.connection_failed), 20000) && !isState(R.string.connection_failed)) {
            prompts++;
            View page = dialog().findViewById(R.id.password_layout);
            ((EditText) page.findViewById(R.id.authPromptEditText)).setText("still-wrong");
            dialog().findViewById("custom_positive_button".hashCode()).performClick();
            assertTrue("asked at most as often as the client tries", prompts < 10);
        }

        assertTrue("the wrong saved password is asked again", prompts >= 1);
        assertEquals(app.getString(R.string.connection_failed), stateText());
        assertTrue(dialog().isShowing());
        assertNull("no terminal screen", terminalActivity);
    }

    @Test
    public void sshLinkOpensATerminalSessionToTheServer() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("ssh://" + USER + "@127.0.0.1:" + server.getPort()))
                .putExtra("com.serverauditor.password", PASSWORD);
        ResolveInfo handler = app.getPackageManager().resolveActivity(link, 0);
        assertEquals(SshKeyManagerChangeActivity.class.getName(), handler.activityInfo.name);
        Robolectric.buildActivity(SshKeyManagerChangeActivity.class, link).setup();

        acceptHostKey();
        assertTrue("the terminal screen opens; dialog: " + stateText(), pumpUntil(() -> terminalActivity != null, 20000));
        TerminalSession session = SessionManager.getInstance().getTerminalSession(
                terminalActivity.getIntent().getIntExtra(TerminalActivity.EXTRA_SESSION_ID, -1));
        assertTrue(pumpUntil(session::isConnected, 20000));
    }

    @Test
    public void changedHostKeyIsWarnedAbout() throws Exception {
        try (LocalSshServer other = new LocalSshServer(USER, PASSWORD, null, null)) {
            // the key known for this address is another server's
            Files.write(AdapterRegistry.getInstance().getKnownHostsFile().toPath(), other.knownHostsLine()
                    .replace(":" + other.getPort() + " ", ":" + server.getPort() + " ").getBytes(StandardCharsets.UTF_8));
        }
        tapHost(saveHost("Changed key", PASSWORD));

        assertTrue("the changed key is shown with a warning", pumpUntil(() -> isState(R.string.requesting_fingerprint)
                && ((TextView) dialog().findViewById(R.id.messageLayout).findViewById(R.id.message)).getText()
                .toString().contains("REMOTE HOST IDENTIFICATION HAS CHANGED"), 20000));
    }

    @Test
    public void keyWithPassphraseIsAskedForItsPassphraseAndLogsIn() throws Exception {
        KeyPair pair = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
        ByteArrayOutputStream privateKey = new ByteArrayOutputStream();
        ByteArrayOutputStream publicKey = new ByteArrayOutputStream();
        pair.writePrivateKey(privateKey, "key-pass".getBytes(StandardCharsets.UTF_8));
        pair.writePublicKey(publicKey, "");
        server.close();
        server = new LocalSshServer(USER, null, AuthorizedKeyEntry.parseAuthorizedKeyEntry(publicKey.toString().trim())
                .resolvePublicKey(null, PublicKeyEntryResolver.FAILING), null);
        // the host's identity holds the key, but not its passphrase
        SshKeyDBModel key = new SshKeyDBModel("protected", null, privateKey.toString(), publicKey.toString());
        key.setIdInDatabase(AdapterRegistry.getInstance().getSshKeyDbAdapter().add(key));
        AdapterRegistry registry = AdapterRegistry.getInstance();
        long hostId = registry.getSyncHelper(registry.getSyncServiceHelper()).addHost(new Host("127.0.0.1", "Key", new SshProperties(
                server.getPort(), null, null, null, new Identity(USER, null, key, false), false, null), null, null, null, null));
        tapHost(hostId);

        acceptHostKey();
        assertTrue("the passphrase is asked for", pumpUntil(() -> isState(R.string.requesting_passphrase), 20000));
        ((EditText) dialog().findViewById(R.id.passphrase_layout).findViewById(R.id.authPromptEditText)).setText("key-pass");
        dialog().findViewById("custom_positive_button".hashCode()).performClick();
        assertTrue("the terminal screen opens; dialog: " + stateText(), pumpUntil(() -> terminalActivity != null, 20000));
    }

    // The app's own steps

    private long saveHost(String alias, String password) {
        AdapterRegistry registry = AdapterRegistry.getInstance();
        SshProperties ssh = new SshProperties(server.getPort(), null, null, null,
                new Identity(USER, password, null, false), false, null);
        return registry.getSyncHelper(registry.getSyncServiceHelper())
                .addHost(new Host("127.0.0.1", alias, ssh, null, null, null, null));
    }

    /** What tapping the host in the hosts list does. */
    private void tapHost(long hostId) {
        Host host = AdapterRegistry.getInstance().getHostsDbAdapter().getApplicationModel(hostId);
        ConnectionLauncher.reopenOrConnect(launcher, host);
    }

    private void acceptHostKey() throws Exception {
        assertTrue("the unknown host key is shown", pumpUntil(() -> isState(R.string.requesting_fingerprint), 20000));
        TextView message = dialog().findViewById(R.id.messageLayout).findViewById(R.id.message);
        assertTrue(message.getText().toString(), message.getText().toString().contains("127.0.0.1"));
        dialog().findViewById("custom_positive_button".hashCode()).performClick();
    }

    // The system's part: run the main looper, start the activities the app asks for

    private boolean pumpUntil(BooleanSupplier done, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            startRequestedActivities();
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    private void startRequestedActivities() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            String name = intent.getComponent() != null ? intent.getComponent().getClassName() : "";
            if (name.equals(SshUserInfoActivity.class.getName())) {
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
    }

    // Reading the screens

    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String stateText() {
        AlertDialog dialog = dialog();
        return dialog != null && dialog.isShowing()
                ? ((TextView) dialog.findViewById(R.id.state)).getText().toString() : "";
    }

    private boolean isState(int text) {
        return app.getString(text).equals(stateText());
    }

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

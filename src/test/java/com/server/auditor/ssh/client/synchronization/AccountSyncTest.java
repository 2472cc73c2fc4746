/*
 * Exercises sign-up, sign-in, sign-out, profile changes, two-factor setup, password change and
 * host sync against an in-process AccountServer, starting from the app's launch and playing the
 * system's part by hand. Before each test, newProcess clears the AppSettings, AdapterRegistry and
 * SessionManager singletons, sets the device id and binds a fresh SessionStorageService, so every
 * test behaves like a new process of the app. register, signIn and submit fill in and tap the
 * login screen. settle then runs the main looper and each started service in turn until a
 * condition holds, failing after 30 seconds. The helpers are static so they can work without a
 * test instance; settle reaches the session service through a static field that newProcess
 * replaces.
 */
package com.server.auditor.ssh.client.synchronization;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.AppStartTest;
import com.server.auditor.ssh.client.AwsSdkTestRunner;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.app.changepassword.ChangePasswordActivity;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.fragments.loginregistration.LoginActivity;
import com.server.auditor.ssh.client.fragments.userprofile.UserProfileActivity;
import com.server.auditor.ssh.client.iaas.base.CloudServersActivity;
import com.server.auditor.ssh.client.keymanager.SshKeyManagerChangeActivity;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.session.service.SessionStorageService;
import com.server.auditor.ssh.client.TestSupport;
import com.server.auditor.ssh.client.stubs.AccountServer;
import com.server.auditor.ssh.client.stubs.Ec2Server;
import com.server.auditor.ssh.client.utils.connection.HostSaver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Account and sync against the in-process account server (stubs' AccountServer), from the app's start.
 * The sync test's first app instance (FirstAppInstance) runs in another graphics mode, so in an app of its own.
 * The runner lets the EC2 import reach its stand-in (see AwsSdkTestRunner).
 */
@RunWith(AwsSdkTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class AccountSyncTest {

    /**
     * Shared by the tests and visible to the rest of the package. The stub server accepts the pair
     * only once it has been registered.
     */
    static final String EMAIL = "ada@example.com";
    static final String PASSWORD = "correct horse battery staple";

    private AccountServer server;
    /**
     * Static so the static settle can hand start commands to the bound instance. Each newProcess
     * call replaces it.
     */
    private static SessionStorageService sessionService;

    @Before
    public void startServer() throws Exception {
        server = new AccountServer();
        // Set before newProcess, so the singletons rebuilt afterwards read the stub's URL.
        System.setProperty("sync.api.url", server.getUrl());
        // Every test starts as a new process on a device with this Android id.
        newProcess("device-b");
    }

    @After
    public void stopServer() {
        // The property is cleared before stopping the server, so nothing built later reaches a
        // closed port.
        System.clearProperty("sync.api.url");
        server.stop();
    }

    @Test
    public void registerSignOutAndSignInAgain() throws Exception {
        AppStartTest.launch();

        register(EMAIL, PASSWORD);
        assertTrue(AppSettings.getInstance().isLoggedIn());
        assertEquals(EMAIL, AppSettings.getInstance().getApiKey().getUsername());

        ActivityController<UserProfileActivity> profile = Robolectric.buildActivity(UserProfileActivity.class).setup();
        // An always-true condition makes settle run every queued service start and the looper,
        // then return once nothing is left to start.
        settle(() -> true);
        profile.get().findViewById(R.id.buttonLogout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(() -> !AppSettings.getInstance().isLoggedIn());
        assertNull(AppSettings.getInstance().getApiKey());
        // Taken down before the next screen is built, so only the login screen is left active.
        profile.pause().stop().destroy();

        ActivityController<LoginActivity> login = signIn(EMAIL, PASSWORD);
        settle(() -> login.get().isFinishing());
        assertTrue(AppSettings.getInstance().isLoggedIn());
        assertEquals(EMAIL, AppSettings.getInstance().getApiKey().getUsername());
    }

    @Test
    public void malformedEmailAndWrongPasswordShowTheirErrors() throws Exception {
        AppStartTest.launch();
        register(EMAIL, PASSWORD);
        // Signs out without going through the UI, which is enough to reach the login screen again.
        AdapterRegistry.getInstance().getSyncServiceHelper().startExperimentalLogout();
        settle(() -> !AppSettings.getInstance().isLoggedIn());

        ActivityController<LoginActivity> login = signIn("ada.example.com", PASSWORD);
        // A malformed address is rejected on the screen itself. The error is already there after
        // the looper has run once in submit.
        assertEquals("Enter a valid e-mail address", field(login, R.id.editTextLogin).getError().toString());
        // No service was started, so no request went to the server.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        login.pause().stop().destroy();

        ActivityController<LoginActivity> retry = signIn(EMAIL, "wrong password");
        // This error only comes back from the server's refusal, so it is waited for.
        settle(() -> field(retry, R.id.editTextPassword).getError() != null);
        assertEquals("Wrong e-mail or password", field(retry, R.id.editTextPassword).getError().toString());
        assertFalse(AppSettings.getInstance().isLoggedIn());
    }

    @Test
    public void hostMadeOnOneAppInstanceAppearsInAFreshOne() throws Exception {
        // Paid before the first instance runs, so that instance syncs its host up.
        server.setPaid(EMAIL, true);
        // Runs another test class inside this test and requires exactly one test to have run and
        // passed.
        Result first = new JUnitCore().run(FirstAppInstance.class);
        assertTrue(String.valueOf(first.getFailures()), first.wasSuccessful() && first.getRunCount() == 1);
        assertEquals(1, server.countObjects(EMAIL, "host_set"));

        AppStartTest.launch();
        // This process's database starts without hosts, so any host seen after sign-in must have
        // come from the server.
        assertTrue(hosts().isEmpty());
        ActivityController<LoginActivity> login = signIn(EMAIL, PASSWORD);
        // Waits for the screen to finish and for the synced host to be stored, which can happen in
        // either order.
        settle(() -> login.get().isFinishing() && !hosts().isEmpty());

        assertEquals("web", hosts().get(0).getTitle());
        assertEquals("192.0.2.10", hosts().get(0).getAddress());
    }

    @Test
    public void unpaidAccountDoesNotSendItsHosts() throws Exception {
        AppStartTest.launch();
        register(EMAIL, PASSWORD);
        // Without a paid account, sync stays off after registration.
        assertFalse(AppSettings.getInstance().isSyncEnabled());

        new HostSaver(AdapterRegistry.getInstance().getSyncServiceHelper())
                .addHost(new Host("192.0.2.10", "web", null, null, null, null, false));
        // Lets any upload the host save triggered run before the server is counted.
        settle(() -> true);

        assertEquals(1, hosts().size());
        assertEquals(0, server.countObjects(EMAIL, "host_set"));
    }

    @Test
    public void profileChangesTheUsername() throws Exception {
        AppStartTest.launch();
        register(EMAIL, PASSWORD);
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class).setup().get();

        profile.findViewById(R.id.buttonChangeUsername).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextDialog)).setText("grace@example.com");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The local profile only changes once the server has accepted the new name.
        settle(() -> "grace@example.com".equals(AppSettings.getInstance().getUserProfile().getUsername()));

        // the server took it: the account signs in under its new name
        AdapterRegistry.getInstance().getSyncServiceHelper().startExperimentalLogout();
        settle(() -> !AppSettings.getInstance().isLoggedIn());
        ActivityController<LoginActivity> login = signIn("grace@example.com", PASSWORD);
        settle(() -> login.get().isFinishing());
        assertEquals("grace@example.com", AppSettings.getInstance().getApiKey().getUsername());
    }

    @Test
    public void profileTurnsTwoFactorAuthOnAndOff() throws Exception {
        AppStartTest.launch();
        register(EMAIL, PASSWORD);
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        TextView status = profile.findViewById(R.id.user_2fa_status);
        // Title of the dialog step that asks for the code; the flow is known to be at that step
        // when this text shows.
        String codePrompt = profile.getString(R.string.two_factor_dialog_auth_token);

        status.performClick();
        // A null answer presses continue without typing anything.
        answerTwoFactorDialog(null); // Authy installed: continue
        answerTwoFactorDialog("+15555550100");
        // The number step's reply comes from the server, so the test waits for the code dialog
        // before answering it.
        settle(() -> codePrompt.equals(twoFactorDialogTitle()));
        answerTwoFactorDialog(AccountServer.AUTHY_CODE);
        settle(() -> status.getText().toString().equals(profile.getString(R.string.two_factor_auth_enabled)));

        status.performClick();
        // A wrong code is answered first; the server refuses it and the dialog's input shows an
        // error.
        answerTwoFactorDialog("7654321");
        settle(() -> ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.edittext_prompt)).getError() != null);
        answerTwoFactorDialog(AccountServer.AUTHY_CODE);
        settle(() -> status.getText().toString().equals(profile.getString(R.string.two_factor_auth_disabled)));
    }

    @Test
    public void changedPasswordReEncryptsTheDataAndSignsIn() throws Exception {
        // Paid, so the host is uploaded and the password change has server data to re-encrypt.
        server.setPaid(EMAIL, true);
        AppStartTest.launch();
        register(EMAIL, PASSWORD);
        new HostSaver(AdapterRegistry.getInstance().getSyncServiceHelper())
                .addHost(new Host("192.0.2.10", "web", null, null, null, null, false));
        // A server id above zero shows the host was uploaded.
        settle(() -> hosts().get(0).getIdOnServer() > 0);

        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        profile.findViewById(R.id.buttonChangePassword).performClick();
        // The change-password screen is built from the intent the profile screen started, since
        // nothing else builds it.
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class,
                shadowOf(profile).getNextStartedActivity()).setup().get();
        // Collected depth first in child order, which gives current, new and confirm password as
        // indexes 0, 1 and 2.
        List<EditText> fields = editTexts(change.getWindow().getDecorView(), new ArrayList<>());
        fields.get(0).setText(PASSWORD);
        fields.get(1).setText("new staple");
        fields.get(2).setText("new staple");
        ((ViewGroup) fields.get(0).getParent()).getChildAt(3).performClick();
        settle(change::isFinishing);

        // Signed in again with the new password, the host comes down from the server and opens with the new key
        AdapterRegistry.getInstance().getSyncServiceHelper().startExperimentalLogout();
        settle(() -> !AppSettings.getInstance().isLoggedIn());
        ActivityController<LoginActivity> login = signIn(EMAIL, "new staple");
        // A non-empty last-sync time means a full sync finished after sign-in, so the host is in
        // the database.
        settle(() -> login.get().isFinishing() && !AdapterRegistry.getInstance().getSharedPreferences()
                .getString("last_sync_datetime", "").isEmpty());
        assertEquals("192.0.2.10", hosts().get(0).getAddress());
    }

    @Test
    public void createAccountInSettingsSignsInToTheNewAccount() throws Exception {
        Activity app = AppStartTest.launch().get();
        PreferenceFragment settings = TestSupport.openSettings(app);
        TestSupport.click(settings, TestSupport.find(settings, R.string.settings_key_create_account));
        // Settings opens the registration screen as an activity started for a result.
        Intent createAccount = shadowOf(app).getNextStartedActivity();
        ActivityController<LoginActivity> registration = Robolectric.buildActivity(LoginActivity.class, createAccount).setup();
        submit(registration, EMAIL, PASSWORD);
        settle(() -> registration.get().isFinishing());
        // The registration result is passed back to settings, which then starts a login screen for
        // the new account.
        shadowOf(app).receiveResult(createAccount, shadowOf(registration.get()).getResultCode(),
                shadowOf(registration.get()).getResultIntent());

        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        settle(() -> login.get().isFinishing());
        assertTrue(AppSettings.getInstance().isLoggedIn());
        assertEquals(EMAIL, AppSettings.getInstance().getApiKey().getUsername());
    }

    @Test
    public void drawerHeaderShowsTheAccountAndLogOutFromSettingsResetsIt() throws Exception {
        Activity app = AppStartTest.launch().get();
        NavigationView navigation = app.findViewById(R.id.navigation_view);
        // Header 1 shows the signed-in profile and header 2 the sign-in prompt; exactly one of
        // them is visible at a time.
        View profile = navigation.getHeaderView(1);
        View signIn = navigation.getHeaderView(2);
        assertEquals(View.VISIBLE, signIn.getVisibility());
        assertEquals(View.GONE, profile.getVisibility());

        register(EMAIL, PASSWORD);
        // The header updates only after the account data is stored, so the test waits for it.
        settle(() -> profile.getVisibility() == View.VISIBLE);
        assertEquals(EMAIL, ((TextView) profile.findViewById(R.id.title)).getText().toString());
        assertEquals(View.GONE, signIn.getVisibility());

        PreferenceFragment settings = TestSupport.openSettings(app);
        TestSupport.click(settings, TestSupport.find(settings, R.string.settings_key_logout));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The latest dialog after confirming is the logout progress dialog. It shows while the
        // logout runs and closes when it ends.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        settle(() -> !AppSettings.getInstance().isLoggedIn());
        assertFalse(progress.isShowing());
        assertEquals(View.VISIBLE, signIn.getVisibility());
        assertEquals(View.GONE, profile.getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the ssh:// link opens a terminal, which measures its font
    public void hostsFromAnEc2ImportAndAnSshLinkAreSent() throws Exception {
        server.setPaid(EMAIL, true);
        // Cloud import stub with one instance, and the access key the import screen will send.
        Ec2Server ec2 = new Ec2Server("AKIDEC2");
        ec2.addInstance("web", "192.0.2.5", null);
        // Points the import at the stub. The finally block resets the property and stops the stub,
        // even when the test fails.
        System.setProperty("aws.ec2.endpoint", ec2.getUrl());
        try {
            AppStartTest.launch();
            register(EMAIL, PASSWORD);
            Intent cloudImport = new Intent(RuntimeEnvironment.getApplication(), CloudServersActivity.class)
                    .setAction(CloudServersActivity.ACTION_AWS);
            Activity screen = Robolectric.buildActivity(CloudServersActivity.class, cloudImport).setup().get();
            ((EditText) screen.findViewById(R.id.editForAccessKey)).setText("AKIDEC2");
            ((EditText) screen.findViewById(R.id.editForSecretKey)).setText("secret");
            screen.findViewById(R.id.import_button).performClick();
            // The imported host counts as sent once the server holds one host object.
            settle(() -> server.countObjects(EMAIL, "host_set") == 1);

            // Opening an ssh link makes the app save a host from it, and that host is sent as the
            // second object.
            Robolectric.buildActivity(SshKeyManagerChangeActivity.class,
                    new Intent(Intent.ACTION_VIEW, Uri.parse("ssh://ada@127.0.0.1:9"))).setup();
            settle(() -> server.countObjects(EMAIL, "host_set") == 2);
        } finally {
            System.clearProperty("aws.ec2.endpoint");
            ec2.stop();
        }
    }

    @Test
    public void pushMessageSyncsAndTokenRefreshActivatesTheDevice() throws Exception {
        server.setPaid(EMAIL, true);
        AppStartTest.launch();
        register(EMAIL, PASSWORD);
        // A host saved while offline is not sent
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network makes the app treat the device as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        new HostSaver(AdapterRegistry.getInstance().getSyncServiceHelper())
                .addHost(new Host("192.0.2.10", "web", null, null, null, null, false));
        settle(() -> true);
        // The network comes back, but the queued host is not sent until something starts a sync.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        assertEquals(0, server.countObjects(EMAIL, "host_set"));

        // A push message of type sync makes the app sync, which sends the host saved while
        // offline.
        deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("type", "sync"));
        settle(() -> server.countObjects(EMAIL, "host_set") == 1);

        // The count is read first, because registering may already have activated the device.
        int activations = server.countDeviceActivations(EMAIL);
        // A token refresh intent makes the app activate the device with the server again.
        deliver(new Intent("com.google.android.gms.iid.InstanceID"));
        settle(() -> server.countDeviceActivations(EMAIL) == activations + 1);
    }

    // The app's screens and services, driven as a user and the system would

    /** Hands the intent to the app's service that the manifest resolves it to, as the push host does. */
    private static void deliver(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The intent is limited to the app's package, and exactly one of its services must resolve
        // it.
        List<ResolveInfo> found = app.getPackageManager().queryIntentServices(intent.setPackage(app.getPackageName()), 0);
        assertEquals(1, found.size());
        Robolectric.buildService(Class.forName(found.get(0).serviceInfo.name).asSubclass(Service.class), intent)
                .create().startCommand(0, 1).destroy();
    }

    private static void answerTwoFactorDialog(String input) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A null input leaves the prompt as it is and only presses the positive button.
        if (input != null) {
            ((EditText) dialog.findViewById(R.id.edittext_prompt)).setText(input);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static String twoFactorDialogTitle() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message_title)).getText().toString();
    }

    /**
     * Adds edit texts in depth-first order to the given list and returns that same list.
     */
    private static List<EditText> editTexts(View view, List<EditText> found) {
        if (view instanceof EditText) {
            found.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                editTexts(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    /**
     * Each test is a new process of the app on a device: forget the singletons of the last one, give
     * the device its id, as every device has one, and let the app bind its session service.
     */
    static void newProcess(String androidId) throws Exception {
        // Each listed class must hold its singleton in a static field named instance, which is set
        // to null so the next getInstance builds a new one.
        for (Class<?> singleton : new Class<?>[]{AppSettings.class, AdapterRegistry.class, SessionManager.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        // As the system does when the app binds its session service: create it and hand its binder over
        Application app = RuntimeEnvironment.getApplication();
        // A new session service for every process. The static field is updated so settle routes
        // start commands to this instance.
        sessionService = Robolectric.buildService(SessionStorageService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SessionStorageService.class),
                sessionService.onBind(new Intent(app, SessionStorageService.class)));
    }

    static List<HostDBModel> hosts() {
        // Soft-deleted hosts are left out, so the list holds only hosts the user still sees.
        return AdapterRegistry.getInstance().getHostsDbAdapter().getItemListWhichNotDeleted();
    }

    /** Signs up on the registration screen the app opens for new accounts; on success it signs in and closes. */
    static void register(String email, String password) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).setAction("sa_action_registration");
        ActivityController<LoginActivity> registration = Robolectric.buildActivity(LoginActivity.class, intent).setup();
        submit(registration, email, password);
        // The registration screen finishes only after the sign-up succeeded and the account signed
        // in.
        settle(() -> registration.get().isFinishing());
        registration.pause().stop().destroy();
        // Runs the services the screen's teardown started, so the account is settled when register
        // returns.
        settle(() -> true);
    }

    static ActivityController<LoginActivity> signIn(String email, String password) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).setAction("sa_action_login");
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, intent).setup();
        submit(login, email, password);
        // Returns without waiting, so callers can check field errors or wait for a finish
        // themselves.
        return login;
    }

    private static void submit(ActivityController<LoginActivity> screen, String email, String password) {
        field(screen, R.id.editTextLogin).setText(email);
        field(screen, R.id.editTextPassword).setText(password);
        screen.get().findViewById(R.id.login_button).performClick();
        // Runs the click's main-thread work once, so errors found on the screen itself are set
        // before submit returns.
        ShadowLooper.idleMainLooper();
    }

    private static MaterialEditText field(ActivityController<LoginActivity> screen, int id) {
        // The cast gives access to getError, which reads the error shown under the field.
        return (MaterialEditText) screen.get().findViewById(id);
    }

    /**
     * Runs the app until {@code done}: hands the services it starts their intents (as the system
     * does, one after another) and runs the main thread's messages.
     */
    static void settle(BooleanSupplier done) throws Exception {
        // The 30-second deadline is checked only when no service is waiting to run.
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            ShadowLooper.idleMainLooper();
            // One started service is handled per round, in the order the app started them.
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (intent != null) {
                Class<?> service = Class.forName(intent.getComponent().getClassName());
                // Start commands for the session service go to the instance already bound, so the
                // app keeps talking to a single service.
                if (service == SessionStorageService.class) {
                    sessionService.onStartCommand(intent, 0, 1);
                } else {
                    // Every other started service must be an IntentService; it is built, runs its
                    // one intent and is destroyed.
                    Robolectric.buildIntentService(service.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
                }
                // Going straight to the next round runs every queued start before the condition is
                // checked, so no request is left unsent.
                continue;
            }
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("the app did not get there in time");
            }
            // The sleep gives the service threads and the stub server time to reply before the
            // next round.
            Thread.sleep(20);
        }
    }
}

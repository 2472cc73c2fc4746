/*
 * Drives the app under Robolectric from its launch through the settings drawer. It checks that
 * premium-only settings and profile actions lead to purchase screens unless the account is paid,
 * that font-size and hotkey settings reach the code that reads them, and that a PIN set in
 * settings locks the next cold start. It also covers the rate prompt's launch count and the
 * shortcuts and keyboard-help screens. Each test starts with AppStartTest.launch and reads the
 * intents the app asked to start from Robolectric's shadows, building those activities by hand.
 * State is shared through the default SharedPreferences and the AppSettings and AdapterRegistry
 * singletons.
 */
package com.server.auditor.ssh.client.settings;

import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
import android.content.Intent;
import android.content.DialogInterface;
import android.view.KeyEvent;
import com.server.auditor.ssh.client.fragments.shortcuts.ShortcutsFragment;
import com.server.auditor.ssh.client.help.KeyboardActivity;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyboardLayouts;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.server.auditor.ssh.client.AppStartTest;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.billing.BillingConstants;
import com.server.auditor.ssh.client.billing.StoreBillingProvider;
import com.server.auditor.ssh.client.fragments.userprofile.UserProfileActivity;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.fragments.dialogs.FontSettingsFragment;
import com.server.auditor.ssh.client.fragments.hosts.HostsFragment;
import com.server.auditor.ssh.client.fragments.identity.IdentityEditorFragment;
import com.server.auditor.ssh.client.fragments.loginregistration.LoginActivity;
import com.server.auditor.ssh.client.navigation.TermiusPremiumFeaturesListActivity;
import com.server.auditor.ssh.client.onboarding.OnboardingActivity;
import com.server.auditor.ssh.client.pincode.PinScreenActivity;
import com.server.auditor.ssh.client.ssh.settings.TerminalSettings;
import com.server.auditor.ssh.client.stubs.AccountServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import static com.server.auditor.ssh.client.TestSupport.choose;
import static com.server.auditor.ssh.client.TestSupport.click;
import static com.server.auditor.ssh.client.TestSupport.find;
import static com.server.auditor.ssh.client.TestSupport.openSettings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings section of the drawer: premium-only settings, the terminal font and the PIN lock; the main screen's
 * start-up prompts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsAndPinTest {

    /**
     * Preference key of the rate prompt's launch counter; the prompt test stores 19 in it so that
     * the next launch is the twentieth.
     */
    private static final String LAUNCH_COUNT = "com.server.auditor.ssh.client.utils.dialog.AppRater.launch_count";

    /**
     * Static singleton fields outlive a Robolectric test's application, so each class's private
     * instance field is set back to null by reflection; the null first argument of set is the
     * target object, which a static field does not need. Without this reset, state held by the
     * last test's instances would be seen by this one.
     */
    @Before
    public void newProcess() throws Exception {
        // Each test is a new process with a new application: forget the singletons of the last one
        for (Class<?> singleton : new Class<?>[]{AppSettings.class, AdapterRegistry.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /**
     * With no paid account, tapping the autocomplete preference leaves it unchecked, stores
     * nothing and starts the onboarding offer. That offer's button leads to the premium features
     * list, whose subscribe button stays disabled.
     */
    @Test
    public void unpaidPremiumOnlySettingOpensThePurchaseOfferInstead() throws Exception {
        Activity app = AppStartTest.launch().get();
        PreferenceFragment settings = openSettings(app);
        CheckBoxPreference autocomplete = (CheckBoxPreference) find(settings, R.string.settings_key_enable_ac_for_new_connection);

        click(settings, autocomplete);

        assertFalse(autocomplete.isChecked());
        // With default false, this passes when the key is absent or stores false, so only a stored
        // true fails it.
        assertFalse(preferences().getBoolean("autocompleteEnable", false));
        // getNextStartedActivity pops the oldest intent the activity asked to start; Robolectric
        // does not launch it, so the test builds OnboardingActivity from it.
        Intent offer = shadowOf(app).getNextStartedActivity();
        assertEquals(OnboardingActivity.class.getName(), offer.getComponent().getClassName());
        Activity onboarding = Robolectric.buildActivity(OnboardingActivity.class, offer).setup().get();
        // findButton matches the start of the label, so a button whose text goes on after these
        // words still matches.
        findButton(onboarding.getWindow().getDecorView(), "See premium plans").performClick();

        Intent plans = shadowOf(onboarding).getNextStartedActivity();
        assertEquals(TermiusPremiumFeaturesListActivity.class.getName(), plans.getComponent().getClassName());
        Activity premium = Robolectric.buildActivity(TermiusPremiumFeaturesListActivity.class, plans).setup().get();
        RecyclerView features = findView(premium.getWindow().getDecorView(), RecyclerView.class);
        assertTrue(features.getAdapter().getItemCount() > 0);
        Button subscribe = findButton(premium.getWindow().getDecorView(), "Subscribe");
        assertFalse(subscribe.isEnabled()); // the store can't be reached: nothing can be bought
    }

    /**
     * After a paid sign-in the premium setting acts as a plain checkbox: it starts checked, a
     * click turns it off and stores false, and no offer screen is started.
     */
    @Test
    public void paidAccountOpensThePremiumOnlySetting() throws Exception {
        AccountServer server = new AccountServer();
        // Set before the launch so the app's account requests go to this server; cleared in
        // finally so no later test inherits it.
        System.setProperty("sync.api.url", server.getUrl());
        try {
            Activity app = AppStartTest.launch().get();
            signInPaid(server);

            PreferenceFragment settings = openSettings(app);
            CheckBoxPreference autocomplete = (CheckBoxPreference) find(settings, R.string.settings_key_enable_ac_for_new_connection);
            assertTrue(autocomplete.isChecked()); // open, and on until switched off
            // Drains the intents queued while signing in, so the null check after the click sees
            // only what the click itself started.
            while (shadowOf(app).getNextStartedActivity() != null) {
                // what signing in opened
            }
            click(settings, autocomplete);

            assertFalse(autocomplete.isChecked());
            // With default true, this fails unless false was actually written.
            assertFalse(preferences().getBoolean("autocompleteEnable", true));
            assertNull(shadowOf(app).getNextStartedActivity());
        } finally {
            System.clearProperty("sync.api.url");
            server.stop();
        }
    }

    /**
     * Registers an account that has not paid, opens its profile from settings and taps the
     * importAWSLinLay row; the drawer activity that opens shows the purchase dialog. The yearly
     * button does nothing while the store answers unpaid, and after markPaidForTest it dismisses
     * the dialog and stores the purchase token.
     */
    @Test
    public void unpaidPremiumOnlyProfileActionOpensThePurchaseDialog() throws Exception {
        AccountServer server = new AccountServer();
        System.setProperty("sync.api.url", server.getUrl());
        try {
            // The same fixed device id that signInPaid sets, given before the launch and
            // registration.
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                    Settings.Secure.ANDROID_ID, "0123456789abcdef");
            Activity app = AppStartTest.launch().get();
            register("ada@example.com", "correct horse battery staple");
            while (shadowOf(app).getNextStartedActivity() != null) {
                // what signing in opened
            }
            PreferenceFragment settings = openSettings(app);
            click(settings, find(settings, R.string.settings_key_login));
            Activity profile = Robolectric.buildActivity(UserProfileActivity.class,
                    shadowOf(app).getNextStartedActivity()).setup().get();

            profile.findViewById(R.id.importAWSLinLay).performClick();
            // The profile screen only records the intent it starts, so the drawer activity is
            // built from that intent to reach its fragment manager.
            android.support.v4.app.FragmentActivity drawer = Robolectric.buildActivity(SshNavigationDrawerActivity.class,
                    shadowOf(profile).getNextStartedActivity()).setup().get();
            android.support.v4.app.DialogFragment purchase = (android.support.v4.app.DialogFragment)
                    drawer.getSupportFragmentManager().findFragmentByTag("purchase_dialog");
            assertTrue(purchase.getDialog().isShowing());

            purchase.getDialog().findViewById(R.id.buttonYearly).performClick();
            assertTrue(purchase.isAdded()); // the store answers unpaid
            // A static call on StoreBillingProvider; resetForTest in finally undoes it so later
            // tests do not start out paid.
            StoreBillingProvider.markPaidForTest(BillingConstants.annualSku, "purchase-token");
            purchase.getDialog().findViewById(R.id.buttonYearly).performClick();
            // Runs the main-thread work the purchase posted, so the dismissal and the preference
            // write are done before the asserts.
            ShadowLooper.idleMainLooper();
            assertFalse(purchase.isAdded());
            assertEquals("purchase-token", preferences().getString("sa_pro_purchase_tooken", null));
        } finally {
            StoreBillingProvider.resetForTest();
            System.clearProperty("sync.api.url");
            server.stop();
        }
    }

    /**
     * Sets size 14 in the font picker and saves it. It then builds TerminalSettings the way a new
     * session would and checks that it reads 14 back, scaled to pixels by the display's scaled
     * density.
     */
    @Test
    public void fontSizeSetInSettingsIsTheOneANewTerminalUses() throws Exception {
        Activity app = AppStartTest.launch().get();
        PreferenceFragment settings = openSettings(app);

        click(settings, find(settings, R.string.settings_key_font_settings));
        FontSettingsFragment picker = (FontSettingsFragment) ((android.support.v4.app.FragmentActivity) app)
                .getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The seek bar's progress is the size minus 4, so progress 10 stands for size 14.
        findView(picker.getView(), SeekBar.class).setProgress(14 - 4);
        findButton(picker.getView(), app.getString(R.string.save)).performClick();
        ShadowLooper.idleMainLooper();

        // As a new terminal session reads its settings (ConnectionLauncher, TerminalFragment)
        float density = app.getResources().getDisplayMetrics().scaledDensity;
        TerminalSettings terminal = new TerminalSettings(preferences(), app.getAssets(), null, density);
        assertEquals(14, terminal.getFontSize());
        // Worked example: at a scaled density of 2.0 the pixel size is (int) (14 * 2.0) = 28; the
        // cast truncates, so a density of 1.5 gives 21.
        assertEquals((int) (14 * density), terminal.getFontSettings().getFontSize());
        assertTrue(settings.getView().getVisibility() == View.VISIBLE);
    }

    /**
     * Sets PIN 2468 by entering it twice, then destroys every activity and flags a cold start so
     * the next launch acts like a new process. That launch opens the PIN screen. A wrong code
     * keeps it open, shows the wrong-code title and leaves app_locked true. The right code
     * finishes it, clears app_locked and leaves the hosts list showing.
     */
    @Test
    public void pinSetInSecuritySettingsLocksTheNextStart() throws Exception {
        ActivityController<? extends Activity> first = AppStartTest.launch();
        // Read from the application's queue: without a PIN, the launch asks for no lock screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()); // no PIN yet
        PreferenceFragment settings = openSettings(first.get());
        click(settings, find(settings, R.string.settings_key_pin_code));
        Intent setCode = shadowOf(first.get()).getNextStartedActivity();
        ActivityController<PinScreenActivity> pinSetup = Robolectric.buildActivity(PinScreenActivity.class, setCode).setup();
        // The first entry and its confirmation go into the same screen; the screen finishes only
        // after the matching second entry.
        enterPin(pinSetup.get(), "2468");
        enterPin(pinSetup.get(), "2468");
        assertTrue(pinSetup.get().isFinishing());

        // Restart: every screen closes, and the new process starts cold
        pinSetup.pause().stop().destroy();
        first.pause().stop().destroy();
        // The flag is static on the application class, so destroying the activities does not set
        // it; it is set by hand before the relaunch.
        TermiusApplication.setColdStart(true);
        ActivityController<? extends Activity> second = AppStartTest.launch();

        // Read from the application's queue as at the first launch, since the lock screen is
        // started from there.
        Intent lock = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PinScreenActivity.class.getName(), lock.getComponent().getClassName());
        PinScreenActivity pinScreen = Robolectric.buildActivity(PinScreenActivity.class, lock).setup().get();
        enterPin(pinScreen, "1357");
        assertFalse(pinScreen.isFinishing());
        assertEquals(pinScreen.getString(R.string.pin_screen_wrong_code),
                ((TextView) pinScreen.findViewById(R.id.pin_screen_title)).getText().toString());
        assertTrue(preferences().getBoolean("app_locked", false));

        enterPin(pinScreen, "2468");
        assertTrue(pinScreen.isFinishing());
        assertFalse(preferences().getBoolean("app_locked", true));
        // With the lock lifted, the second launch's main screen holds HostsFragment in
        // content_frame.
        assertTrue(((android.support.v4.app.FragmentActivity) second.get()).getSupportFragmentManager()
                .findFragmentById(R.id.content_frame) instanceof HostsFragment);
    }

    /**
     * Walks the rate prompt's rules. A first launch shows no dialog and starts no screen. With the
     * stored count at 19, the next launch is the twentieth and shows the rate dialog, whose later
     * button resets the count to 0. After a paid sign-in, the same count of 19 brings no rate
     * dialog.
     */
    @Test
    public void startUpPromptsWaitForTheirDaysAndLaunchesAndSpareAPaidAccount() throws Exception {
        ActivityController<? extends Activity> first = AppStartTest.launch();
        assertNull("installed today: no prompt", ShadowDialog.getLatestDialog());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        first.pause().stop().destroy();
        preferences().edit().putInt(LAUNCH_COUNT, 19).apply();
        ActivityController<? extends Activity> twentieth = AppStartTest.launch();
        // The rate dialog is picked out by its later button among all dialogs shown so far.
        Dialog rate = shownDialogWith(R.id.rate_later_button);
        assertNotNull("the twentieth launch asks an unpaid user to rate the app", rate);
        rate.findViewById(R.id.rate_later_button).performClick();
        // The default of -1 tells a missing key apart from a stored 0.
        assertEquals(0, preferences().getInt(LAUNCH_COUNT, -1));

        AccountServer server = new AccountServer();
        System.setProperty("sync.api.url", server.getUrl());
        try {
            signInPaid(server);
            twentieth.pause().stop().destroy();
            // Set back to 19 because the tap above reset it to 0, so the launch below is again the
            // twentieth.
            preferences().edit().putInt(LAUNCH_COUNT, 19).apply();
            AppStartTest.launch();
            assertNull("not a paid one", shownDialogWith(R.id.rate_later_button));
        } finally {
            System.clearProperty("sync.api.url");
            server.stop();
        }
    }

    /**
     * Returns the first dialog in Robolectric's list of shown dialogs that is still showing and
     * contains viewId, or null. The list also keeps dialogs shown earlier, hence the isShowing
     * check.
     */
    private static Dialog shownDialogWith(int viewId) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(viewId) != null) {
                return dialog;
            }
        }
        return null;
    }

    /**
     * Opens the shortcuts screen, picks restore-default from its menu and confirms. The database
     * and the screen's list must then each hold one group per four entries of
     * KeyboardLayouts.defaultShortcuts.
     */
    @Test
    public void shortcutsScreenRestoresTheDefaultGroups() throws Exception {
        Activity app = AppStartTest.launch().get();
        PreferenceFragment settings = openSettings(app);
        click(settings, find(settings, R.string.shortcuts_title));
        ShortcutsFragment shortcuts = (ShortcutsFragment) ((android.support.v4.app.FragmentActivity) app)
                .getSupportFragmentManager().findFragmentById(R.id.content_frame);

        // A RoboMenuItem carrying the item id is passed straight to onOptionsItemSelected without
        // inflating a menu; the confirmation that follows is the latest dialog.
        shortcuts.onOptionsItemSelected(new RoboMenuItem(R.id.restore_default));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Each group takes four array entries, so 12 entries make 3 groups; integer division drops
        // any remainder.
        int groups = KeyboardLayouts.defaultShortcuts.length / 4;
        assertTrue(groups > 0);
        // Counted in the database adapter as well as the list, so the check covers what was stored
        // and not only what is shown.
        assertEquals(groups, AdapterRegistry.getInstance().getShortcutsTrainDbAdapter().getItemList(null).size());
        RecyclerView list = shortcuts.getView().findViewById(R.id.shortcuts_recycler);
        assertEquals(groups, list.getAdapter().getItemCount());
    }

    /**
     * Finds the keyboard-help preference by its title and opens KeyboardActivity. Ctrl+C typed
     * into its field must be written out as text starting with "Ctrl + ".
     */
    @Test
    public void keyboardHelpShowsThePressedKeys() throws Exception {
        Activity app = AppStartTest.launch().get();
        PreferenceFragment settings = openSettings(app);
        Preference help = null;
        // The screen's top-level preferences are cast to PreferenceGroup and searched one level
        // deep; the outer loop stops once a match is found.
        for (int i = 0; i < settings.getPreferenceScreen().getPreferenceCount() && help == null; i++) {
            android.preference.PreferenceGroup category = (android.preference.PreferenceGroup) settings.getPreferenceScreen().getPreference(i);
            for (int j = 0; j < category.getPreferenceCount(); j++) {
                // contentEquals compares the string with the title, which is a CharSequence and
                // need not be a String.
                if (app.getString(R.string.keyboard_issue).contentEquals(category.getPreference(j).getTitle())) {
                    help = category.getPreference(j);
                }
            }
        }
        click(settings, help);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(KeyboardActivity.class.getName(), started.getComponent().getClassName());

        Activity keyboard = Robolectric.buildActivity(KeyboardActivity.class, started).setup().get();
        EditText pressed = keyboard.findViewById(R.id.editTextPressedKeys);
        // Key events dispatched to the activity go to the focused view, so the field must take
        // focus first.
        assertTrue(pressed.requestFocus());
        // Down and event times 0, a key-down of C, no repeat, with Ctrl held.
        keyboard.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_C, 0, KeyEvent.META_CTRL_ON));
        // The failure message is the field's text, so a failure shows what was actually written.
        assertTrue(pressed.getText().toString(), pressed.getText().toString().startsWith("Ctrl + "));
        assertEquals(View.VISIBLE, keyboard.findViewById(R.id.LinlayButtons).getVisibility());
    }

    /**
     * Sets the hotkey modifier to ctrl in settings, opens the identities section from the drawer
     * and presses Ctrl+N. The identity editor must then fill content_frame, and the new-identity
     * toast must be the latest one.
     */
    @Test
    public void hotkeySetInSettingsOpensANewIdentityOnTheKeychainScreen() throws Exception {
        android.support.v4.app.FragmentActivity app = (android.support.v4.app.FragmentActivity) AppStartTest.launch().get();
        choose(openSettings(app), R.string.settings_key_hotkeys_settings, "ctrl");
        ((NavigationView) app.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.nav_identities, 0);
        // Runs queued main-thread work so the identities screen is in place before the key is
        // pressed.
        ShadowLooper.idleMainLooper();

        app.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_N, 0, KeyEvent.META_CTRL_ON));
        ShadowLooper.idleMainLooper();
        assertTrue(app.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof IdentityEditorFragment);
        assertEquals(app.getString(R.string.hotkey_new_identity_toast), ShadowToast.getTextOfLatestToast());
    }

    // The app's screens, driven as a user would

    private static void enterPin(Activity pinScreen, String pin) {
        ((EditText) pinScreen.findViewById(R.id.pin_code_field)).setText(pin);
        // Sets the text and presses OK in one call, so each call is one entry of the code.
        pinScreen.findViewById(R.id.pin_code_ok).performClick();
    }

    /**
     * The default SharedPreferences of the current test's application, which the settings screens
     * write and the asserts read.
     */
    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Depth-first search of the view tree for the first Button whose text starts with textStart.
     * Children are searched in index order, and null comes back when nothing matches.
     */
    private static Button findButton(View root, String textStart) {
        if (root instanceof Button && ((Button) root).getText().toString().startsWith(textStart)) {
            return (Button) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                Button found = findButton(((ViewGroup) root).getChildAt(i), textStart);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The same depth-first walk as findButton but matching by type, so root itself is returned
     * when it is already a T.
     */
    private static <T extends View> T findView(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = findView(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Registers the test's own paid account; the app signs in with it. */
    private static void signInPaid(AccountServer server) throws Exception {
        // The server marks the account paid before registration, so the profile the app loads
        // after signing in is a paid one.
        server.setPaid("ada@example.com", true);
        // the device's id, which the server is told on signing in
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "0123456789abcdef");
        register("ada@example.com", "correct horse battery staple");
        // settle keeps running the services that signing in started until AppSettings reports pro
        // mode active.
        settle(() -> AppSettings.getInstance().isProModeActive());
    }

    /** Signs up on the registration screen; the app signs in and loads the account's profile. */
    private static void register(String email, String password) throws Exception {
        // An explicit intent carrying the registration action, built by hand because nothing in
        // the test starts the login screen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).setAction("sa_action_registration");
        Activity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.editTextLogin)).setText(email);
        ((EditText) login.findViewById(R.id.editTextPassword)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        // The login screen finishes once signing in is done; settle runs services and the main
        // thread until then.
        settle(login::isFinishing);
    }

    /** Runs the app until {@code done}: hands the services it starts their intents and runs the main thread. */
    private static void settle(BooleanSupplier done) throws Exception {
        // A 30-second wall-clock deadline, since signing in talks to the server from other
        // threads.
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            ShadowLooper.idleMainLooper();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (intent != null) {
                // Robolectric does not run started services, so each one is built from its intent
                // and handled synchronously here; asSubclass throws ClassCastException if a
                // started service is not an IntentService.
                Class<? extends IntentService> service =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
                Robolectric.buildIntentService(service, intent).create().handleIntent().destroy();
                // Goes round again without sleeping, since handling one intent may start more
                // services or post main-thread work.
                continue;
            }
            // done is tested only when no service intent is pending, so queued work is handled
            // first.
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("the app did not get there in time");
            }
            // Gives the background threads time before the next pass.
            Thread.sleep(20);
        }
    }
}

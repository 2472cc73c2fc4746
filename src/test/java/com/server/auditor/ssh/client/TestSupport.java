package com.server.auditor.ssh.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.design.widget.NavigationView;
import android.widget.ListView;
import android.widget.TextView;

import com.server.auditor.ssh.client.database.SAContentProvider;
import com.valmenex.terminal.emulator.CellUtils;
import com.valmenex.terminal.session.TerminalSession;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

/** What several tests share: forgetting the last test's singletons, reading a terminal's screen, accepting a host key, the settings screen. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Each test has a new application: forget the singleton the last one made. */
    public static void clearSingleton(Class<?> type) throws Exception {
        // The class must have a static field named "instance"; set(null, null) clears it without
        // an object.
        Field instance = type.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * This test's database: a loader of the last test, still running after it, may have made the content provider
     * anew with the last test's application (Robolectric makes a provider on its first use) and left it for this one.
     */
    public static void newDatabaseProvider() {
        // Registers a new provider for the authority, taking the place of the one a previous test
        // may have left behind.
        Robolectric.setupContentProvider(SAContentProvider.class, SAContentProvider.AUTHORITY);
    }

    /** The emulator's screen: a newline, then each row trimmed and ended by a newline. */
    public static String screenText(TerminalSession session) {
        // The leading newline puts the first row on a line of its own when the text is printed or
        // compared.
        StringBuilder text = new StringBuilder("\n");
        for (long[] line : session.getBuffer().getCellAttributes()) {
            StringBuilder row = new StringBuilder();
            for (long cell : line) {
                row.append(CellUtils.getCharValue(cell));
            }
            // Cells never written hold '\0' and become spaces, then trim drops the blanks at both
            // ends of the row.
            text.append(row.toString().replace('\0', ' ').trim()).append('\n');
        }
        return text.toString();
    }

    /** Taps "yes" when the connection dialog on top asks whether to accept a new host key. */
    public static void acceptHostKeyPrompt() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Does nothing unless the dialog shows the fingerprint request, so it can be called at any
        // time.
        if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.state) != null
                && RuntimeEnvironment.getApplication().getString(R.string.requesting_fingerprint).equals(
                ((TextView) dialog.findViewById(R.id.state)).getText().toString())) {
            // The button is looked up by the hash code of its name, used as its view id.
            dialog.findViewById("custom_positive_button".hashCode()).performClick();
        }
    }

    /** Opens the settings screen from the drawer. */
    public static PreferenceFragment openSettings(Activity activity) {
        NavigationView navigation = activity.findViewById(R.id.navigation_view);
        navigation.getMenu().performIdentifierAction(R.id.nav_settings, 0);
        ShadowLooper.idleMainLooper();
        PreferenceFragment settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.content_frame);
        assertNotNull(settings);
        return settings;
    }

    public static Preference find(PreferenceFragment settings, int keyResId) {
        return settings.findPreference(settings.getString(keyResId));
    }

    /** Taps the preference's row in the settings list. */
    public static void click(PreferenceFragment settings, Preference preference) {
        ListView list = settings.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Compared by identity, since the adapter holds the preference objects themselves.
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // Reached only when no row of the list holds the preference.
        fail("not on the settings screen: " + preference.getTitle());
    }

    /** Taps a list setting's row, then the entry of {@code value} in the list it opens. */
    public static void choose(PreferenceFragment settings, int keyResId, String value) {
        ListPreference preference = (ListPreference) find(settings, keyResId);
        click(settings, preference);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, preference.findIndexOfValue(value), 0);
        ShadowLooper.idleMainLooper();
    }
}

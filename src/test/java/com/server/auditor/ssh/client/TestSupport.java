package com.server.auditor.ssh.client;

import android.app.Dialog;
import android.widget.TextView;

import com.valmenex.terminal.emulator.CellUtils;
import com.valmenex.terminal.session.TerminalSession;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/** What several tests share: forgetting the last test's singletons, reading a terminal's screen, accepting a host key. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Each test has a new application: forget the singleton the last one made. */
    public static void clearSingleton(Class<?> type) throws Exception {
        Field instance = type.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The emulator's screen: a newline, then each row trimmed and ended by a newline. */
    public static String screenText(TerminalSession session) {
        StringBuilder text = new StringBuilder("\n");
        for (long[] line : session.getBuffer().getCellAttributes()) {
            StringBuilder row = new StringBuilder();
            for (long cell : line) {
                row.append(CellUtils.getCharValue(cell));
            }
            text.append(row.toString().replace('\0', ' ').trim()).append('\n');
        }
        return text.toString();
    }

    /** Taps "yes" when the connection dialog on top asks whether to accept a new host key. */
    public static void acceptHostKeyPrompt() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.state) != null
                && RuntimeEnvironment.getApplication().getString(R.string.requesting_fingerprint).equals(
                ((TextView) dialog.findViewById(R.id.state)).getText().toString())) {
            dialog.findViewById("custom_positive_button".hashCode()).performClick();
        }
    }
}

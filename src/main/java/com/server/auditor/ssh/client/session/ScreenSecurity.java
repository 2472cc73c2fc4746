package com.server.auditor.ssh.client.session;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Keyboard handling of the connection dialog, and the cleanup of its secret input when the dialog closes.
 */
final class ScreenSecurity {

    private ScreenSecurity() {
    }

    /**
     * Shows the keyboard for the focused view. With no focused view, the window is set to open the
     * keyboard itself once it gets focus.
     */
    static void showKeyboard(Activity activity) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = activity.getCurrentFocus();
        if (inputMethodManager != null && focus != null) {
            inputMethodManager.showSoftInput(focus, InputMethodManager.SHOW_IMPLICIT);
        } else {
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    static void hideKeyboard(Activity activity, View view) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Without a view, the keyboard is closed for whatever holds the focus. With neither,
        // nothing is done.
        View target = view != null ? view : activity.getCurrentFocus();
        if (inputMethodManager != null && target != null) {
            inputMethodManager.hideSoftInputFromWindow(target.getWindowToken(), 0);
        }
    }

    /**
     * Called when the dialog closes.
     *
     * @param clearInput wipe what was typed in the input field (the dialog was cancelled)
     * @param terminalSession the dialog was opened for a terminal session, which takes the keyboard over
     */
    static void applyState(Activity activity, View inputField, boolean clearInput, boolean terminalSession) {
        // Clears the input before closing the keyboard; a secret typed into a cancelled dialog
        // does not stay in the field.
        if (inputField instanceof EditText && clearInput) {
            ((EditText) inputField).setText(null);
        }
        // A terminal session uses the keyboard next, so the keyboard is left open for it.
        if (!terminalSession) {
            hideKeyboard(activity, inputField);
        }
    }
}

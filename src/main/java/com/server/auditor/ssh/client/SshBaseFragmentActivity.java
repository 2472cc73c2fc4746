package com.server.auditor.ssh.client;

import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.server.auditor.ssh.client.navigation.NavigationEvents;
import com.server.auditor.ssh.client.utils.EventBusProvider;
import com.server.auditor.ssh.client.utils.HotkeyMatcher;

/**
 * Base activity that offers each key event to interceptKeyEvent before normal dispatch.
 */
public class SshBaseFragmentActivity extends AppCompatActivity {

    // Shows the screen's content layout; screens with their own frame (toolbar, scroll) override it.
    protected void setContentLayout(int layoutResId) {
        setContentView(layoutResId);
    }

    // Lets the screen's root take the system window insets so the content frame sits below the status bar.
    protected void setupContentFrame(View rootView, ViewGroup contentFrame) {
        // With no root view nothing changes.
        if (rootView != null) {
            rootView.setFitsSystemWindows(true);
            rootView.requestApplyInsets();
        }
    }

    // Screens that take key events for themselves (e.g. the keyboard help) say so here; the others pass them on.
    // The hotkey set in Settings with N asks the list screen shown for a new item.
    protected boolean interceptKeyEvent(KeyEvent event) {
        // Only the key-down posts, so one press gives one NewItemEvent; the key-up goes on to
        // normal dispatch.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_N
                && HotkeyMatcher.isHotkeyPressed(event)) {
            EventBusProvider.getEventBus().post(new NavigationEvents.NewItemEvent());
            return true;
        }
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A consumed event never reaches the focused view or the default key handling.
        if (interceptKeyEvent(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}

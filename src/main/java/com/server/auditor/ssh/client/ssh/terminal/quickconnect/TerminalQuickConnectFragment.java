/*
 * Adapts the quick-connect fragment for the terminal side panel. It suppresses visibility events
 * and input autofocus, and always enables suggestions. It hides the activity's tab layout while
 * started. On its first resume it also shows the initial progress view and posts a
 * TerminalReadyEvent.
 */
package com.server.auditor.ssh.client.ssh.terminal.quickconnect;

import android.view.View;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.ssh.terminal.TerminalActivity;
import com.server.auditor.ssh.client.utils.EventBusProvider;

public class TerminalQuickConnectFragment extends com.server.auditor.ssh.client.fragments.quickconnect.QuickConnectFragment {
    /**
     * Cleared after the first onResume, so each fragment instance shows the progress view and
     * posts the ready event only once.
     */
    private boolean firstResume = true;

    @Override
    protected void postVisibilityEvent(boolean visible) {

    }

    @Override
    protected boolean shouldFocusInput() {
        // The superclass result is discarded, so the input is never auto-focused here.
        super.shouldFocusInput();
        return false;
    }

    @Override
    protected boolean isSuggestionsEnabled() {
        super.isSuggestionsEnabled();
        return true;
    }

    @Override
    public void onSelectionEnd() {
        super.onSelectionEnd();
        // Refocuses the input when a selection ends, but only if the input field exists.
        if (editText != null) editText.requestFocus();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (firstResume) {
            getView().findViewById(R.id.quick_connect_initial_progress_view).setVisibility(View.VISIBLE);
            EventBusProvider.getEventBus().post(new TerminalActivity.TerminalReadyEvent());
        }
        firstResume = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The tab layout is hidden while this fragment is started and made visible again in
        // onStop, before super.onStop runs.
        getActivity().findViewById(R.id.tabLayout).setVisibility(View.GONE);
    }

    @Override
    public void onStop() {
        getActivity().findViewById(R.id.tabLayout).setVisibility(View.VISIBLE);
        super.onStop();
    }
}

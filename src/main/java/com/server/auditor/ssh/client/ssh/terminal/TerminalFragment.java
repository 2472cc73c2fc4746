package com.server.auditor.ssh.client.ssh.terminal;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.ssh.settings.TerminalSettings;
import com.valmenex.terminal.session.TerminalSession;
import com.valmenex.terminal.view.TerminalView;

/**
 * One page of the terminal screen: the terminal view of one session.
 */
public class TerminalFragment extends Fragment {

    private static final String ARG_SESSION_ID = "session_id";

    private int sessionId = -1;
    private TerminalView terminalView;

    public static TerminalFragment newInstance(int sessionId) {
        TerminalFragment fragment = new TerminalFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SESSION_ID, sessionId);
        fragment.setArguments(args);
        fragment.sessionId = sessionId;
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            sessionId = getArguments().getInt(ARG_SESSION_ID, -1);
        }
    }

    public int getSessionId() {
        return sessionId;
    }

    public Connection getConnection() {
        return SessionManager.getInstance().getActiveConnection(sessionId);
    }

    public TerminalView getTerminalView() {
        return terminalView;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        terminalView = new TerminalView(inflater.getContext());
        terminalView.setFocusableInTouchMode(true);
        root.addView(terminalView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        float density = getResources().getDisplayMetrics().scaledDensity;
        terminalView.setDensityScreen(density);

        Connection connection = getConnection();
        if (connection != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            TerminalSettings settings = new TerminalSettings(preferences, getResources().getAssets(), connection, density);
            terminalView.setTerminalSettings(settings.getFontSettings());
        }

        TerminalSession session = SessionManager.getInstance().getTerminalSession(sessionId);
        if (session != null) {
            terminalView.setTerminalSession(session);
        }
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (terminalView != null) {
            terminalView.setAttachedView(true);
            terminalView.updateSessionSize();
            terminalView.requestFocus();
        }
    }

    @Override
    public void onPause() {
        if (terminalView != null) {
            terminalView.setAttachedView(false);
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        terminalView = null;
        super.onDestroyView();
    }
}

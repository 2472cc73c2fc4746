/*
 * Shows one terminal session, identified by an integer id kept in the fragment arguments so it
 * survives recreation by the system. Building the view applies font, pinch and swipe settings from
 * the session's connection, then attaches the session and wires up word completion and clipboard
 * selection. Completion results are posted to a main-thread Handler before they touch the
 * candidate list or popup. Resume and pause mark the view attached or detached, and onDestroyView
 * releases the bottom panel and bell tone and drops the view reference that the completion
 * callbacks check for null.
 */
package com.server.auditor.ssh.client.ssh.terminal;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.PopupMenu;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.ssh.settings.TerminalSettings;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.menu.BottomPanelController;
import com.server.auditor.ssh.client.ssh.terminal.completion.CompletionPopup;
import com.server.auditor.ssh.client.ssh.terminal.completion.CompletionTable;
import com.server.auditor.ssh.client.ssh.terminal.completion.DefaultDictionary;
import com.server.auditor.ssh.client.ssh.terminal.completion.HistoryCompletionSource;
import com.server.auditor.ssh.client.utils.CommonUtils;
import com.valmenex.terminal.TerminalKey;
import com.valmenex.terminal.completion.CompletionController;
import com.valmenex.terminal.completion.CompletionEngine;
import com.valmenex.terminal.completion.CompletionSnapshot;
import com.valmenex.terminal.completion.Suggestion;
import com.valmenex.terminal.session.TerminalSession;
import com.valmenex.terminal.view.SelectionListener;
import com.valmenex.terminal.view.TerminalView;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the terminal screen: the terminal view of one session.
 */
public class TerminalFragment extends Fragment {

    /**
     * Key under which newInstance stores the session id; onCreate reads it back.
     */
    private static final String ARG_SESSION_ID = "session_id";

    /**
     * -1 means no id was supplied; it is still passed to SessionManager lookups unchanged.
     */
    private int sessionId = -1;
    private TerminalView terminalView;
    private BottomPanelController bottomPanel;
    /**
     * Created on the first bell that plays a sound, reused after that, and released in
     * onDestroyView.
     */
    private ToneGenerator bellTone;

    public static TerminalFragment newInstance(int sessionId) {
        TerminalFragment fragment = new TerminalFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SESSION_ID, sessionId);
        fragment.setArguments(args);
        // The field is also set directly so the id is usable before onCreate; after a system
        // recreation only the arguments carry it, and the field would otherwise start at -1.
        fragment.sessionId = sessionId;
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Falls back to -1 when the arguments lack the key.
            sessionId = getArguments().getInt(ARG_SESSION_ID, -1);
        }
    }

    public int getSessionId() {
        return sessionId;
    }

    /**
     * Looked up on every call rather than cached; onCreateView treats a null result as no settings
     * to apply.
     */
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

        // scaledDensity includes the user's font scale; the same value goes to the view and to
        // TerminalSettings so both scale alike.
        float density = getResources().getDisplayMetrics().scaledDensity;
        terminalView.setDensityScreen(density);

        Connection connection = getConnection();
        // Without a connection the view keeps its own default font and gesture settings.
        if (connection != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            TerminalSettings settings = new TerminalSettings(preferences, getResources().getAssets(), connection, density);
            terminalView.setTerminalSettings(settings.getFontSettings());
            // Pinch-to-zoom stays off unless the preference was stored as true.
            terminalView.setPinchIsEnabled(preferences.getBoolean(getString(R.string.settings_key_pinch_to_zoom), false));
            terminalView.setSwipeDetectorTimerTick(settings.getSwipeTimer());
        }

        // If no session exists for the id, the view is returned bare, with no session, completion
        // or clipboard wiring.
        TerminalSession session = SessionManager.getInstance().getTerminalSession(sessionId);
        if (session != null) {
            terminalView.setTerminalSession(session);
            setupCompletion(session);
            setupClipboard();
        }
        return root;
    }

    /**
     * Selection and copy/paste: a long press on the text starts a copy selection, on blank space a paste one; the
     * popup shows that group of the menu and hands the chosen item to the clipboard controller.
     */
    private void setupClipboard() {
        BottomPanelController panel = new BottomPanelController(getActivity(), getActivity().getWindow());
        // The PopupMenu is used here to inflate the clipboard menu resource, whose Menu is then
        // handed to the panel.
        PopupMenu menu = new PopupMenu(getActivity(), terminalView);
        menu.inflate(R.menu.terminal_clipboard_menu);
        panel.setMenu(menu.getMenu());
        panel.setTerminalText(terminalView.getTerminalSelectionManager());
        panel.attachView(terminalView);
        TerminalClipboardController clipboard = new TerminalClipboardController(getActivity(), terminalView);
        // The controller and panel reference each other: the panel forwards chosen items to the
        // controller, and the controller's callback calls resetMode on the panel.
        clipboard.setCallback(panel::resetMode);
        panel.setListener(clipboard);
        terminalView.setOnTerminalStatusChangedListener(new SelectionListener() {
            @Override
            public void onCopySelectionStarted(TerminalView terminalView) {
                // The mode is set before entering so the panel knows which menu group to show.
                panel.setMode(BottomPanelController.ClipboardMode.Copy);
                panel.enterCopyMode();
            }

            @Override
            public void onPasteSelectionStarted(TerminalView terminalView) {
                panel.setMode(BottomPanelController.ClipboardMode.Paste);
                panel.enterPasteMode();
            }

            @Override
            public void onSelectionMoved() {
                // Moving and completing a selection both just refresh the panel's popup.
                panel.updatePopup();
            }

            @Override
            public void onSelectionCompleted() {
                panel.updatePopup();
            }

            @Override
            public void onSelectionFinished() {
                panel.resetMode();
            }

            @Override
            public void onWordsTapped(TerminalView terminalView, ArrayList<String> single, MotionEvent event) {
                String link = single.get(0);
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link.startsWith("www.") ? "http://" + link : link)));
            }

            @Override
            public void onEdgeReached() {
                // the terminal's bell, as set in Settings
                TerminalPreferences bell = new TerminalPreferences(AdapterRegistry.getInstance().getSharedPreferences());
                Context context = TermiusApplication.getAppContext();
                // Vibration and sound are checked separately, so with both options on a bell both
                // vibrates for 100 ms and beeps.
                if (bell.isBellSettings() && bell.isBellVibration()) {
                    ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(100);
                }
                if (bell.isBellSettings() && bell.isBellSound()) {
                    if (bellTone == null) {
                        bellTone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
                    }
                    bellTone.startTone(ToneGenerator.TONE_PROP_BEEP, 100);
                }
            }

            @Override
            public void onEmptyTap(TerminalView terminalView) {
                // A tap on empty terminal space brings up the soft keyboard.
                CommonUtils.showKeyboard(getActivity());
            }

            // The remaining callbacks are empty and ignore their events.
            @Override
            public void onModifierChanged(TerminalView terminalView, TerminalKey key, boolean b) {
            }

            @Override
            public void onGestureKeyPressed(String key) {
            }

            @Override
            public void onCursorMoved(int row, int column, int rows, int columns) {
            }

            @Override
            public void onKeyboardStateChanged(TerminalView terminalView, boolean keyboardShowing) {
            }

            @Override
            public void onFontSizeChanged(TerminalView terminalView) {
            }

            @Override
            public void onOutOfMemory() {
            }
        });
        // Kept so onDestroyView can release it.
        bottomPanel = panel;
    }

    /**
     * Completion of the typed word from the command history and the dictionary: the session's controller reports
     * its candidates (on the parser thread), the popup lists them, choosing one types the rest of it.
     */
    private void setupCompletion(TerminalSession session) {
        // The engine is a shared singleton, so each fragment that builds its view sets the same
        // three sources again.
        CompletionEngine engine = CompletionEngine.getInstance();
        engine.setBaseSource(HistoryCompletionSource.getInstance());
        engine.setUnknownSource(DefaultDictionary.getInstance());
        engine.setFallbackSource(DefaultDictionary.getInstance());

        // The table holds this list by reference; onSnapshot changes it in place and then calls
        // table.refresh, so the list must not be replaced.
        List<Suggestion> candidates = new ArrayList<>();
        CompletionTable table = new CompletionTable(candidates);
        CompletionPopup popup = new CompletionPopup(getActivity(), table);
        CompletionController controller = new CompletionController();
        // The view, table and popup are touched only inside runnables posted to this main-looper
        // handler.
        Handler main = new Handler(Looper.getMainLooper());
        // Choosing an item resets the controller, then types only the part past what is already
        // typed: with "git ch" typed and "git checkout" chosen, "eckout" is sent; a candidate that
        // does not start with the typed text sends nothing.
        table.setListener(position -> {
            CompletionSnapshot snapshot = session.getBuffer().getCursor();
            String text = table.getItem(position).toString();
            controller.resetState();
            if (snapshot != null && text.startsWith(snapshot.getText()) && terminalView != null) {
                terminalView.sendText(text.substring(snapshot.getText().length()));
            }
        });
        // The session's OS type goes to the controller; the value source below gives 0 when
        // autocomplete is unavailable, otherwise the stored int, which also defaults to 0.
        controller.setTransportType(session.getOSType());
        // on while the AUTOCOMPLETE key is on (premium only)
        controller.setCountSource(() -> AppSettings.getInstance().isAutocompleteAvailable()
                ? AdapterRegistry.getInstance().getSharedPreferences().getInt("key_autocomplete_state", 0) : 0);
        controller.setListener(new CompletionController.CompletionListener() {
            @Override
            public void onSnapshot(CompletionSnapshot snapshot) {
                main.post(() -> {
                    // Records the snapshot on the session buffer before the list is rebuilt.
                    session.getBuffer().setCursorPosition(snapshot);
                    candidates.clear();
                    // At most three candidates are shown: five give the first three, two give
                    // both, none gives an empty list and a dismissed popup.
                    candidates.addAll(snapshot.getCandidates().subList(0, Math.min(3, snapshot.getCandidates().size())));
                    // The highlight covers as many characters as the typed text, marking the
                    // matched prefix.
                    table.setHighlightLength(snapshot.getText().length());
                    table.refresh();
                    // The popup is also dismissed when the view is gone, since show needs it as
                    // the anchor.
                    if (candidates.isEmpty() || terminalView == null) {
                        popup.dismiss();
                    } else {
                        popup.show(candidates.size(), terminalView);
                    }
                });
            }

            @Override
            public void onClear() {
                main.post(() -> {
                    // Passing null clears the recorded snapshot from the buffer.
                    session.getBuffer().setCursorPosition(null);
                    popup.dismiss();
                });
            }
        });
        // The controller is handed to the session only after its listener is set, so every
        // callback it makes reaches a listener.
        session.setCompletionController(controller);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (terminalView != null) {
            // Marked attached, then the session is resized to the view's current size, which may
            // have changed while paused, and focus is taken for key input.
            terminalView.setAttachedView(true);
            terminalView.updateSessionSize();
            terminalView.requestFocus();
        }
    }

    @Override
    public void onPause() {
        if (terminalView != null) {
            // Marked detached before the base class pauses.
            terminalView.setAttachedView(false);
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        if (bottomPanel != null) {
            bottomPanel.release();
            bottomPanel = null;
        }
        if (bellTone != null) {
            bellTone.release();
            bellTone = null;
        }
        // Cleared so completion runnables and the item listener that run later see null and skip
        // the view.
        terminalView = null;
        super.onDestroyView();
    }
}

/*
 * Runs the terminal screen around SessionManager's terminal sessions. sessionIds holds the shown
 * session ids in page order, and TerminalPagerAdapter, the tab bar and DrawerPanelController all
 * follow that order. onCreate builds the views in code, fills sessionIds from the active
 * connections and the intent's id, then wires the pager, tabs, side panel and the additional
 * keyboard row. While started, the activity takes ConnectionEntry events to add or show a page and
 * CloseRequest events to remove one, finishing when none is left. It also takes fingerprint
 * gestures, focus requests and accelerometer shakes. Keys from the row, its popups, volume keys,
 * shakes and gestures go through sendKey or sendBinding to the current page's terminal view, which
 * holds the one-shot Ctrl and Alt state.
 */
package com.server.auditor.ssh.client.ssh.terminal;

import android.accessibilityservice.FingerprintGestureController;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.SshBaseFragmentActivity;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.ShortcutsTrainDBModel;
import com.server.auditor.ssh.client.fragments.shortcuts.ShortcutsTrainHelper;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.session.state.CloseRequest;
import com.server.auditor.ssh.client.session.state.ConnectionEntry;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyGroup;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyTag;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyTextView;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyTextViewStyler;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyboardLayouts;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.popup.ArrowKeysPopup;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.popup.FunctionKeysPopup;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.tabs.TabBarController;
import com.server.auditor.ssh.client.ssh.terminal.panel.SidePanelController;
import com.server.auditor.ssh.client.ssh.terminal.sidepanel.DrawerPanelController;
import com.server.auditor.ssh.client.ssh.terminal.sidepanel.SidePanelFragment;
import com.server.auditor.ssh.client.utils.EventBusProvider;
import com.server.auditor.ssh.client.utils.FingerprintGestureEvent;
import com.server.auditor.ssh.client.utils.HotkeyMatcher;
import com.valmenex.terminal.KeyBinding;
import com.valmenex.terminal.TerminalKey;
import com.valmenex.terminal.completion.AutocompleteStateChangedEvent;
import com.valmenex.terminal.session.TerminalSession;
import com.valmenex.terminal.session.type.SessionType;
import com.valmenex.terminal.view.TerminalView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The terminal screen: one page per open terminal session with tabs to switch between them,
 * the additional keyboard row (keys of the shortcuts train) and the side panel (snippets, SFTP, quick connect).
 * Started by {@link com.server.auditor.ssh.client.ssh.ConnectionLauncher} with the session id in "parameter_history".
 */
public class TerminalActivity extends SshBaseFragmentActivity implements TerminalPagerAdapter.OnPageInstantiatedListener {

    /**
     * A missing extra reads as -1. collectTerminalSessions and showSession ignore negative ids,
     * and onCreate then shows page 0.
     */
    public static final String EXTRA_SESSION_ID = "parameter_history";

    /** Posted when a terminal page or a side panel page is shown and ready for input. */
    public static class TerminalReadyEvent {
    }

    /**
     * Maps additional-keyboard labels to terminal keys. sendKey checks this map after its own
     * switch cases and before the "^X" and single-character forms. F1 to F4 use the plain keys and
     * F5 to F12 the XTERM variants.
     */
    private static final Map<String, TerminalKey> TERMINAL_KEYS = new HashMap<>();

    static {
        TERMINAL_KEYS.put("Esc", TerminalKey.Key_Esc);
        TERMINAL_KEYS.put("Enter", TerminalKey.Key_Return);
        TERMINAL_KEYS.put("Backspace", TerminalKey.Key_BackSpace);
        TERMINAL_KEYS.put("Del", TerminalKey.Key_Delete);
        TERMINAL_KEYS.put("Ins", TerminalKey.Key_Insert);
        TERMINAL_KEYS.put("PgUp", TerminalKey.Key_Page_Up);
        TERMINAL_KEYS.put("PgDn", TerminalKey.Key_Page_Down);
        TERMINAL_KEYS.put("F1", TerminalKey.Key_F1);
        TERMINAL_KEYS.put("F2", TerminalKey.Key_F2);
        TERMINAL_KEYS.put("F3", TerminalKey.Key_F3);
        TERMINAL_KEYS.put("F4", TerminalKey.Key_F4);
        TERMINAL_KEYS.put("F5", TerminalKey.Key_F5_XTERM);
        TERMINAL_KEYS.put("F6", TerminalKey.Key_F6_XTERM);
        TERMINAL_KEYS.put("F7", TerminalKey.Key_F7_XTERM);
        TERMINAL_KEYS.put("F8", TerminalKey.Key_F8_XTERM);
        TERMINAL_KEYS.put("F9", TerminalKey.Key_F9_XTERM);
        TERMINAL_KEYS.put("F10", TerminalKey.Key_F10_XTERM);
        TERMINAL_KEYS.put("F11", TerminalKey.Key_F11_XTERM);
        TERMINAL_KEYS.put("F12", TerminalKey.Key_F12_XTERM);
    }

    /**
     * Index i is pager position i. Every add or remove here is paired with the same change in
     * pagerAdapter at the same index, and tabs and the side panel read positions through this
     * list.
     */
    private final List<Integer> sessionIds = new ArrayList<>();
    /**
     * Holds the Ctrl, Alt and autocomplete key views by label, so refreshStateKeys can draw their
     * state; it is cleared and refilled by populateKeysRow.
     */
    private final Map<String, KeyTextView> stateKeys = new HashMap<>();

    private DrawerLayout drawerLayout;
    private ViewPager viewPager;
    private TerminalPagerAdapter pagerAdapter;
    private TabBarController tabBarController;
    private DrawerPanelController panelController;
    private SidePanelFragment sidePanelFragment;
    private LinearLayout keysRow;
    private View sidePanelContainer;
    private ArrowKeysPopup arrowKeysPopup;
    private FunctionKeysPopup functionKeysPopup;
    /**
     * Read once in onCreate, so a changed style shows only in a newly created activity.
     */
    private String styleName;
    /**
     * Rebuilt on each onStart, so settings changed elsewhere apply when the screen comes back. The
     * shake, volume and gesture handlers read their bindings from it.
     */
    private TerminalPreferences terminalPreferences;
    /**
     * The elapsedRealtime of the last shake that was acted on, used for the 500 ms gap.
     */
    private long lastShakeTime;

    // A shake: the acceleration (in g) goes past the threshold of the shake sensitivity setting
    private final SensorEventListener shakeListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Each axis is divided by standard gravity, so a device at rest gives a magnitude near
            // 1. A reading of (0, 0, 19.6 m/s²) gives about 2.0 and fires only if the threshold is
            // below that.
            float x = event.values[0] / SensorManager.GRAVITY_EARTH;
            float y = event.values[1] / SensorManager.GRAVITY_EARTH;
            float z = event.values[2] / SensorManager.GRAVITY_EARTH;
            // Readings within 500 ms of the last acted-on shake are ignored, so one movement that
            // stays over the threshold for several readings sends the action once.
            if (Math.sqrt(x * x + y * y + z * z) > terminalPreferences.getShakeThreshold()
                    && SystemClock.elapsedRealtime() - lastShakeTime > 500) {
                lastShakeTime = SystemClock.elapsedRealtime();
                sendBinding(terminalPreferences.getShakeAction());
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The style falls back to "Material Light". It picks the key row background in
        // createContentView, the tab colours, and the key styles.
        styleName = preferences.getString("terminal_style_setting", "Material Light");

        // The views must exist first, because the pager, tab bar controller, keys row and panel
        // container used below are created in createContentView.
        setContentView(createContentView());

        int sessionId = getIntent().getIntExtra(EXTRA_SESSION_ID, -1);
        // sessionIds is filled before the adapter is made, because the adapter is given this list
        // and the requested id.
        collectTerminalSessions(sessionId);

        pagerAdapter = new TerminalPagerAdapter(getSupportFragmentManager(), this, sessionIds, sessionId, this);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // A page change points the side panel at that page's session and redraws the tabs.
                updatePanelSession(position);
                tabBarController.refreshTabs();
            }
        });

        tabBarController.setTerminalPages(pagerAdapter);
        tabBarController.setupWithPager(viewPager);
        tabBarController.applyColorTheme(styleName);
        // Quick connect opens the QC panel; openSidePanel lets that type through even with no
        // sessions.
        tabBarController.setQuickConnectListener(v -> openSidePanel(SidePanelController.SidePanelType.QC));

        setupSidePanel();
        populateKeysRow();

        // A requested id that is not in the list gives -1, which Math.max turns into page 0.
        // Position 0 needs no move, since the pager starts there.
        int position = sessionIds.indexOf(sessionId);
        if (position > 0) {
            viewPager.setCurrentItem(position, false);
        }
        updatePanelSession(Math.max(position, 0));
    }

    private View createContentView() {
        drawerLayout = new DrawerLayout(this);
        drawerLayout.setId(R.id.drawer_layout);

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);

        FrameLayout tabsContainer = createTabsContainer();
        // a fixed height: the tab background view (match_parent) would take the whole screen under wrap_content
        content.addView(tabsContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));

        viewPager = new ViewPager(this);
        viewPager.setId(R.id.view_pager);
        // A height of 0 with weight 1 gives the pager all the height that the tabs and the key row
        // leave.
        content.addView(viewPager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        HorizontalScrollView keysScroll = new HorizontalScrollView(this);
        keysScroll.setHorizontalScrollBarEnabled(false);
        keysRow = new LinearLayout(this);
        keysRow.setOrientation(LinearLayout.HORIZONTAL);
        keysRow.setGravity(Gravity.CENTER_VERTICAL);
        keysScroll.addView(keysRow);
        // Only the exact name "Material Light" gets the light background; any other style name
        // gets the dark one.
        keysScroll.setBackgroundResource("Material Light".equals(styleName)
                ? R.color.additional_keyboard_background_color_light
                : R.color.additional_keyboard_background_color_dark);
        content.addView(keysScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        drawerLayout.addView(content, new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // The side panel is a drawer at the end edge, with its width from side_panel_width and a
        // white background. Its id is the container that setupSidePanel fills with
        // SidePanelFragment.
        FrameLayout panel = new FrameLayout(this);
        panel.setId(R.id.container_bottom_panel);
        DrawerLayout.LayoutParams panelParams = new DrawerLayout.LayoutParams(
                (int) getResources().getDimension(R.dimen.side_panel_width), ViewGroup.LayoutParams.MATCH_PARENT);
        panelParams.gravity = GravityCompat.END;
        panel.setBackgroundColor(0xFFFFFFFF);
        drawerLayout.addView(panel, panelParams);
        sidePanelContainer = panel;

        // Built after createTabsContainer has given the tab views their ids.
        tabBarController = new TabBarController(this, tabsContainer);
        return drawerLayout;
    }

    /**
     * Stacks a full-size background view under a row holding the scrollable TabLayout, a 1 dp
     * shadow view and the quick connect button. The TabLayout takes the width the other two leave.
     */
    private FrameLayout createTabsContainer() {
        FrameLayout container = new FrameLayout(this);

        View background = new View(this);
        background.setId(R.id.tabs_background_view);
        container.addView(background, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);

        TabLayout tabLayout = new TabLayout(this);
        tabLayout.setId(R.id.terminal_tab_layout);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        row.addView(tabLayout, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        View shadow = new View(this);
        shadow.setId(R.id.terminal_quick_connect_shadow);
        row.addView(shadow, new LinearLayout.LayoutParams(dp(1), ViewGroup.LayoutParams.MATCH_PARENT));

        FrameLayout quickConnectLayout = new FrameLayout(this);
        quickConnectLayout.setId(R.id.terminal_quick_connect_layout);
        TextView quickConnect = new TextView(this);
        quickConnect.setId(R.id.terminal_quick_connect);
        quickConnect.setContentDescription(getString(R.string.quick_connect_title));
        quickConnect.setGravity(Gravity.CENTER);
        quickConnect.setPadding(dp(12), 0, dp(12), 0);
        quickConnectLayout.addView(quickConnect, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        row.addView(quickConnectLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        container.addView(row, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return container;
    }

    private int dp(int value) {
        // Converts dp to pixels for this display and truncates to int; for example, 48 dp at
        // density 2.0 gives 96 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * Keeps only active connections that have a terminal session, in SessionManager's order, and
     * skips repeated ids. The requested id is appended last if it has a terminal session and is
     * not in the list yet.
     */
    private void collectTerminalSessions(int requestedSessionId) {
        sessionIds.clear();
        List<ActiveConnection> connections = SessionManager.getInstance().getActiveConnections();
        if (connections != null) {
            for (ActiveConnection connection : connections) {
                int id = (int) connection.getId();
                if (SessionManager.getInstance().getTerminalSession(id) != null && !sessionIds.contains(id)) {
                    sessionIds.add(id);
                }
            }
        }
        if (requestedSessionId >= 0 && !sessionIds.contains(requestedSessionId)
                && SessionManager.getInstance().getTerminalSession(requestedSessionId) != null) {
            sessionIds.add(requestedSessionId);
        }
    }

    private void setupSidePanel() {
        // The click callback closes the drawer at the end edge, and the drawer listener reacts
        // once the drawer has opened.
        panelController = new DrawerPanelController(this, v -> drawerLayout.closeDrawer(GravityCompat.END),
                drawerLayout, new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                // the panel is in view: e.g. quick connect loads its suggestions now
                sidePanelFragment.onSelectionEnd();
            }
        });
        sidePanelFragment = new SidePanelFragment();
        sidePanelFragment.setManager(panelController);
        // commitAllowingStateLoss lets the panel be added even after the activity's state was
        // saved, though such a commit is not kept in the saved state.
        getSupportFragmentManager().beginTransaction()
                .replace(sidePanelContainer.getId(), sidePanelFragment)
                .commitAllowingStateLoss();
        // The task is posted so it runs after the commit above, which is applied asynchronously,
        // and only then is isAdded checked.
        drawerLayout.post(() -> {
            // the snippets panel belongs to a session: shown once there is one
            if (sidePanelFragment.isAdded() && !sessionIds.isEmpty()) {
                sidePanelFragment.showCurrentPanel();
            }
        });
    }

    private void openSidePanel(SidePanelController.SidePanelType type) {
        // With no sessions, only a QC request switches the panel's content. The drawer opens in
        // every case, showing whatever panel it already had.
        if (sidePanelFragment != null && sidePanelFragment.isAdded()
                && (type == SidePanelController.SidePanelType.QC || !sessionIds.isEmpty())) {
            sidePanelFragment.showPanel(type);
        }
        drawerLayout.openDrawer(GravityCompat.END);
    }

    private void updatePanelSession(int position) {
        // An out-of-range position leaves the panel on its previous session; with no sessions,
        // every position is out of range.
        if (position < 0 || position >= sessionIds.size()) {
            return;
        }
        int sessionId = sessionIds.get(position);
        panelController.setSessionId(sessionId);
        panelController.setConnection(SessionManager.getInstance().getActiveConnection(sessionId));
    }

    // Additional keyboard

    private List<KeyGroup> loadKeyGroups() {
        List<ShortcutsTrainDBModel> models = AdapterRegistry.getInstance().getShortcutsTrainDbAdapter().getItemList(null);
        // A missing or empty shortcuts list is seeded with the defaults and read once more. If
        // that still yields nothing, the key row stays empty.
        if (models == null || models.isEmpty()) {
            ShortcutsTrainHelper.seedDefaultShortcuts(true);
            models = AdapterRegistry.getInstance().getShortcutsTrainDbAdapter().getItemList(null);
        }
        List<KeyGroup> groups = new ArrayList<>();
        if (models != null) {
            for (ShortcutsTrainDBModel model : models) {
                groups.add(new KeyGroup(model));
            }
        }
        return groups;
    }

    private void populateKeysRow() {
        keysRow.removeAllViews();
        stateKeys.clear();
        int keyWidth = dp(50);
        int keyHeight = dp(38);
        int spacing = dp(3);
        int position = 0;
        for (KeyGroup group : loadKeyGroups()) {
            for (String key : group.getKeys()) {
                // Empty labels are skipped and do not use a position, so positions count only the
                // keys shown. Groups [Esc, "", Tab] give Esc position 0 and Tab position 1.
                if (TextUtils.isEmpty(key)) {
                    continue;
                }
                KeyTextView keyView = new KeyTextView(this);
                keyView.setGravity(Gravity.CENTER);
                keyView.setMaxLines(1);
                keyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.0f);
                KeyTextViewStyler.applyStyle(styleName, keyView);
                KeyTextViewStyler.bindKey(styleName, keyView, key, position);
                keyView.setTag(new KeyTag(position, key));
                keyView.setOnClickListener(v -> onAdditionalKey(key, (KeyTextView) v));
                // Each key is a fixed 50×38 dp, with 3 dp margins on every side but the right.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(keyWidth, keyHeight);
                params.setMargins(spacing, spacing, 0, spacing);
                keysRow.addView(keyView, params);
                // Only these three labels keep a toggled state, so only they are tracked. If a
                // label appears twice, the later view replaces the earlier one in the map.
                if (KeyboardLayouts.CTRL.equals(key) || KeyboardLayouts.ALT.equals(key)
                        || KeyboardLayouts.AUTOCOMPLETE.equals(key)) {
                    stateKeys.put(key, keyView);
                }
                position++;
            }
        }
        // Run last, so the new views show the current page's Ctrl and Alt state and the stored
        // autocomplete state.
        refreshStateKeys();
    }

    /**
     * With no current terminal view, Ctrl and Alt are drawn as not pressed. Autocomplete comes
     * from the stored preference regardless of the page.
     */
    private void refreshStateKeys() {
        TerminalView view = getCurrentTerminalView();
        KeyTextView ctrl = stateKeys.get(KeyboardLayouts.CTRL);
        if (ctrl != null) {
            ctrl.setState(view != null && view.isCtrlActive()
                    ? KeyTextView.AutocompleteState.Pressed : KeyTextView.AutocompleteState.Initial);
        }
        KeyTextView alt = stateKeys.get(KeyboardLayouts.ALT);
        if (alt != null) {
            alt.setState(view != null && view.isAltActive()
                    ? KeyTextView.AutocompleteState.Pressed : KeyTextView.AutocompleteState.Initial);
        }
        KeyTextView autocomplete = stateKeys.get(KeyboardLayouts.AUTOCOMPLETE);
        if (autocomplete != null) {
            autocomplete.setState(getAutocompleteState());
        }
    }

    private KeyTextView.AutocompleteState getAutocompleteState() {
        int ordinal = AdapterRegistry.getInstance().getSharedPreferences()
                .getInt("key_autocomplete_state", KeyTextView.AutocompleteState.Initial.ordinal());
        KeyTextView.AutocompleteState[] states = KeyTextView.AutocompleteState.values();
        // The state is stored as its enum ordinal. A stored value outside 0 to length-1 falls back
        // to Initial, and reordering the enum changes what stored values mean.
        return ordinal >= 0 && ordinal < states.length ? states[ordinal] : KeyTextView.AutocompleteState.Initial;
    }

    private View.OnTouchListener createPopupKeyListener() {
        return (v, event) -> {
            // Popup keys act when the finger lifts: the tag's key is sent and then performClick
            // runs. Returning false leaves the view's own touch handling in place.
            if (event.getAction() == MotionEvent.ACTION_UP && v.getTag() instanceof KeyTag) {
                sendKey(((KeyTag) v.getTag()).getKey());
                v.performClick();
            }
            return false;
        };
    }

    private void onAdditionalKey(String key, KeyTextView keyView) {
        TerminalView view = getCurrentTerminalView();
        if (KeyboardLayouts.CTRL.equals(key)) {
            // Ctrl and Alt flip on the current view. With no view, the press only redraws the
            // state keys.
            if (view != null) {
                view.setUseCtrl(!view.isCtrlActive(), false);
            }
            refreshStateKeys();
        } else if (KeyboardLayouts.ALT.equals(key)) {
            if (view != null) {
                view.setUseAlt(!view.isAltActive(), false);
            }
            refreshStateKeys();
        } else if (KeyboardLayouts.AUTOCOMPLETE.equals(key)) {
            // Autocomplete toggles between Initial and Pressed and is saved in preferences, so it
            // holds across pages. The event tells subscribers the setting changed.
            KeyTextView.AutocompleteState newState = getAutocompleteState() == KeyTextView.AutocompleteState.Initial
                    ? KeyTextView.AutocompleteState.Pressed : KeyTextView.AutocompleteState.Initial;
            AdapterRegistry.getInstance().getSharedPreferences().edit()
                    .putInt("key_autocomplete_state", newState.ordinal()).apply();
            EventBusProvider.getEventBus().post(new AutocompleteStateChangedEvent());
            refreshStateKeys();
        } else if (KeyboardLayouts.ARROWS.equals(key)) {
            // Each popup is made once and reused. Each press gives it the current view and then
            // toggles it: a shown popup closes, and a hidden one opens with its key marked
            // pressed.
            if (arrowKeysPopup == null) {
                arrowKeysPopup = new ArrowKeysPopup(this);
                arrowKeysPopup.setTouchListener(createPopupKeyListener());
            }
            arrowKeysPopup.setTerminalView(view);
            if (arrowKeysPopup.isShowing()) {
                arrowKeysPopup.dismiss();
            } else {
                keyView.setState(KeyTextView.AutocompleteState.Pressed);
                arrowKeysPopup.show(keyView);
            }
        } else if (KeyboardLayouts.FUNCTION_KEYS.equals(key)) {
            if (functionKeysPopup == null) {
                functionKeysPopup = new FunctionKeysPopup(this);
                functionKeysPopup.setTouchListener(createPopupKeyListener());
            }
            functionKeysPopup.setTerminalView(view);
            if (functionKeysPopup.isShowing()) {
                functionKeysPopup.dismiss();
            } else {
                keyView.setState(KeyTextView.AutocompleteState.Pressed);
                functionKeysPopup.show(keyView);
            }
        } else {
            // Every other label is sent as a key through sendKey.
            sendKey(key);
        }
    }

    /**
     * Sends one key of the additional keyboard to the current session, with Ctrl/Alt when they are on.
     */
    private void sendKey(String key) {
        TerminalView view = getCurrentTerminalView();
        // No current view or session means the key is dropped and the Ctrl and Alt state is left
        // as it was.
        if (view == null || view.getTerminalSession() == null) {
            return;
        }
        TerminalSession session = view.getTerminalSession();
        switch (key) {
            // Arrows, Home and End go through the view's own methods, so this method does not pass
            // Ctrl or Alt to them.
            case "Up":
                view.onArrowUp();
                break;
            case "Down":
                view.onArrowDown();
                break;
            case "Left":
                view.onArrowLeft();
                break;
            case "Right":
                view.onArrowRight();
                break;
            case "Home":
                view.onHome();
                break;
            case "End":
                view.onEnd();
                break;
            case "Tab":
                // Tab and Space go through sendChar, so an active Ctrl or Alt is applied to them.
                sendChar(view, session, '\t');
                break;
            case "Space":
                sendChar(view, session, ' ');
                break;
            default:
                TerminalKey terminalKey = TERMINAL_KEYS.get(key);
                if (terminalKey != null) {
                    view.sendKey(terminalKey);
                } else if (key.length() == 2 && key.charAt(0) == '^') {
                    session.sendChar(Character.toLowerCase(key.charAt(1)), true, false);
                } else if (key.length() == 1) {
                    // Other single characters follow the Ctrl and Alt state, and longer labels not
                    // found in TERMINAL_KEYS are typed as text.
                    sendChar(view, session, key.charAt(0));
                } else {
                    view.sendText(key);
                }
                break;
        }
        // Ctrl and Alt last for one key: after any key sent here, both are turned off and the
        // state keys are redrawn.
        if (view.isCtrlActive() || view.isAltActive()) {
            view.setUseCtrl(false, false);
            view.setUseAlt(false, false);
        }
        refreshStateKeys();
    }

    private void sendChar(TerminalView view, TerminalSession session, char ch) {
        // With either modifier on, the character goes to the session with both flags. Otherwise it
        // is typed as plain text.
        if (view.isCtrlActive() || view.isAltActive()) {
            session.sendChar(ch, view.isCtrlActive(), view.isAltActive());
        } else {
            view.sendText(String.valueOf(ch));
        }
    }

    // Pages

    private TerminalFragment getCurrentPage() {
        // Returns null before onCreate has set the pager and adapter.
        if (pagerAdapter == null || viewPager == null) {
            return null;
        }
        return pagerAdapter.getFragmentAt(viewPager.getCurrentItem());
    }

    private TerminalView getCurrentTerminalView() {
        TerminalFragment page = getCurrentPage();
        return page != null ? page.getTerminalView() : null;
    }

    /**
     * The address of the SSH session shown now, or an empty URI when none is.
     */
    public URI getSshUri() {
        TerminalFragment page = getCurrentPage();
        Connection connection = page != null ? page.getConnection() : null;
        // Only an ssh scheme counts, in any letter case, so a page with another scheme or no URI
        // gives the empty URI.
        if (connection != null && connection.getUri() != null
                && "ssh".equalsIgnoreCase(connection.getUri().getScheme())) {
            return connection.getUri();
        }
        return URI.create("");
    }

    @Override
    public void onPageInstantiated(int position) {
        if (tabBarController != null) {
            // The tab refresh is posted, so it runs after the adapter has finished instantiating
            // the page.
            viewPager.post(() -> tabBarController.refreshTabs());
        }
    }

    private void showSession(int sessionId) {
        if (sessionId < 0) {
            return;
        }
        // An id already in the list is just shown. A new id with a live terminal session is
        // appended to both sessionIds and the adapter, keeping their indices equal, and an id
        // without one is ignored.
        int position = sessionIds.indexOf(sessionId);
        if (position < 0) {
            if (SessionManager.getInstance().getTerminalSession(sessionId) == null) {
                return;
            }
            sessionIds.add(sessionId);
            pagerAdapter.addTerminalFragment(sessionId);
            position = sessionIds.size() - 1;
        }
        viewPager.setCurrentItem(position, true);
        updatePanelSession(position);
        tabBarController.refreshTabs();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newest intent and its session id.
        setIntent(intent);
        showSession(intent.getIntExtra(EXTRA_SESSION_ID, -1));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The isRegistered check matters because EventBus throws when the same subscriber
        // registers twice.
        if (!EventBusProvider.getEventBus().isRegistered(this)) {
            EventBusProvider.getEventBus().register(this);
        }
        // the sessions that closed while the screen was stopped: their CloseRequest did not reach it
        for (int sessionId : new ArrayList<>(sessionIds)) {
            if (SessionManager.getInstance().getTerminalSession(sessionId) == null) {
                onCloseRequest(new CloseRequest(SessionType.Terminal, sessionId));
            }
        }
        terminalPreferences = new TerminalPreferences(PreferenceManager.getDefaultSharedPreferences(this));
        // Passing FLAG_KEEP_SCREEN_ON as the mask also clears the flag when the setting is off, so
        // turning the setting off takes effect on the next start.
        getWindow().setFlags(terminalPreferences.isPreventSleeping() ? WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON : 0,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The accelerometer is registered only when a shake action is enabled, and onStop
        // unregisters it either way.
        if (terminalPreferences.getShakeAction().isEnabled()) {
            SensorManager sensors = (SensorManager) getSystemService(SENSOR_SERVICE);
            sensors.registerListener(shakeListener, sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_UI);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The state keys are redrawn on every resume, against whichever terminal view is current
        // then.
        refreshStateKeys();
    }

    @Override
    protected void onStop() {
        // Events posted while stopped are missed; onStart's check for closed sessions covers the
        // closes among them.
        EventBusProvider.getEventBus().unregister(this);
        ((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(shakeListener);
        super.onStop();
    }

    /**
     * The volume keys send their bindings; the hotkey set in Settings with ←/→ switches tabs (the terminal view
     * leaves those to the activity).
     */
    @Override
    protected boolean interceptKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Only key-down events act; all other actions return false and pass on.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // A volume key is consumed only when sendBinding returns true, meaning the binding is
            // enabled and a session is shown. Otherwise it is left unhandled.
            return sendBinding(terminalPreferences.getVolumeUpAction());
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return sendBinding(terminalPreferences.getVolumeDownAction());
        } else if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
                && HotkeyMatcher.isHotkeyPressed(event)) {
            switchTab(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1);
            return true;
        }
        return false;
    }

    /** Moves to the next tab (step 1) or the previous one (step -1). */
    private void switchTab(int step) {
        // ViewPager clamps the target index, so stepping past the first or last tab stays on that
        // tab.
        viewPager.setCurrentItem(viewPager.getCurrentItem() + step);
    }

    /**
     * Acts on a binding (volume keys, shake, fingerprint gestures): a control action on the terminal screen,
     * any other key is sent to the current session.
     */
    private boolean sendBinding(KeyBinding binding) {
        TerminalView view = getCurrentTerminalView();
        // Returns false, leaving the event unhandled, when the binding is disabled or no session
        // is shown.
        if (!binding.isEnabled() || view == null || view.getTerminalSession() == null) {
            return false;
        }
        KeyBinding.ControlAction action = binding.getControlAction();
        // A binding with no control action is a key for the session.
        if (action == null) {
            view.getTerminalSession().sendSpecialKey(binding);
        } else if (action == KeyBinding.ControlAction.IncreaseFontSize) {
            view.increaseFontSize();
        } else if (action == KeyBinding.ControlAction.DecreaseFontSize) {
            view.decreaseFontSize();
        } else if (action == KeyBinding.ControlAction.Close) {
            SessionManager.getInstance().closeSession(sessionIds.get(viewPager.getCurrentItem()), true);
        } else if (action == KeyBinding.ControlAction.Hide) {
            finish();
        } else if (action == KeyBinding.ControlAction.ScrollUp) {
            // Scrolls by one screen, using the view's row count, negative to go up.
            view.scrollTerminal(-view.getRows(), false, false);
        } else if (action == KeyBinding.ControlAction.ScrollDown) {
            view.scrollTerminal(view.getRows(), true, false);
        } else if (action == KeyBinding.ControlAction.SwipeRight || action == KeyBinding.ControlAction.SwipeLeft) {
            switchTab(action == KeyBinding.ControlAction.SwipeRight ? 1 : -1);
        }
        // Every enabled binding with a session counts as handled, even a control action that none
        // of the branches above matches.
        return true;
    }

    @Override
    protected void onDestroy() {
        // Shown popups are dismissed so their windows do not outlive the activity.
        if (arrowKeysPopup != null) {
            arrowKeysPopup.dismiss();
        }
        if (functionKeysPopup != null) {
            functionKeysPopup.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back closes the side panel first; only when the panel is closed does it leave the
        // screen.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.END)) {
            drawerLayout.closeDrawer(GravityCompat.END);
        } else {
            super.onBackPressed();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectionEntry(ConnectionEntry entry) {
        // Only terminal entries open or show a page here.
        if (entry.sessionType == SessionType.Terminal) {
            showSession(entry.sessionId);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCloseRequest(CloseRequest request) {
        if (request.type != SessionType.Terminal) {
            return;
        }
        int position = sessionIds.indexOf(request.connectionId);
        // A close for an id without a page is ignored.
        if (position < 0) {
            return;
        }
        // Removing at the same index from sessionIds and from the adapter keeps page i matched
        // with sessionIds[i].
        sessionIds.remove(position);
        pagerAdapter.removeTerminalFragment(position);
        // When the last session closes, the screen finishes.
        if (sessionIds.isEmpty()) {
            finish();
        } else {
            // The panel follows whichever page is current after the removal.
            updatePanelSession(viewPager.getCurrentItem());
            tabBarController.refreshTabs();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFingerprintGesture(FingerprintGestureEvent event) {
        // Each of the four swipe directions sends its own binding, and any other gesture is
        // ignored.
        if (event.gesture == FingerprintGestureController.FINGERPRINT_GESTURE_SWIPE_UP) {
            sendBinding(terminalPreferences.getFingerprintUpAction());
        } else if (event.gesture == FingerprintGestureController.FINGERPRINT_GESTURE_SWIPE_DOWN) {
            sendBinding(terminalPreferences.getFingerprintDownAction());
        } else if (event.gesture == FingerprintGestureController.FINGERPRINT_GESTURE_SWIPE_LEFT) {
            sendBinding(terminalPreferences.getFingerprintLeftAction());
        } else if (event.gesture == FingerprintGestureController.FINGERPRINT_GESTURE_SWIPE_RIGHT) {
            sendBinding(terminalPreferences.getFingerprintRightAction());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTerminalReady(TerminalReadyEvent event) {
        TerminalView view = getCurrentTerminalView();
        // Focus goes to the terminal only while the side panel is closed, so input typed into the
        // panel stays there.
        if (view != null && !drawerLayout.isDrawerOpen(GravityCompat.END)) {
            view.requestFocus();
        }
    }
}

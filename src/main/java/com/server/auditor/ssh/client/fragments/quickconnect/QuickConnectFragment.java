/*
 * A side panel where the user types a quick-connect expression such as "ssh user@host -p 2222" or
 * "telnet -l user host 2323". Each text change filters the child suggestions fragment and parses
 * the text into a URI, and the connect button is enabled only while that URI exists. The connect
 * button, Enter or Done, or a suggestion click builds an ActiveConnection and starts it through
 * ConnectionLauncher, which reports the session id to the listener. The fragment is on the event
 * bus from onCreate to onDestroy and passes session-created events to the listener on the UI
 * thread. It posts a BooleanFlag of false when its view is created and true when the view is
 * destroyed.
 */
package com.server.auditor.ssh.client.fragments.quickconnect;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.BooleanFlag;
import com.server.auditor.ssh.client.fragments.hosts.suggestions.SuggestionsFragment;
import com.server.auditor.ssh.client.fragments.hosts.suggestions.items.SuggestionItem;
import com.server.auditor.ssh.client.fragments.layout.BaseFragmentWithBg;
import com.server.auditor.ssh.client.fragments.layout.LayoutUtils;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.ConnectionRemoteProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.session.state.ConnectionEntry;
import com.server.auditor.ssh.client.ssh.ConnectionLauncher;
import com.server.auditor.ssh.client.ssh.OnSessionOpenedListener;
import com.server.auditor.ssh.client.ssh.terminal.panel.SidePanel;
import com.server.auditor.ssh.client.utils.EventBusProvider;
import com.server.auditor.ssh.client.utils.SimpleTextWatcher;
import com.server.auditor.ssh.client.utils.SshUriUtils;

import java.net.URI;

import org.greenrobot.eventbus.Subscribe;

public class QuickConnectFragment extends BaseFragmentWithBg implements SidePanel {

    public interface QuickConnectListener {
        /**
         * Called when a session-created event arrives for a connection.
         */
        void onConnectionRequested(Connection connection);

        /**
         * Callback is called after the session has started.
         * @see ConnectionLauncher
         */
        void onSessionStarted(int sessionId, Connection connection);
    }

    private static final String[] schemes = {"ssh", "mosh", "telnet"};

    /**
     * A single instance, placed into suggestion_container by setupSuggestions and given the filter
     * text on each edit.
     */
    private final SuggestionsFragment suggestions = new SuggestionsFragment();
    /**
     * Set on the first afterTextChanged call of any kind, including the programmatic setText calls
     * in connect and fillEditText, and then switches the suggestions to local-only once.
     */
    private boolean userTyped = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bus registration is paired with unregister in onDestroy rather than with the view
        // callbacks, so session events still arrive while the view is torn down.
        EventBusProvider.getEventBus().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.quick_connect, container, false);
        setupSuggestions();
        initViews(v);
        postVisibilityEvent(false);

        return wrapContent(v);
    }

    @Override
    protected View wrapContent(View source) {
        // When the "without_bg" argument is true the content frame is stretched to full width with
        // no fade; otherwise LayoutUtils sets the width and adds a fade-in.
        View container = View.inflate(getActivity(), R.layout.base_fragment_with_bg, null);
        ViewGroup contentFrame = (ViewGroup) container.findViewById(R.id.content_frame);
        contentFrame.addView(source);
        if (getArguments() != null && getArguments().getBoolean("without_bg")) {
            ViewGroup.LayoutParams params = contentFrame.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            contentFrame.setLayoutParams(params);
        } else {
            LayoutUtils.applyLayoutWidth(container, contentFrame, R.dimen.layout_util_no_top_margin);
            LayoutUtils.setFadeInAnimation(container);
        }
        return container;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        postVisibilityEvent(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBusProvider.getEventBus().unregister(this);
    }

    protected void postVisibilityEvent(boolean isVisible) {
        EventBusProvider.getEventBus().post(new BooleanFlag(isVisible));
    }

    public void setListener(QuickConnectListener listener) {
        this.listener = listener;
    }

    private QuickConnectListener listener;

    private void setupSuggestions() {
        // isSuggestionsEnabled returns false here, so the loading state is off unless a subclass
        // overrides it.
        suggestions.setLoading(isSuggestionsEnabled());
        suggestions.setListener(new SuggestionsFragment.SuggestionsListener() {
            @Override
            public void onSuggestionClick(@NonNull SuggestionItem entity) {
                // A suggestion without a connection only fills the input for further editing,
                // while one that has a connection connects at once; a long click always fills the
                // input.
                if (entity.getConnection() == null) {
                    fillEditText(entity.getTitle());
                } else {
                    connect(entity.getConnection());
                }
            }

            @Override
            public void onSuggestionLongClick(@NonNull SuggestionItem entity) {
                fillEditText(entity.getTitle());
            }

            private void fillEditText(@NonNull CharSequence title) {
                editText.setText(title);
                editText.setSelection(editText.getText().length()); // Move cursor to the end of the input string
                editText.requestFocus();
            }
        });
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.suggestion_container, suggestions);
        transaction.commit();
    }

    private void initViews(View v) {
        LinearLayout container = (LinearLayout) v.findViewById(R.id.quickConnectLinearLayout);
        final Button btnConnect = (Button) v.findViewById(R.id.buttonConnect);
        btnConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // pendingUri is null whenever the current text failed to parse, so a tap then does
                // nothing.
                if (pendingUri != null) connect(buildConnection(pendingUri));
            }
        });

        setupEditText(container, btnConnect);

        editText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    btnConnect.setTextColor(getActivity().getResources().getColor(R.color.accent));
                } else {
                    btnConnect.setTextColor(getActivity().getResources().getColor(R.color.black_alpha_38));
                }
            }
        });
    }

    private void connect(final Connection connection) {
        hideKeyboard();
        // Clearing the text runs afterTextChanged on empty input, which parses to null, so
        // pendingUri is reset and the connect button is disabled.
        editText.setText(null);
        ConnectionLauncher.connectWithCallback(getActivity(), connection, new OnSessionOpenedListener() {
            @Override
            public void onSessionOpened(int sessionId) {
                if (listener != null) listener.onSessionStarted(sessionId, connection);
            }
        });
    }

    private void hideKeyboard() {
        // Only hides the keyboard while the fragment has a view and is visible, so a token is
        // available.
        if (getView() != null && isVisible()) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!shouldFocusInput()) return;
        // Posting defers the forced keyboard toggle until the queued work ahead of it has run;
        // subclasses can skip it by overriding shouldFocusInput.
        editText.post(() -> {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
        });
    }

    protected EditText editText;
    private URI pendingUri;

    @NonNull
    private EditText setupEditText(LinearLayout container, final View btnConnect) {
        editText = (EditText) container.findViewById(R.id.quick_connect_edit_text);
        editText.requestFocus();
        String[] completionList = {"ssh", "telnet", "mosh"};
        InputMethodManager imm = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        CompletionInfo[] completions = new CompletionInfo[completionList.length];

        for (int i = 0; i < completions.length; i++) {
            // Completion ids run from 1 to 3 and all use position 0.
            completions[i] = new CompletionInfo(i + 1, 0, completionList[i]);
        }

        imm.displayCompletions(editText, completions);

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Enter or Done connects only when the text has parsed; returning true in every
                // other case consumes the action, so Enter on unparseable text does nothing.
                if (((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                        || actionId == EditorInfo.IME_ACTION_DONE)
                        && pendingUri != null) {
                    connect(buildConnection(pendingUri));
                    return false;
                }
                return true; // consume.
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!userTyped) {
                    userTyped = true;
                    suggestions.setLocalOnly(userTyped);
                }
                suggestions.filterSuggestions(s.toString());
                // Every edit reparses the whole text, so pendingUri always matches the current
                // input.
                pendingUri = parseUri(s.toString());
                if (btnConnect != null) {
                    btnConnect.setEnabled(pendingUri != null);
                }
            }
        });
        return editText;
    }

    @Nullable
    private URI parseUri(String quickConnectExpression) {
        String normalized = normalizeInput(quickConnectExpression, "none");
        URI uri = createUri(normalized);
        if (uri == null || TextUtils.isEmpty(uri.getHost()) || uri.toString().contains(" ")
                || !SshUriUtils.isValidSshUri(uri)) {
            if (normalized.startsWith("telnet")) {
                uri = parseShortcut(quickConnectExpression);
            }
        }
        // A shortcut result is checked for a host as well, so an expression that fails both paths
        // gives null.
        if (uri == null || TextUtils.isEmpty(uri.getHost())) return null;
        return uri;
    }

    private URI createUri(String uriString) {
        try {
            uriString = uriString.replaceFirst(" -p ?", ":").trim(); // Turn a " -p" port option into ":port" and remove leading and trailing spaces
            return URI.create(uriString);
        } catch (Exception e) {
            return null;
        }
    }

    private URI parseShortcut(String quickConnectExpression) {
        try {
            // The accepted forms are "telnet host", "telnet host port", "telnet -l user host" and
            // "telnet -l user host port", with port 23 when none is given. Any other token count,
            // or a non-numeric port that throws, gives null.
            String[] tokens = quickConnectExpression.split("\\s+");
            if (tokens.length == 2) {
                return SshUriUtils.telnetUri(tokens[1], null, 23);
            } else if (tokens.length == 3) {
                return SshUriUtils.telnetUri(tokens[1], null, Integer.parseInt(tokens[2]));
            } else if (tokens.length == 4 && tokens[1].trim().equals("-l")) {
                return SshUriUtils.telnetUri(tokens[3], tokens[2], 23);
            } else if (tokens.length == 5 && tokens[1].trim().equals("-l")) {
                return SshUriUtils.telnetUri(tokens[3], tokens[2], Integer.parseInt(tokens[4]));
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Build an active connection from the given URI
     * @param uri a valid URI
     */
    @NonNull
    private ActiveConnection buildConnection(@NonNull URI uri) {
        // resolvePort gives 22 for ssh and mosh and 23 for anything else. The user info becomes an
        // identity holding only the username.
        final int port = resolvePort(uri);

        ActiveConnection connection = new ActiveConnection(uri.getHost());

        Identity identity = null;
        if (uri.getUserInfo() != null) {
            identity = new Identity(uri.getUserInfo(), null, null, false);
        }

        ConnectionRemoteProperties config = null;

        if (uri.getScheme().equals("ssh")) {
            config = new SshProperties();
        } else if (uri.getScheme().equals("mosh")) {
            config = new SshProperties();
            ((SshProperties) config).setUseMosh(true);
        } else if (uri.getScheme().equals("telnet")) {
            config = new TelnetProperties();
        }

        if (config != null) {
            config.setPort(port);
            config.setIdentity(identity);
            connection.setConfig(ConnectionType.fromScheme(uri.getScheme()), config);
        } else {
            config = new SshProperties();
            ((SshProperties) config).setUseMosh(false);
            config.setPort(uri.getPort() > 0 ? port : 22);
            config.setIdentity(identity);
            connection.setConfig(ConnectionType.ssh, config);
            config = new TelnetProperties();
            config.setPort(port);
            config.setIdentity(identity);
            connection.setConfig(ConnectionType.telnet, config);
        }

        return connection;
    }

    private int resolvePort(URI uri) {
        final int portScheme;
        if (uri.getScheme().equals("ssh") || uri.getScheme().equals("mosh")) {
            portScheme = 22;
        } else {
            portScheme = 23;
        }

        // URI.getPort returns -1 when no port is present, which the greater-than-zero test turns
        // into the scheme default.
        return uri.getPort() > 0 ? uri.getPort() : portScheme;
    }

    /**
     * Expand URI scheme for the input
     * <p>
     * If the input is missing a scheme, the fallback scheme is prepended.
     * @param input non-null user input
     * @param fallback the fallback scheme to use in case the scheme is absent.
     * @throws NullPointerException if the input is null
     */
    @NonNull
    private String normalizeInput(@NonNull String input, @NonNull String fallback) {
        for (String scheme : schemes) {
            if (input.startsWith(withTrailingSpace(scheme))) {
                return input.replaceFirst("\\s+", "://");
            }
        }
        return String.format("%s://%s", fallback, input);
    }

    @NonNull
    private String withTrailingSpace(String value) {
        return value + " ";
    }

    @Subscribe
    public void onSessionCreated(final ConnectionEntry entry) {
        // The event can be delivered on the posting thread, so the listener call is moved to the
        // UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onConnectionRequested(entry.connection);
            }
        });
    }

    @Override
    public void onSelectionStart() {
        suggestions.onSelectionStart();
    }

    @Override
    public void onSelectionEnd() {
        suggestions.onSelectionEnd();
    }

    /**
     * Hooks for subclasses: the base class always forces the keyboard on resume and keeps
     * suggestions off.
     */
    protected boolean shouldFocusInput() {
        return true;
    }

    @Override
    public boolean isItemSelectable(int position) {
        return false;
    }

    protected boolean isSuggestionsEnabled() {
        return false;
    }

    @Override
    public int getTitleResId() {
        return R.string.quick_connect_title;
    }
}

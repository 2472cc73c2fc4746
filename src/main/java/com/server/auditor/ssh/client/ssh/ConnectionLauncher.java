/*
 * Starts SSH, Telnet and local terminal sessions, knocks ports before port forwarding, and opens
 * TerminalActivity for a session. Each public connect method calls connectInternal with its own
 * flags; it applies group settings, fills in default ports, wraps the host in an ActiveConnection
 * and goes through startAndNotify to startSession. startSession registers the connection with the
 * SessionManager singleton, builds TerminalSettings and opens the session with a
 * TerminalSessionListener. When the transport reports it is connected, that listener updates the
 * host record, logs analytics, sends any startup snippet, switches autocomplete on and may bring
 * up the terminal screen.
 */
package com.server.auditor.ssh.client.ssh;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.valmenex.terminal.completion.AutocompleteStateChangedEvent;
import com.valmenex.terminal.session.TerminalSession;
import com.valmenex.terminal.session.base.TransportSession;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.fragments.history.HistoryUpdatedEvent;
import com.server.auditor.ssh.client.portknocking.Knock;
import com.server.auditor.ssh.client.portknocking.PauseKnock;
import com.server.auditor.ssh.client.portknocking.PortKnocker;
import com.server.auditor.ssh.client.portknocking.TcpKnock;
import com.server.auditor.ssh.client.portknocking.UdpKnock;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.ConnectionProperties;
import com.server.auditor.ssh.client.session.SessionCallback;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.session.service.SessionRunner;
import com.server.auditor.ssh.client.ssh.settings.TerminalSettings;
import com.server.auditor.ssh.client.ssh.terminal.TerminalActivity;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyTextView;
import com.server.auditor.ssh.client.utils.DateTimeUtils;
import com.server.auditor.ssh.client.utils.EventBusProvider;
import com.server.auditor.ssh.client.utils.analytics.AnalyticsTracker;
import com.server.auditor.ssh.client.utils.groupconfig.GroupConnectionType;
import com.server.auditor.ssh.client.utils.groupconfig.SshGroupConfigPatcher;
import com.server.auditor.ssh.client.utils.groupconfig.TelnetGroupConfigPatcher;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Static entry points for starting connections and opening their terminal screen.
 */
public final class ConnectionLauncher {

    /**
     * One instance per opened session; it keeps the session id so callbacks can find that
     * session's SessionRunner and tell TerminalActivity which session to show.
     */
    private static final class TerminalSessionListener implements SessionCallback {

        /**
         * When true, no "Connection Established" analytics event is logged; everything else still
         * happens.
         */
        private boolean silent;

        private final int sessionId;

        /**
         * Gates opening TerminalActivity in onConnected, along with the connection's own
         * need-show-terminal setting for SSH and local sessions.
         */
        private boolean showTerminal;
        private final Context context;
        private final Connection connection;

        private TerminalSessionListener(Context context, Connection connection, int sessionId, boolean showTerminal, boolean silent) {
            this.connection = connection;
            this.context = context;
            this.sessionId = sessionId;
            this.showTerminal = showTerminal;
            this.silent = silent;
        }

        /**
         * Does nothing unless autocomplete is both enabled and available, properties exist and the
         * snippet has a non-empty script.
         */
        private void applyStartupSnippet(TerminalSession session, ConnectionProperties properties) {
            boolean isSnippetsEnabled = AppSettings.getInstance().isAutocompleteEnabled() &&
                    AppSettings.getInstance().isAutocompleteAvailable();

            if (isSnippetsEnabled && properties != null) {

                SnippetItem snippet = properties.getStartupSnippet();
                if (snippet != null && !TextUtils.isEmpty(snippet.getScript())) {

                    // Each output chunk replaces the runner's input value: "42" is stored as 42,
                    // while empty or non-numeric output such as "ok" is stored as
                    // Integer.MIN_VALUE. Output is ignored if no runner is registered for this
                    // session.
                    session.setOutputListener(data -> {
                        SessionRunner runner = SessionManager.getInstance().getRunner(sessionId);
                        if (runner != null) {
                            if (!TextUtils.isEmpty(data) && TextUtils.isDigitsOnly(data)) {
                                runner.setInputValue(Integer.valueOf(data));
                            } else {
                                runner.setInputValue(Integer.MIN_VALUE);
                            }

                            SessionManager.getInstance().putRunner(sessionId, runner);
                        }
                    });

                    // Executing snippets get a trailing newline so the shell runs them; others are
                    // only typed into the prompt.
                    if (snippet.isExecute()) {
                        session.sendString(snippet.getScript() + "\n");
                    } else {
                        session.sendString(snippet.getScript());
                    }
                }
            }
        }

        @Override
        public void onDisconnected(TransportSession session) {

        }

        /**
         * A failed attempt still counts as an interaction: the stored host's interaction date is
         * set to now, but the use counter is left alone.
         */
        @Override
        public void onError(int resultCode) {
            HostsDBAdapter hostsDBAdapter = AdapterRegistry.getInstance().getHostsDbAdapter();
            if (connection.getHostId() != null) {
                HostDBModel item = hostsDBAdapter.getItemByLocalId(connection.getHostId());
                if (item != null) {
                    item.setInteractionDate(DateTimeUtils.formatDateTime(new Date()));
                    hostsDBAdapter.editByLocalId(item.getIdInDatabase(), item.toContentValues());
                }
            }
        }

        @Override
        public void onConnected(TransportSession session) {
            // increment use counter
            HostsDBAdapter hostsDBAdapter = AdapterRegistry.getInstance().getHostsDbAdapter();
            // Only connections tied to a saved host have a record to update; the use counter goes
            // up by one and history listeners are told through HistoryUpdatedEvent.
            if (connection.getHostId() != null) {
                HostDBModel item = hostsDBAdapter.getItemByLocalId(connection.getHostId());
                if (item != null) {
                    item.setRecentConnectionDate(DateTimeUtils.formatDateTime(new Date()));
                    item.setUseCounter(item.getUseCounter() + 1);
                    item.setInteractionDate(DateTimeUtils.formatDateTime(new Date()));
                    hostsDBAdapter.editByLocalId(item.getIdInDatabase(), item.toContentValues());
                    EventBusProvider.getEventBus().post(new HistoryUpdatedEvent());
                }
            }

            boolean needShowActivity = true;

            // Telnet keeps needShowActivity true, so it always follows showTerminal; SSH and local
            // sessions use their properties' own setting.
            switch (connection.getType()) {
                case telnet:

                    if (!silent) {
                        AnalyticsTracker.getInstance().logEventWithProperty("Connection Established",
                                "Type", "Telnet");
                    }
                    break;
                case ssh:

                    if (!silent) {
                        // Mosh takes priority over port forwarding when both are set; a null
                        // port-forwarding flag counts as false.
                        String token = "SSH";
                        if (connection.getSshProperties() != null) {
                            if (connection.getSshProperties().isUseMosh()) {
                                token = "Mosh";
                            } else if (connection.getSshProperties().isIsPortForwarding() != null &&
                                    connection.getSshProperties().isIsPortForwarding()) {
                                token = "PortForwarding";
                            }
                        }

                        AnalyticsTracker.getInstance().logEventWithProperty("Connection Established",
                                "Type", token);
                    }

                    applyStartupSnippet(((TerminalSession) session), connection.getSshProperties());
                    needShowActivity = connection.getSshProperties().isNeedShowTerminal();
                    break;
                case local:

                    if (!silent) {
                        AnalyticsTracker.getInstance().logEventWithProperty("Connection Established",
                                "Type", "Local");
                    }

                    applyStartupSnippet(((TerminalSession) session), connection.getLocalProperties());
                    needShowActivity = connection.getLocalProperties().isNeedShowTerminal();
                    break;
            }

            // The setting for new connections defaults to true, so unless the user turned it off,
            // every new session starts with the autocomplete key stored as Pressed and listeners
            // are told.
            if (AppSettings.getInstance().isAutocompleteAvailable()) {
                SharedPreferences preferences = AdapterRegistry.getInstance().getSharedPreferences();
                if (preferences.getBoolean(context.getString(R.string.settings_key_enable_ac_for_new_connection), true)) {
                    preferences
                            .edit()
                            .putInt("key_autocomplete_state", KeyTextView.AutocompleteState.Pressed.ordinal())
                            .apply();
                    EventBusProvider.getEventBus().post(new AutocompleteStateChangedEvent());
                }
            }

            if (needShowActivity && showTerminal) {
                Bundle bundle = new Bundle();
                Intent intent = new Intent(context, TerminalActivity.class);
                // CLEAR_TOP with SINGLE_TOP reuses a TerminalActivity already in the task instead
                // of stacking a new one; the session id travels in "parameter_history".
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("parameter_history", sessionId).putExtras(bundle);
                context.startActivity(intent);
            }
        }
    }


    /**
     * Knocks on the first host of an SSH chain, if there is one, because that is the machine
     * reached directly. Entries are comma-separated "port" or "port:type" items, types matched
     * ignoring case, e.g. "7000:tcp,8000:UDP,500:P,9000" gives TCP 7000, UDP 8000, pause 500, TCP
     * 9000.
     */
    public static void openPortForwarding(Host modelHost, String portsWithTypes, PortKnocker.KnockListener knockListener) {

        Host host = resolveChainedHost(modelHost);

        PortKnocker portKnocker = new PortKnocker(host.getHost());
        List<Knock> knocks = new ArrayList<>();
        String[] sequences = portsWithTypes.split(",");

        for (String singleSequence : sequences) {
            String[] sequenceSplit = singleSequence.split(":");

            if (sequenceSplit.length > 0) {
                // A non-numeric port throws NumberFormatException out of this method before any
                // knock is sent.
                int port = Integer.parseInt(sequenceSplit[0].trim());
                if (sequenceSplit.length == 2) {
                    String type = sequenceSplit[1].trim();

                    if (type.equalsIgnoreCase("TCP")) {
                        knocks.add(new TcpKnock(port));
                    } else if (type.equalsIgnoreCase("UDP")) {
                        knocks.add(new UdpKnock(port));
                    } else if (type.equalsIgnoreCase("P")) {
                        knocks.add(new PauseKnock(port));
                    } else {
                        // One unknown type cancels the whole sequence: no knock is sent and the
                        // listener is not called.
                        return;
                    }
                } else {
                    // default is TCP
                    knocks.add(new TcpKnock(port));
                }
            }
        }

        // Knocks run in the order written, with pauses taking the number as their argument.
        portKnocker.knock(knockListener, knocks.toArray(new Knock[knocks.size()]));
    }

    /**
     * Only Host objects that belong to a group are patched; the group decides whether SSH, Telnet
     * or both configs are applied, and any other resolved type leaves the host as it is.
     */
    private static void applyGroupProtocol(Connection connection) {
        if (connection instanceof Host) {
            Host host = (Host) connection;
            if (host.getGroup() != null) {
                ConnectionType connectionType = GroupConnectionType.resolveConnectionType(host.getGroup().getIdInDatabase());

                switch (connectionType) {
                    case ssh:
                        SshGroupConfigPatcher.applySshConfig(host);
                        break;
                    case telnet:
                        TelnetGroupConfigPatcher.applyTelnetConfig(host);
                        break;
                    case both_ssh_telnet:
                        SshGroupConfigPatcher.applySshConfig(host);
                        TelnetGroupConfigPatcher.applyTelnetConfig(host);
                        break;
                }
            }
        }
    }

    /**
     * The public entry points differ only in flags: connect forces a new session,
     * connectWithoutShow and connectInBackground never open the terminal screen, and only
     * connectInBackground can suppress analytics.
     */
    public static void connectAndShow(Context context, Connection modelHost) {
        connectInternal(context, modelHost, false, null, true, false);
    }

    public static void connectWithoutShow(Context context, Connection modelHost) {
        connectInternal(context, modelHost, false, null, false, false);
    }

    public static void connect(Context context, Connection modelHost) {
        connectInternal(context, modelHost, true, null, true, false);
    }

    public static void connectWithCallback(Context context, Connection modelHost,
                                           OnSessionOpenedListener onSessionOpenedListener) {
        connectInternal(context, modelHost, false, onSessionOpenedListener, true, false);
    }

    public static void connectInBackground(Context context, Connection modelHost,
                                           OnSessionOpenedListener onSessionOpenedListener, boolean silent) {
        connectInternal(context, modelHost, false, onSessionOpenedListener, false, silent);
    }

    /**
     * The flag named showNotification arrives in TerminalSessionListener as showTerminal and
     * decides whether TerminalActivity opens once connected.
     */
    private static void connectInternal(Context context, Connection modelHost,
                                        boolean forceNewSession, OnSessionOpenedListener onSessionOpenedListener,
                                        boolean showNotification, boolean silent) {

        // Group config is applied before port defaults, so a port left empty or 0 after patching
        // still falls back to 22 for SSH and 23 for Telnet.
        applyGroupProtocol(modelHost);

        if (modelHost.getSshProperties() != null && (modelHost.getSshProperties().getPort() == null ||
                modelHost.getSshProperties().getPort() == 0)) {
            modelHost.getSshProperties().setPort(22);
        }

        if (modelHost.getTelnetProperties() != null && (modelHost.getTelnetProperties().getPort() == null ||
                modelHost.getTelnetProperties().getPort() == 0)) {
            modelHost.getTelnetProperties().setPort(23);
        }
        // modelHost itself was changed by the steps above; the SFTP command and edit flags are
        // then set on the wrapper so startSession can read them from it.
        ActiveConnection activeConnectionModel = new ActiveConnection(modelHost);
        activeConnectionModel.setSftpCommand(modelHost.getSftpCommand());
        activeConnectionModel.setSftpEdit(modelHost.isSftpEdit());
        activeConnectionModel.setQuickSftpEdit(modelHost.isQuickSftpEdit());

        startAndNotify(context, activeConnectionModel, forceNewSession,
                onSessionOpenedListener, showNotification, silent);
    }

    /**
     * The listener gets the session id as soon as startSession returns, not from onConnected, so
     * the connection may not be established yet.
     */
    private static int startAndNotify(Context context, Connection connection,
                                      boolean forceNewSessionIfExists,
                                      OnSessionOpenedListener onSessionOpenedListener,
                                      boolean showNotification, boolean silent) {
        int sessionId = startSession(context, connection, forceNewSessionIfExists, showNotification,
                connection.isSftpEdit(), connection.isQuickSftpEdit(), connection.getSftpCommand(), silent);
        if (onSessionOpenedListener != null) {
            onSessionOpenedListener.onSessionOpened(sessionId);
        }
        return sessionId;
    }

    /**
     * For SSH hosts, looks up a chain by the SSH config's database id and returns its first host;
     * a null host, a non-SSH host or a missing or empty chain returns the argument unchanged.
     */
    private static Host resolveChainedHost(Host host) {
        if (host != null && host.getType() == ConnectionType.ssh) {
            ChainingHost chainingHost = AdapterRegistry.getInstance().getChainHostsDbAdapter()
                    .getChainHostAppModelByConfigId(host.getSafeSshProperties().getDbId());
            if (chainingHost == null || chainingHost.getHostList().size() <= 0) return host;
            return chainingHost.getHostList().get(0);
        } else {
            return host;
        }
    }

    /**
     * Uses the same flags and "parameter_history" extra as TerminalSessionListener, so reopening
     * an existing session and opening a new one reach the activity alike.
     */
    public static void openSessionTerminal(Context context, int sessionId) {
        Bundle bundle = new Bundle();
        Intent intent = new Intent(context, TerminalActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("parameter_history", sessionId).putExtras(bundle);
        context.startActivity(intent);
    }

    private static int startSession(Context context, Connection connection,
                                    boolean startNewSessionIfExists, boolean showTerminal,
                                    boolean sftpEdit, boolean quickSftpEdit, String sftpCommand, boolean silent) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();

        // The returned id is then used to fetch the connection stored in SessionManager, and the
        // SFTP fields are set on that stored object so the session sees them.
        int sessionId = SessionManager.getInstance().registerConnection(connection);
        Connection updatedConnection = SessionManager.getInstance().getConnection(sessionId);
        updatedConnection.setSftpCommand(sftpCommand);
        updatedConnection.setSftpEdit(sftpEdit);
        updatedConnection.setQuickSftpEdit(quickSftpEdit);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Terminal settings come from the default shared preferences, app assets and
        // scaledDensity, so text sizing follows the device's font scale.
        TerminalSettings terminalSettings = new TerminalSettings(sharedPreferences,
                context.getResources().getAssets(), updatedConnection, dm.scaledDensity);
        SessionManager.getInstance().openSession(updatedConnection, terminalSettings, sessionId,
                new TerminalSessionListener(context, updatedConnection, sessionId, showTerminal, silent),
                true, startNewSessionIfExists);

        if (updatedConnection != null
                && updatedConnection.getSshProperties() != null
                && updatedConnection.getSshProperties().getStartupSnippet() != null) {
            updatedConnection.getSshProperties().getStartupSnippet();

            // A runner is registered only when an SSH startup snippet exists;
            // applyStartupSnippet's output listener reads and updates it under this session id.
            SessionRunner runner = new SessionRunner();
            runner.setSessionId(sessionId);
            SessionManager.getInstance().putRunner(sessionId, runner);
        }

        return sessionId;
    }

    /**
     * Reuses the first live session whose host id equals the connection's id, just by showing its
     * terminal; otherwise a new session is opened and shown.
     */
    public static void reopenOrConnect(Context context, Connection connection) {
        List<ActiveConnection> activeConnections = SessionManager.getInstance().getActiveConnections();
        for (ActiveConnection activeConnection : activeConnections) {
            if (activeConnection.getHostId() != null && activeConnection.getHostId().equals(connection.getId())) {
                openSessionTerminal(context, (int)activeConnection.getId());
                return;
            }
        }

        connectAndShow(context, connection);
    }
}

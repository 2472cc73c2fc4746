/*
 * Opens, tracks and closes terminal sessions that live in a SparseArray of session slots keyed by
 * integer session id, shared with the base class and the storage service. openSession picks a
 * transport supplier from the connection type. createTerminalSession builds a TerminalSession from
 * it, and attachSessionCallbacks wires the lifecycle events before starting it. An SshUserInfo
 * drives prompts and results, and its ResultListener re-enters openSession once an identity or
 * connection type is chosen. Mosh first runs a server command through the terminal session manager
 * and builds the UDP transport from its reply. Every close path saves connection history, cancels
 * the notification, drops the slot and announces the change.
 */
package com.server.auditor.ssh.client.session.service.sessions;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;

import com.crashlytics.android.Crashlytics;
import com.valmenex.terminal.attr.ColorSchemes;
import com.valmenex.terminal.session.TerminalSession;
import com.valmenex.terminal.session.listener.SessionListener;
import com.valmenex.terminal.session.type.SessionType;
import com.valmenex.terminal.transport.base.types.OsType;
import com.valmenex.terminal.transport.base.types.TerminalType;
import com.valmenex.terminal.transport.base.session.SessionLogger;
import com.valmenex.terminal.transport.base.session.TerminalTransport;
import com.valmenex.terminal.transport.mosh.MoshClientSessionTransport;
import com.valmenex.terminal.util.LogFormatter;
import com.google.gson.JsonSyntaxException;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.LastConnectionDbModel;
import com.server.auditor.ssh.client.icons.HostIconResolver;
import com.server.auditor.ssh.client.fragments.history.ConnectionStatus;
import com.server.auditor.ssh.client.fragments.history.HistoryUpdatedEvent;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.session.SessionCallback;
import com.server.auditor.ssh.client.session.SessionFactory;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.session.SshUserInfo;
import com.server.auditor.ssh.client.session.service.SessionSlot;
import com.server.auditor.ssh.client.session.service.SessionStorageService;
import com.server.auditor.ssh.client.session.service.notification.SessionNotification;
import com.server.auditor.ssh.client.session.service.notification.SessionNotifier;
import com.server.auditor.ssh.client.session.state.CloseRequest;
import com.server.auditor.ssh.client.session.state.ConnectionEntry;
import com.server.auditor.ssh.client.session.state.SessionMarker;
import com.server.auditor.ssh.client.session.state.SessionToken;
import com.server.auditor.ssh.client.ssh.connection.telnet.TelnetTransportFactory;
import com.server.auditor.ssh.client.ssh.settings.TerminalSettings;
import com.server.auditor.ssh.client.ssh.terminal.completion.CompletionSaver;
import com.server.auditor.ssh.client.ssh.transport.factory.TransportSupplier;
import com.server.auditor.ssh.client.ssh.transport.local.LocalTransportProvider;
import com.server.auditor.ssh.client.ssh.transport.mosh.MoshDefaultProvider;
import com.server.auditor.ssh.client.ssh.transport.mosh.MoshSessionProvider;
import com.server.auditor.ssh.client.ssh.transport.ssh.SshExtendedProvider;
import com.server.auditor.ssh.client.ssh.transport.terminal.SettingsTerminalFactory;
import com.server.auditor.ssh.client.utils.EventBusProvider;
import com.server.auditor.ssh.client.utils.analytics.AnalyticsTracker;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Session operations over the shared slot array; every public close method must run where the
 * array and event bus are safe to touch.
 */
public class TerminalSessionHelper extends BaseSessionService<SessionSlot> {

    /**
     * Optional debug log sink set through setLogBuilder; removeSession checks it for null, but the
     * connect callback and clearSessions append to it unconditionally.
     */
    private StringBuilder logBuilder;
    /**
     * Created with the no-argument Android constructor, so it posts to the looper of the thread
     * that builds this helper; that thread must have a Looper.
     */
    private Handler mainHandler = new Handler();

    /**
     * The sessions array is handed to the base class and is the same instance other components
     * read, so removals here are visible to them.
     */
    public TerminalSessionHelper(SessionStorageService service, SessionFactory sessionFactory, SessionNotifier notifier, SparseArray<SessionSlot> sessions) {
        super(service, sessionFactory, notifier, sessions);
    }

    /**
     * Decodes the host's environment variables from their JSON text into a String-to-String map,
     * never returning null. For example, {"LANG":"C"} gives one entry. Null or empty text makes
     * Gson return null, which becomes an empty map, and malformed JSON is logged and also yields
     * an empty map.
     */
    @NonNull
    private Map<String, String> parseEnvironmentVariables(SshProperties sshProperties) {
        // A TypeToken subclass is needed so Gson keeps the generic key and value types rather than
        // erasing them.
        Type type = new com.google.gson.reflect.TypeToken<Map<String, String>>() {
        }.getType();
        String environmentJSON = sshProperties.getEnvironmentVariables();
        Map<String, String> environmentMap;
        try {
            environmentMap = new com.google.gson.Gson().fromJson(environmentJSON, type);
            if (environmentMap == null) {
                environmentMap = new HashMap<>();
            }
        } catch (JsonSyntaxException e) {
            Crashlytics.logException(e);
            environmentMap = new HashMap<>();
        }
        return environmentMap;
    }

    /**
     * Drops one slot and tells listeners; the history and notification cleanup happens earlier, in
     * closeTerminalSession.
     */
    private void removeSession(long sessionId, boolean postNotification) {
        // The slot key is the int form of the session id, matching how slots are looked up in
        // closeTerminalSession.
        sessions.delete((int) sessionId);

        if (logBuilder != null) {
            LogFormatter.appendLog(logBuilder, "TerminalSessionHelper", String.format("delete session id %d in %s", sessionId, SessionManager.getInstance().getDebugInfo()));
        }

        // Only callers that pass true refresh the foreground notification to its closed state; the
        // mosh failure path passes false.
        if (postNotification) {
            service.updateNotification(SessionNotification.NOTIFICATION_CONNECTION_CLOSED);
        }

        notifySessionsChanged();
    }

    /**
     * Stores the finished connection as a history item, flags history as changed and reports the
     * new history count to analytics.
     */
    private void saveConnectionHistory(ActiveConnection connection) {
        LastConnectionDbModel lastConnectionDbModel = new LastConnectionDbModel(connection);
        AdapterRegistry.getInstance().getHistoryApiAdapter().postItem(lastConnectionDbModel);

        AppSettings.getInstance().markHistoryChanged();
        AnalyticsTracker.getInstance().setIntProperty("History", AppSettings.getInstance().getHistoryCount());
    }

    /**
     * Mosh runs in two steps: an SSH-side command starts the server, and its one-line reply
     * supplies the values for the UDP transport. The reply callback may run off the main thread,
     * so the terminal is built through mainHandler.
     */
    private void startMoshSession(@NonNull final Connection connection, @NonNull final TerminalSettings terminalSettings, @NonNull final Integer sessionId, @NonNull final SessionCallback callback,
                                  final boolean autoStart, final boolean isVerbose, SshUserInfo sshUserInfo) {
        // A blank custom server command falls back to the built-in default command string.
        String connectionString = TextUtils.isEmpty(connection.getSafeSshProperties().getMoshServerCommand()) ? "mosh-server new -s -l LANG=en_US.UTF-8" : connection.getSafeSshProperties().getMoshServerCommand();
        service.getTerminalSessionManager().startSession(connection, connectionString, sessionId, null, terminalSettings, (serverResponse) -> {
            // An empty reply, or one that does not split into exactly four whitespace-separated
            // tokens, falls through to closing the session and reporting the mosh server error.
            if (!TextUtils.isEmpty(serverResponse)) {
                // The server reply is expected to hold four whitespace-separated tokens.
                final String[] response = serverResponse.trim().split("\\s+");
                // Example: the reply "a b c d" gives four tokens, so "c" is passed to
                // MoshSessionProvider as host and "d" as udpKey; "a b c" or "a b c d e" is
                // rejected.
                if (response.length == 4) {
                    final String host = response[2];
                    final String udpKey = response[3];
                    // The session is built on the handler's thread, with the SSH host, the parsed
                    // host and key, and a charset that defaults to UTF-8.
                    mainHandler.post(() -> {
                        String charsetName = connection.getSafeSshProperties().getCharset();
                        if (TextUtils.isEmpty(charsetName)) {
                            charsetName = "UTF-8";
                        }
                        TransportSupplier<TerminalTransport> transportSupplier = new MoshSessionProvider(connection.getHost(), host, udpKey, charsetName);
                        createTerminalSession(transportSupplier, sessionId, terminalSettings, connection, autoStart, sshUserInfo, callback, isVerbose);
                    });
                    // Returning here skips the failure branch below once a transport has been
                    // queued.
                    return;
                }
            }
            // The slot is removed without the closed-notification update, and the user sees the
            // mosh_server_error text through SshUserInfo.
            closeTerminalSession(sessionId, false);
            sshUserInfo.reportFailure(AdapterRegistry.getInstance().getResources().getString(R.string.mosh_server_error));
        }, isVerbose);
        // A second factory with the default mosh provider is built and created right after the
        // server command is started. Any exception from create is swallowed, so this step never
        // stops the method.
        MoshDefaultProvider moshDefaultProvider = new MoshDefaultProvider();
        SettingsTerminalFactory terminalFactory = new SettingsTerminalFactory(sessionId, service, terminalSettings.getRows(), terminalSettings.getColumns(),
                terminalSettings.getScreenWidth(), terminalSettings.getScreenHeight(), ColorSchemes.findScheme(terminalSettings.getColorScheme()), moshDefaultProvider);
        terminalFactory.setTerminalSessionType(TerminalType.fromValue(terminalSettings.getEmulation().toLowerCase()));
        terminalFactory.setHistorySize(terminalSettings.getFontSize());
        try {
            terminalFactory.create();
        } catch (Exception e) {
        }
    }

    /**
     * Builds the TerminalSession for the given transport and session id using the user's rows,
     * columns, screen size and colour scheme. If creation throws, SSH connections report the
     * failure through SshUserInfo, the callback gets onError(0), and the exception is logged. No
     * callbacks are attached and the terminal is not started in that case.
     */
    private void createTerminalSession(TransportSupplier<TerminalTransport> transportSupplier, @NonNull Integer sessionId, @NonNull TerminalSettings terminalSettings,
                                       @NonNull Connection connection, boolean autoStart, SshUserInfo sshUserInfo, @NonNull SessionCallback callback, final boolean isVerbose) {
        TerminalSession terminal = null;
        SettingsTerminalFactory terminalFactory = new SettingsTerminalFactory(sessionId, service, terminalSettings.getRows(), terminalSettings.getColumns(),
                terminalSettings.getScreenWidth(), terminalSettings.getScreenHeight(), ColorSchemes.findScheme(terminalSettings.getColorScheme()), transportSupplier);
        // The connection charset, or UTF-8 when it is empty, goes to setTitle.
        String chatset = TextUtils.isEmpty(connection.getCharset()) ? "UTF-8" : connection.getCharset();
        terminalFactory.setTitle(chatset);
        terminalFactory.setTerminalSessionType(TerminalType.fromValue(terminalSettings.getEmulation().toLowerCase()));
        terminalFactory.setHistorySize(terminalSettings.getFontSize());
        terminalFactory.setAutoStart(autoStart);
        try {
            terminal = (TerminalSession) terminalFactory.create();
        } catch (Exception e) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
            if (connection.getType() == ConnectionType.ssh) {
                sshUserInfo.reportFailure(service.getString(R.string.failed_on_create_terminal_session));
            }
            callback.onError(0);
            Crashlytics.logException(e);
        }
        // terminal stays null only when create threw, and that case was already reported above.
        if (terminal != null) {
            attachSessionCallbacks(terminalSettings, sessionId, callback, autoStart, isVerbose, sshUserInfo, terminal);
        }
    }

    /**
     * Wires the logger and lifecycle listener to a freshly created terminal and then starts it.
     * The listener must be set before start so that no early event is missed. Each event looks up
     * the ActiveConnection by session id at that moment, because the slot may already be gone.
     */
    private void attachSessionCallbacks(@NonNull final TerminalSettings terminalSettings, @NonNull final Integer sessionId, @NonNull final SessionCallback callback,
                                        final boolean autoStart, final boolean isVerbose, SshUserInfo sshUserInfo, TerminalSession terminal) {
        // In verbose mode each log entry's text is posted to the event bus as a SessionToken on
        // the main looper, whatever thread the logger calls from.
        if (isVerbose) {
            terminal.getLogger().setListener(new SessionLogger.LogListener() {
                @Override
                public void onLogEntry(Pair<Integer, String> entry) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            EventBusProvider.getEventBus().post(new SessionToken(entry.second));
                        }
                    });
                }
            });
        }
        // The scroll offset is seeded from the configured back-buffer size before the session
        // starts.
        terminal.getBuffer().setScrollOffset(terminalSettings.getBackBufferSize());
        terminal.setListener(new SessionListener() {
            @Override
            public void onPaused() {
                // Pause and resume flip mouse tracking, true on pause and false on resume, and
                // broadcast the same mosh pause/resume event.
                terminal.setMouseTracking(true);
                EventBusProvider.getEventBus().post(new MoshClientSessionTransport.OnPauseResumeMoshEvent());
            }

            @Override
            public void onDisconnected() {
                // The callback sees the terminal before the slot is closed. The connection is read
                // before closeTerminalSession removes it, so SSH and telnet can still drop their
                // transport afterwards.
                callback.onDisconnected(terminal);
                ActiveConnection connection = SessionManager.getInstance().getActiveConnection(sessionId);
                closeTerminalSession(sessionId, true);
                if (connection != null && (connection.getType() == ConnectionType.ssh || connection.getType() == ConnectionType.telnet)) {
                    sshUserInfo.disconnectTransport();
                }
            }

            @Override
            public void onConnected() {
                timber.log.Timber.d("onConnect() called");
                // Connect handling has two steps. This listener installs a one-shot SshUserInfo
                // listener, and notifySuccess fires it for ssh, local and telnet connections. For
                // other types nothing here triggers it.
                ActiveConnection connection = SessionManager.getInstance().getActiveConnection(sessionId);
                if (connection != null) {
                    sshUserInfo.setListener(new SshUserInfo.ConnectListener() {
                        @Override
                        public void onConnected() {
                            // Clears itself first so that a repeated success notification does not
                            // run the connect work twice.
                            sshUserInfo.setListener((SshUserInfo.ConnectListener) null);
                            final TerminalSession terminalSession = SessionManager.getInstance().getSession(sessionId);
                            // A null session means the slot was closed between the transport
                            // connecting and this callback, so only a warning is logged.
                            if (terminalSession != null) {
                                LogFormatter.appendLog(logBuilder, "TerminalSessionHelper", String.format("onConnect session id %d", sessionId));

                                // Notifications are shown only for auto-started sessions. The icon
                                // comes from the stored host's OS model, and local connections
                                // without a stored host model use the android icon.
                                if (autoStart) {
                                    if (connection.getHostId() != null) {
                                        HostDBModel model = AdapterRegistry.getInstance().getHostsDbAdapter().getItemByLocalId(connection.getHostId());
                                        if (terminal.isConnected() && model != null) {
                                            notifier.showChosenConnectionNotification(connection, sessionId, model.getOsModelType());
                                        } else if (terminal.isConnected() && connection.getType() == ConnectionType.local) {
                                            notifier.showChosenConnectionNotification(connection, sessionId, HostIconResolver.OsModelType.android);
                                        }
                                    } else if (terminal.isConnected() && connection.getType() == ConnectionType.local) {
                                        notifier.showChosenConnectionNotification(connection, sessionId, HostIconResolver.OsModelType.android);
                                    }
                                }

                                callback.onConnected(terminal);

                                LogFormatter.appendLog(logBuilder, "TerminalSessionHelper", String.format("after start session id %d", sessionId));
                                // SessionMarker and ConnectionEntry are posted only after the
                                // caller's onConnected has run.
                                EventBusProvider.getEventBus().post(new SessionMarker());
                                EventBusProvider.getEventBus().post(new ConnectionEntry(SessionType.Terminal, connection, terminal, sessionId));
                            } else {
                                timber.log.Timber.w("DisconnectRace useless onConnect call");
                            }
                        }
                    });
                    if (connection.getType() == ConnectionType.ssh || connection.getType() == ConnectionType.local || connection.getType() == ConnectionType.telnet) {
                        sshUserInfo.notifySuccess();
                    }
                }
            }

            @Override
            public void onError(Exception error) {
                // On failure the logger text becomes both the message shown by SshUserInfo and the
                // stored error message. The session is then closed with the closed notification
                // and the caller gets onError(0).
                ActiveConnection connection = SessionManager.getInstance().getActiveConnection(sessionId);
                if (connection != null) {
                    if (connection.getType() == ConnectionType.ssh || connection.getType() == ConnectionType.local || connection.getType() == ConnectionType.telnet) {
                        sshUserInfo.reportFailure(terminal.getLogger().getText());
                    }
                    connection.setConnectionStatus(ConnectionStatus.failed);
                    connection.setErrorMessage(terminal.getLogger().getText());
                }
                closeTerminalSession(sessionId, true);
                callback.onError(0);
            }

            @Override
            public void onStarted() {
                // Mosh sessions skip all of this. Other sessions record the detected OS and a
                // success status.
                ActiveConnection connection = SessionManager.getInstance().getActiveConnection(sessionId);
                if (connection != null) {
                    if (!connection.getSafeSshProperties().isUseMosh()) {
                        connection.setOsModelType(HostIconResolver.fromOsType(terminal.getOSType()));
                        connection.setConnectionStatus(ConnectionStatus.success);

                        // Telnet and MOSH transports stop after recording status: there is no
                        // notification, no host OS update and no history capture.
                        if (terminal.getTransportType() == com.valmenex.terminal.transport.base.types.ConnectionType.Telnet ||
                                terminal.getTransportType() == com.valmenex.terminal.transport.base.types.ConnectionType.MOSH) {
                            return;
                        }

                        OsType ostype = terminal.getOSType();
                        if (terminal.isConnected() && autoStart) {
                            notifier.showChosenConnectionNotification(connection, sessionId, HostIconResolver.fromOsType(ostype));
                        }
                        // When the stored host row is missing, the method returns before history
                        // commands are captured.
                        if (connection.getHostId() != null) {
                            HostDBModel model = AdapterRegistry.getInstance().getHostsDbAdapter().getItemByLocalId(connection.getHostId());
                            if (model == null) {
                                return;
                            }
                            model.setOsModelType(HostIconResolver.fromOsType(terminal.getOSType()));
                            AdapterRegistry.getInstance().getHostsApiAdapter().putItem(model);
                        }
                        connection.setHistoryCommands(terminal.getHistoryCommands());
                        // History commands are kept on the connection, and CompletionSaver runs on
                        // its own thread so this callback does not wait on it.
                        new Thread(new CompletionSaver(terminal.getHistoryCommands())).start();
                    }
                }
            }

            @Override
            public void onResumed() {
                terminal.setMouseTracking(false);
                EventBusProvider.getEventBus().post(new MoshClientSessionTransport.OnPauseResumeMoshEvent());
            }
        });
        // Starting last ensures every listener above is in place before the first event.
        terminal.start();
    }

    /**
     * Empties every slot at once, then posts the closed notification and the change signal.
     * Callers must already have disconnected the sessions.
     */
    private void clearSessions() {
        LogFormatter.appendLog(logBuilder, "TerminalSessionHelper", String.format("clear sessions list"));

        sessions.clear();

        service.updateNotification(SessionNotification.NOTIFICATION_CONNECTION_CLOSED);
        notifySessionsChanged();
    }

    /**
     * Collects the ActiveConnection of each slot in key order, skipping slots that have none; an
     * empty array gives an empty list.
     */
    public List<ActiveConnection> getActiveConnections() {
        List<ActiveConnection> activeConnections = new ArrayList<ActiveConnection>(sessions.size());
        for (int i = 0; i < sessions.size(); i++) {
            int key = sessions.keyAt(i);
            final SessionSlot sessionSlot = sessions.get(key);
            ActiveConnection connection = sessionSlot.getActiveConnection();
            if (connection != null) {
                activeConnections.add(connection);
            }
        }
        return activeConnections;
    }

    /**
     * Closes one session by id and does nothing if no slot exists. History is saved and the
     * notification cancelled before disconnecting. A CloseRequest is posted whether or not a
     * session object exists. If disconnect throws, the CloseRequest and history send are skipped,
     * but the slot is still removed.
     */
    public void closeTerminalSession(int id, boolean postNotification) {
        timber.log.Timber.d("closeTerminalSession");

        SessionSlot sessionSlot = sessions.get(id);
        if (sessionSlot != null) {
            TerminalSession session = sessionSlot.getSession();
            ActiveConnection connection = sessionSlot.getActiveConnection();
            if (connection != null) {
                saveConnectionHistory(connection);
                EventBusProvider.getEventBus().post(new HistoryUpdatedEvent());
                timber.log.Timber.d("historyUpdateEvent closeTerminalSessionId");

                notifier.cancelConnectionNotification(connection, id);
            }
            if (session != null) {
                try {
                    session.disconnect();
                    timber.log.Timber.d("Post Event SessionDisconnected");
                    EventBusProvider.getEventBus().post(new CloseRequest(SessionType.Terminal, id));
                    AdapterRegistry.getInstance().getSyncServiceHelper().startHistorySend();
                } catch (Exception e) {
                    com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
                }
            } else {
                EventBusProvider.getEventBus().post(new CloseRequest(SessionType.Terminal, id));
            }

            // Removal comes last so the slot's session and connection stay readable for all the
            // steps above.
            removeSession(id, postNotification);
        }
    }

    /**
     * Closes every session whose active connection's host id equals the given connection's id.
     * Slots without a connection or host id are ignored.
     */
    public void closeSessionsForConnection(Connection connection) {
        // Matches are gathered first and closed afterwards, because closeTerminalSession deletes
        // from the array and would shift the indexes during the scan.
        List<ActiveConnection> sessionsToClose = new ArrayList<>(sessions.size());
        for (int i = 0; i < sessions.size(); i++) {
            int key = sessions.keyAt(i);
            final SessionSlot sessionSlot = sessions.get(key);
            ActiveConnection activeConnection = sessionSlot.getActiveConnection();
            if (activeConnection == null || activeConnection.getHostId() == null) {
                continue;
            }
            if (activeConnection.getHostId().equals(connection.getId())) {
                sessionsToClose.add(activeConnection);
            }
        }

        for (ActiveConnection activeConnection : sessionsToClose) {
            // The active connection's id, cast to int, is used as the session key.
            closeTerminalSession((int) activeConnection.getId(), true);
        }
        // Posted even when nothing matched, so the notification is always refreshed.
        service.updateNotification(SessionNotification.NOTIFICATION_CONNECTION_CLOSED);
    }

    /**
     * Chooses a transport by connection type and hands it to createTerminalSession. Types that
     * need user input or a mosh bootstrap return early, and the ResultListener calls back into
     * this method once the user answers.
     */
    public void openSession(@NonNull final Connection connection, @NonNull final TerminalSettings terminalSettings, @NonNull final Integer sessionId,
                            @NonNull final SessionCallback callback, final boolean autoStart, final boolean isVerbose) {

        // Each choice re-enters openSession with updated state, so a session may pass through here
        // several times before a transport exists.
        SshUserInfo.ResultListener authCallback = new SshUserInfo.ResultListener() {
            @Override
            public void onIdentitySelected(Identity identity) {
                // The chosen identity produces a new Connection, which is registered as the slot's
                // active connection before retrying.
                Connection newConnection = withIdentity(identity, connection);

                ActiveConnection activeConnection = new ActiveConnection(newConnection);
                service.updateActiveConnection(sessionId, activeConnection);

                openSession(activeConnection, terminalSettings, sessionId, callback, autoStart, isVerbose);
            }

            @Override
            public void onCanceled() {
                // Cancelling retries with the session id the session manager currently holds for
                // this connection, rather than the original sessionId.
                int sid = SessionManager.getInstance().getSessionId(connection);
                if (connection != null) {
                    openSession(connection, terminalSettings, sid, callback, autoStart, isVerbose);
                } else {
                    onAborted();
                }
            }

            @Override
            public void onConnectionTypeSelected(ConnectionType type, boolean serialPort) {
                // The chosen type is applied to the same connection object, which is then cast to
                // ActiveConnection, so the caller must pass an ActiveConnection here.
                applyConnectionType(connection, type, serialPort);

                service.updateActiveConnection(sessionId, (ActiveConnection) connection);

                openSession(connection, terminalSettings, sessionId, callback, autoStart, isVerbose);
            }

            @Override
            public void onAborted() {
                // Marks the attempt as canceled, reports onError(0), closes the slot and refreshes
                // history. The session's listener is cleared last so that no later event reaches
                // the removed slot.
                ActiveConnection activeConnection = SessionManager.getInstance().getActiveConnection(sessionId);
                if (activeConnection != null)
                    activeConnection.setConnectionStatus(ConnectionStatus.canceled);

                TerminalSession session = SessionManager.getInstance().getSession(sessionId);
                callback.onError(0);

                closeTerminalSession(sessionId, true);
                EventBusProvider.getEventBus().post(new HistoryUpdatedEvent());

                if (session != null)
                    session.setListener(null);
            }
        };

        // One SshUserInfo per attempt carries the callbacks above and is shared by the transport
        // and the lifecycle listener.
        SshUserInfo sshUserInfo = new SshUserInfo(service, connection, sessionManager, authCallback, sessionId, autoStart, isVerbose);
        if (isVerbose)
            sshUserInfo.showConnectionLogs();

        TransportSupplier<TerminalTransport> transportSupplier = null;

        // Types none and both_ssh_telnet prompt for a type and return, and the selection re-enters
        // through onConnectionTypeSelected.
        switch (connection.getType()) {
            case none:
            case both_ssh_telnet:
                sshUserInfo.promptConnectionType();
                return;
            case local:
                String chatset = connection.getLocalProperties().getCharset();
                chatset = TextUtils.isEmpty(chatset) ? "UTF-8" : chatset;
                transportSupplier = new LocalTransportProvider(connection.getLocalProperties().getLocalPath(), chatset);
                break;
            case telnet:
                String charsetName = connection.getTelnetProperties().getCharset();
                charsetName = TextUtils.isEmpty(charsetName) ? "UTF-8" : charsetName;
                // The port is its decimal text, with "23" used when it is null or 0. For example,
                // port 2323 gives "2323".
                transportSupplier = new TelnetTransportFactory(connection.getHost(),
                        connection.getTelnetProperties().getPort() != null && connection.getTelnetProperties().getPort() != 0 ? Integer.toString(connection.getTelnetProperties().getPort()) : "23",
                        connection.getTelnetProperties().getIdentity(),
                        terminalSettings.getEmulation().toLowerCase(), charsetName);
                break;
            case ssh:
                // When checkConnection returns false, no terminal is created here.
                if (!checkConnection(connection, sshUserInfo))
                    return;

                com.server.auditor.ssh.client.models.Identity identity = connection.getSshProperties().getIdentity();
                // Mosh takes over from here and creates its session asynchronously from the server
                // reply.
                if (connection.getSafeSshProperties().isUseMosh()) {
                    startMoshSession(connection, terminalSettings, sessionId, callback, autoStart, isVerbose, sshUserInfo);
                    return;
                }
                SshExtendedProvider sshExtendedProvider = new SshExtendedProvider(connection.getUri(), identity);
                // The host's agent-forwarding flag is applied only when the app-wide setting
                // allows it; otherwise the provider keeps its default.
                if (AppSettings.getInstance().isAgentForwardingAllowed()) {
                    sshExtendedProvider.setKeepAlive(connection.getSshProperties().isUseAgentForwarding());
                }
                // Malformed environment JSON gives an empty map rather than failing the
                // connection.
                Map<String, String> environmentMap = parseEnvironmentVariables(connection.getSshProperties());
                sshExtendedProvider.setEnvironment(environmentMap);
                sshExtendedProvider.setSecurityOptions(terminalSettings.isHostOsPermission(), terminalSettings.isParseHistoryPermission());
                sshExtendedProvider.setTimeout(terminalSettings.getCompressionLevel());
                sshExtendedProvider.setTransport(sshUserInfo);
                sshExtendedProvider.setKeepAliveCount(terminalSettings.getKeepAliveCount());
                sshExtendedProvider.setCompressionLevel(terminalSettings.getConnectionTimeout());
                String terminalTypeCharset = connection.getSshProperties().getCharset();
                terminalTypeCharset = TextUtils.isEmpty(terminalTypeCharset) ? "UTF-8" : terminalTypeCharset;
                sshExtendedProvider.setTerminalType(terminalTypeCharset);
                sshExtendedProvider.setKeepAliveInterval(terminalSettings.getKeepAliveInterval());
                sshExtendedProvider.setProxy(connection.getSafeSshProperties().getProxy());
                // Chain hosts are looked up by the SSH properties' database id.
                sshExtendedProvider.setChainingHost(
                        AdapterRegistry.getInstance().getChainHostsDbAdapter().getChainHostAppModelByConfigId(connection.getSshProperties().getDbId()));
                transportSupplier = sshExtendedProvider;
                break;
        }
        // Reached only by local, telnet and non-mosh ssh; other enum values leave
        // transportSupplier null.
        createTerminalSession(transportSupplier, sessionId, terminalSettings, connection, autoStart, sshUserInfo, callback, isVerbose);
    }

    /**
     * The builder is shared rather than copied, so appends here land in the caller's buffer.
     */
    public void setLogBuilder(StringBuilder logBuilder) {
        this.logBuilder = logBuilder;
    }

    /**
     * Disconnects every session, saves its history and cancels its notification, then clears
     * everything with clearSessions. Removing all slots at once keeps the index loop stable. Any
     * exception stops the remaining steps and is only printed. An empty array returns without
     * touching notifications.
     */
    @SuppressWarnings("unused")
    public void closeAllSessions() {
        try {
            if (sessions.size() == 0) {
                return;
            }

            for (int j = 0; j < sessions.size(); j++) {
                int key = sessions.keyAt(j);
                TerminalSession session = sessions.get(key).getSession();
                ActiveConnection connection = sessions.get(key).getActiveConnection();

                session.disconnect();
                if (connection != null) {
                    saveConnectionHistory(connection);
                    notifier.cancelConnectionNotification(connection, key);
                }
            }
            EventBusProvider.getEventBus().post(new HistoryUpdatedEvent());
            clearSessions();
            AdapterRegistry.getInstance().getSyncServiceHelper().startHistorySend();
        } catch (Exception e) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Closes sessions that are neither local nor mosh, keeping those two kinds. Keys are collected
     * and removed after the scan so the indexes do not shift mid-loop. Unlike
     * closeTerminalSession, no CloseRequest is posted, and a single history event follows all
     * removals.
     */
    @SuppressWarnings("unused")
    public void closeNonLocalSessions() {
        try {
            if (sessions.size() == 0) {
                return;
            }

            List<Integer> sessionsToClose = new ArrayList<>(sessions.size());
            for (int j = 0; j < sessions.size(); j++) {
                int key = sessions.keyAt(j);
                TerminalSession session = sessions.get(key).getSession();
                ActiveConnection connection = sessions.get(key).getActiveConnection();

                if (connection != null) {
                    // Slots without an active connection are left open.
                    if (connection.getType() != ConnectionType.local && !connection.getSafeSshProperties().isUseMosh()) {
                        session.disconnect();
                        saveConnectionHistory(connection);
                        notifier.cancelConnectionNotification(connection, key);
                        sessionsToClose.add(key);
                    }
                }
            }

            for (Integer sessionId : sessionsToClose) {
                sessions.remove(sessionId);
            }

            service.updateNotification(SessionNotification.NOTIFICATION_CONNECTION_CLOSED);
            notifySessionsChanged();
            EventBusProvider.getEventBus().post(new HistoryUpdatedEvent());
        } catch (Exception e) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * SparseArray keeps its keys sorted ascending, so the ids come back in ascending order.
     */
    public List<Integer> getSessionIds() {
        List<Integer> sessionIds = new ArrayList<>();
        for (int i = 0; i < sessions.size(); i++) {
            int key = sessions.keyAt(i);
            sessionIds.add(key);
        }
        return sessionIds;
    }
}

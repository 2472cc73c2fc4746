/*
 * Starts SSH terminal sessions and uses their start-up output to update the saved host and the
 * command history. For none and both_ssh_telnet, startSession asks the user to choose a type and
 * stops. For ssh it validates the connection and builds an SshPasswordSessionProvider with the
 * terminal type, output handler, proxy, forwarding permissions and chain host, then creates the
 * session through SshTerminalFactory. Other types build no factory and start nothing.
 * attachCallbacks wires the listener, optionally forwards log lines as SessionToken events, and
 * starts the session.
 */
package com.server.auditor.ssh.client.session.service.sessions;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.SparseArray;

import com.crashlytics.android.Crashlytics;
import com.valmenex.terminal.session.ExecSession;
import com.valmenex.terminal.session.listener.SessionListener;
import com.valmenex.terminal.transport.ssh.exec.CommandTask;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.fragments.history.ConnectionStatus;
import com.server.auditor.ssh.client.fragments.history.HistoryUpdatedEvent;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.session.SessionCallback;
import com.server.auditor.ssh.client.session.SessionFactory;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.session.SshUserInfo;
import com.server.auditor.ssh.client.session.service.SessionStorageService;
import com.server.auditor.ssh.client.session.service.notification.SessionNotifier;
import com.server.auditor.ssh.client.session.state.SessionToken;
import com.server.auditor.ssh.client.ssh.settings.SshSettings;
import com.server.auditor.ssh.client.ssh.terminal.completion.CompletionSaver;
import com.server.auditor.ssh.client.ssh.transport.ssh.SshPasswordSessionProvider;
import com.server.auditor.ssh.client.ssh.transport.terminal.SshTerminalFactory;
import com.server.auditor.ssh.client.utils.EventBusProvider;
import com.server.auditor.ssh.client.icons.HostIconResolver;

public class TerminalService extends BaseSessionService<ExecSession> {

    public TerminalService(SessionStorageService service, SessionFactory sessionManager,
                           SessionNotifier notifier,
                           SparseArray<ExecSession> initialSessions) {
        super(service, sessionManager, notifier, initialSessions);
    }

    /**
     * With showToken, the second element of each log pair is posted through the main looper as a
     * SessionToken, so subscribers receive log lines on the UI thread. callback may be null, and
     * each listener method checks it before use.
     */
    private void attachCallbacks(@NonNull final Connection connection,
                                 final SessionCallback callback,
                                 final boolean showToken,
                                 final SshUserInfo userInfo,
                                 final ExecSession session) {

        if (showToken) {
            session.getLogger().setListener(pair -> new Handler(Looper.getMainLooper()).
                    post(() -> EventBusProvider.getEventBus().
                            post(new SessionToken((String) pair.second))));
        }


        session.setListener(new SessionListener() {

            @Override
            public void onConnected() {
                // Success and failure reach userInfo for ssh, local and telnet connections,
                // whereas disconnect tears down the transport only for ssh and telnet.
                if (connection.getType() == ConnectionType.ssh || connection.getType() == ConnectionType.local || connection.getType() == ConnectionType.telnet) {
                    userInfo.notifySuccess();
                }

                if (callback != null) {
                    callback.onConnected(session);
                }
            }

            @Override
            public void onError(Exception e) {
                if (connection.getType() == ConnectionType.ssh || connection.getType() == ConnectionType.local || connection.getType() == ConnectionType.telnet) {
                    userInfo.reportFailure(session.getLogger().getText());
                }

                if (callback != null) {
                    // Errors pass code 0 to the callback, matching the factory-failure path in
                    // startSession.
                    callback.onError(0);
                }
            }

            @Override
            public void onDisconnected() {

                if (connection.getType() == ConnectionType.ssh || connection.getType() == ConnectionType.telnet) {
                    userInfo.disconnectTransport();
                }

                if (callback != null) {
                    callback.onDisconnected(session);
                }
            }

            // For a saved host (id above zero), the OS type detected by the session is stored on
            // the host record and sent through the hosts API adapter. An ActiveConnection also
            // receives the session output as its history commands, and a CompletionSaver on a new
            // thread processes the same output. The session is disconnected whether or not a host
            // was updated, and a disconnect failure is logged to Crashlytics.
            @Override
            public void onStarted() {

                Long hostId = connection.getHostId();
                if (hostId != null && hostId > 0) {
                    HostDBModel host = AdapterRegistry.getInstance().getHostsDbAdapter().getItemByLocalId(hostId);
                    HostIconResolver.OsModelType osModelType = HostIconResolver.fromOsType(session.getOsType());
                    host.setOsModelType(osModelType);
                    AdapterRegistry.getInstance().getHostsApiAdapter().putItem(host);
                    if (connection instanceof ActiveConnection) {
                        ((ActiveConnection) connection).setHistoryCommands(session.getOutput());
                        new Thread(new CompletionSaver(session.getOutput())).start();
                    }
                }

                try {
                    session.disconnect();
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }

            @Override
            public void onPaused() {
            }

            @Override
            public void onResumed() {
            }

        });

        session.start(); // start only after the listener is attached
    }

    public void startSession(@NonNull Connection connection,
                             @NonNull String termType,
                             int localId,
                             final SessionCallback callback,
                             SshSettings settings,
                             CommandTask.OutputHandler handler,
                             boolean showToken) {

        // onIdentitySelected wraps the identity-applied clone in a new ActiveConnection and
        // registers it with the service under localId before retrying, so the service holds the
        // connection actually in use. onAborted marks the active connection canceled and closes
        // its terminal session only when SessionManager has one. It posts a HistoryUpdatedEvent in
        // every case.
        SshUserInfo.ResultListener userInfoCallback = new SshUserInfo.ResultListener() {
            @Override
            public void onIdentitySelected(Identity identity) {
                ActiveConnection newConnection = new ActiveConnection(withIdentity(identity, connection));
                service.updateActiveConnection(localId, newConnection);
                startSession(newConnection, termType, localId, callback, settings, handler, showToken);
            }

            @Override
            public void onCanceled() {
                startSession(connection, termType, localId, callback, settings, handler, showToken);
            }

            @Override
            public void onConnectionTypeSelected(ConnectionType type, boolean isUseMosh) {

            }

            @Override
            public void onAborted() {
                ActiveConnection session = SessionManager.
                        getInstance().
                        getActiveConnection(localId);

                if (session != null) {
                    session.setConnectionStatus(ConnectionStatus.canceled);
                    service.getSshSessionManager().closeTerminalSession(localId, true);
                }

                EventBusProvider.getEventBus().post(new HistoryUpdatedEvent());
            }
        };

        // The two extra arguments are false and showToken; with showToken set, userInfo also shows
        // connection logs.
        SshUserInfo userInfo = new SshUserInfo(service, connection, sessionManager,
                userInfoCallback, localId,
                false, showToken);
        if (showToken) {
            userInfo.showConnectionLogs();
        }

        final SshTerminalFactory factory;

        // none and both_ssh_telnet return right after the prompt, and this listener's
        // onConnectionTypeSelected does nothing.
        switch (connection.getType()) {
            case none:
            case both_ssh_telnet:
                userInfo.promptConnectionType();
                return;
            case ssh:
                // early return in case of invalid connection
                if (!checkConnection(connection, userInfo)) return;

                Identity identity = connection.getSshProperties().getIdentity();
                SshPasswordSessionProvider provider = new SshPasswordSessionProvider(
                        connection.getUri(),
                        identity,
                        termType,
                        handler
                );

                provider.setTransport(userInfo);
                provider.setProxy(connection.getSafeSshProperties().getProxy());
                // Host-OS and history-parsing permissions from settings become the provider's
                // forwarding flags.
                provider.setForwarding(settings.isHostOsPermission(),
                        settings.isParseHistoryPermission());
                provider.setChainingHost(AdapterRegistry.getInstance().getChainHostsDbAdapter()
                        .getChainHostAppModelByConfigId(connection.getSshProperties().getDbId()));
                factory = new SshTerminalFactory(service, provider);
                break;

            default:
                // Any type other than ssh and the two prompting types leaves the factory null, so
                // no session is created and neither userInfo nor the callback is told.
                factory = null;
                break;
        }

        ExecSession session = null;

        // A factory exception reports a failure to the user for ssh, gives the callback error code
        // 0 when one is set, and is logged to Crashlytics. The session stays null, so no listener
        // is attached.
        try {
            if (factory != null) session = (ExecSession) factory.create();
        } catch (Exception exception) {
            if (connection.getType() == ConnectionType.ssh) {
                userInfo.reportFailure(service.getString(R.string.failed_on_create_terminal_session));
            }
            if (callback != null) {
                callback.onError(0);
            }

            Crashlytics.logException(exception);
        }

        if (session != null) {
            attachCallbacks(connection, callback, showToken, userInfo, session);
        }
    }

}

/*
 * A single instance, made on the first getInstance call from the application context, binds the
 * service in its constructor. Binding completes later, in onServiceConnected. Until then, requests
 * passed to runWithService wait in a queue, and queries return null or empty lists. Three maps are
 * kept here rather than in the service: connections waiting for a slot, the openSession arguments
 * that reconnectAll replays, and snippet runners. closeSession clears the replay arguments and the
 * runner for its id. Overloads split on argument type: an int id refers to a terminal session and
 * a long id to an SFTP session or port forwarding rule.
 */
package com.server.auditor.ssh.client.session;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.session.service.SessionRunner;
import com.server.auditor.ssh.client.session.service.SessionSlot;
import com.server.auditor.ssh.client.session.service.SessionStorageService;
import com.server.auditor.ssh.client.ssh.settings.TerminalSettings;
import com.server.auditor.ssh.client.utils.EventBusProvider;
import com.valmenex.terminal.session.BackgroundSession;
import com.valmenex.terminal.session.SftpSession;
import com.valmenex.terminal.session.TerminalSession;
import com.valmenex.terminal.transport.ssh.portforwarding.IPFRule;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's access to the running sessions: binds the {@link SessionStorageService} that holds the terminal,
 * SFTP and port forwarding sessions, and passes the requests of the screens to it. Requests made before the
 * service is bound wait for it; queries answer as if there were no sessions.
 */
public class SessionManager {

    private static SessionManager instance;

    private final Context context;
    private SessionStorageService service;
    /**
     * Requests made while unbound, run in arrival order by onServiceConnected and then dropped.
     */
    private final List<Runnable> pendingActions = new ArrayList<>();
    /**
     * Connections registered but not yet given a slot by the service, keyed by session id.
     * getConnection falls back to this map, so a screen can find its connection before binding
     * completes.
     */
    private final SparseArray<ActiveConnection> pendingConnections = new SparseArray<>();
    /**
     * Snippet runners by session id, held only here, and removed by closeSession.
     */
    private final SparseArray<SessionRunner> runners = new SparseArray<>();
    /**
     * The last openSession arguments of each terminal session, which reconnectAll replays.
     * closeSession removes them, so a closed session is not reopened.
     */
    private final SparseArray<OpenRequest> openRequests = new SparseArray<>();

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((SessionStorageService.LocalBinder) binder).getService();
            // Runs a snapshot of the queue and clears the list first. The event is posted last, so
            // its listeners find every queued request already handed to the service.
            List<Runnable> actions = new ArrayList<>(pendingActions);
            pendingActions.clear();
            for (Runnable action : actions) {
                action.run();
            }
            EventBusProvider.getEventBus().post(new SessionStorageConnectedEvent());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // From here on, queries answer empty again and new requests queue until the service is
            // connected again.
            service = null;
        }
    };

    public static synchronized SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager(TermiusApplication.getAppContext());
        }
        return instance;
    }

    private SessionManager(Context context) {
        this.context = context;
        // BIND_AUTO_CREATE starts the service if needed. The bind is asynchronous, so service
        // stays null after the constructor returns.
        context.bindService(new Intent(context, SessionStorageService.class), serviceConnection,
                Context.BIND_AUTO_CREATE);
    }

    /**
     * A queued action reads the service field when it runs, not when it is queued, so it always
     * sees the bound service.
     */
    private void runWithService(Runnable action) {
        if (service != null) {
            action.run();
        } else {
            pendingActions.add(action);
        }
    }

    // Terminal sessions

    /**
     * Gives the connection a terminal session slot.
     *
     * @return the session id, which is the id of the active connection
     */
    public int registerConnection(Connection connection) {
        // A plain connection is wrapped, so the service always receives an ActiveConnection.
        final ActiveConnection activeConnection = connection instanceof ActiveConnection
                ? (ActiveConnection) connection
                : new ActiveConnection(connection);
        // The long id is cast to int, the key type of the session maps. For example, id 42 gives
        // session 42.
        final int sessionId = (int) activeConnection.getId();
        // The connection is stored before the request is queued so getConnection answers at once.
        // The queued action removes it once the service holds the slot.
        pendingConnections.put(sessionId, activeConnection);
        runWithService(() -> {
            service.allocateTerminalSession(sessionId, activeConnection);
            pendingConnections.remove(sessionId);
        });
        return sessionId;
    }

    @Nullable
    public Connection getConnection(int sessionId) {
        ActiveConnection connection = getActiveConnection(sessionId);
        return connection != null ? connection : pendingConnections.get(sessionId);
    }

    /**
     * An ActiveConnection already carries its session id. Any other connection goes through
     * registerConnection, and so is registered again on every call.
     */
    public int getSessionId(Connection connection) {
        if (connection instanceof ActiveConnection) {
            return (int) connection.getId();
        }
        return registerConnection(connection);
    }

    public void openSession(final Connection connection, final TerminalSettings settings, final int sessionId,
                            final SessionCallback callback, final boolean autoStart, final boolean verbose) {
        // Recorded at once, even while unbound, so reconnectAll can replay this call with the same
        // arguments.
        openRequests.put(sessionId, new OpenRequest(settings, callback, autoStart, verbose));
        runWithService(() -> service.startSshConnection(connection, settings, sessionId, callback, autoStart, verbose));
    }

    @Nullable
    public TerminalSession getTerminalSession(int sessionId) {
        return service != null ? service.getSession(sessionId) : null;
    }

    @Nullable
    public TerminalSession getSession(int sessionId) {
        return getTerminalSession(sessionId);
    }

    @Nullable
    public SessionSlot getSessionSlot(int sessionId) {
        return service != null ? service.getSessionSlot(sessionId) : null;
    }

    @Nullable
    public SessionSlot getSlot(int sessionId) {
        return getSessionSlot(sessionId);
    }

    public List<ActiveConnection> getActiveConnections() {
        return service != null ? service.getActiveConnections() : new ArrayList<ActiveConnection>();
    }

    @Nullable
    public ActiveConnection getActiveConnection(int sessionId) {
        return service != null ? service.getActiveConnection(sessionId) : null;
    }

    /**
     * The replay record and the runner are dropped even while unbound. Only the service-side
     * disconnect is skipped in that case, and it is not queued.
     */
    public void closeSession(int sessionId, boolean interactive) {
        openRequests.remove(sessionId);
        runners.remove(sessionId);
        if (service != null) {
            service.disconnectTerminal(sessionId, interactive);
        }
    }

    public void closeConnection(int sessionId, boolean interactive) {
        closeSession(sessionId, interactive);
    }

    /**
     * A false flag does nothing. A true flag closes the session with interactive set to true.
     */
    public void setSessionClosed(int sessionId, boolean closed) {
        if (closed) {
            closeSession(sessionId, true);
        }
    }

    /**
     * Drops a session that is no longer attached to its connection, without announcing it.
     */
    public void setSessionDetached(int sessionId, boolean detached) {
        // Unlike setSessionClosed, this passes interactive as false.
        if (detached) {
            closeSession(sessionId, false);
        }
    }

    public void closeHostSessions(Host host) {
        if (service != null) {
            service.disconnectConnection(host);
        }
    }

    /**
     * The title (alias) of the session's connection changed: shows it in the connection's notification.
     */
    public void refreshSessionTitle(int sessionId) {
        if (service != null) {
            service.updateConnectionNotification(sessionId);
        }
    }

    /**
     * Opens again the terminal sessions that lost their connection, e.g. once the network is back.
     */
    public void reconnectAll() {
        if (service == null) {
            return;
        }
        // Only sessions that have an openSession record and no connected session are restarted.
        // For example, a session whose isConnected returns false is restarted with its original
        // settings, callback, autoStart and verbose flags. Nothing is queued while unbound.
        for (ActiveConnection connection : service.getActiveConnections()) {
            int sessionId = (int) connection.getId();
            OpenRequest request = openRequests.get(sessionId);
            TerminalSession session = service.getSession(sessionId);
            if (request != null && (session == null || !session.isConnected())) {
                service.startSshConnection(connection, request.settings, sessionId, request.callback,
                        request.autoStart, request.verbose);
            }
        }
    }

    // Snippet runners

    @Nullable
    public SessionRunner getSessionRunner(int sessionId) {
        return runners.get(sessionId);
    }

    @Nullable
    public SessionRunner getRunner(int sessionId) {
        return getSessionRunner(sessionId);
    }

    public void putRunner(int sessionId, SessionRunner runner) {
        runners.put(sessionId, runner);
    }

    // SFTP sessions

    public void openSession(final Connection connection, final int sessionId, final SessionCallback callback) {
        // SFTP sessions get no OpenRequest, so reconnectAll never restarts them.
        runWithService(() -> service.startSftpSession(connection, sessionId, callback));
    }

    @Nullable
    public SftpSession getSftpSession(int sessionId) {
        return service != null ? service.getSftpSession(sessionId) : null;
    }

    /**
     * The long id selects the SFTP overload. Passing an int to closeSession instead would end a
     * terminal session.
     */
    public void stopSession(long sessionId, boolean notify) {
        if (service != null) {
            service.stopSftpSession(sessionId, notify);
        }
    }

    // Port forwarding

    public void startRule(final Host host, final IPFRule rule, final long ruleId) {
        runWithService(() -> service.startPortForwarding(host, rule, ruleId));
    }

    public void stopRule(long ruleId) {
        if (service != null) {
            service.stopPortForwarding(ruleId);
        }
    }

    /**
     * Overload resolution picks this method only for a long argument, which stops a port
     * forwarding rule. An int argument closes a terminal session instead.
     */
    public void closeSession(long ruleId) {
        stopRule(ruleId);
    }

    /**
     * Likewise, getSession with a long returns a port forwarding session, while getSession with an
     * int returns a terminal.
     */
    @Nullable
    public BackgroundSession getSession(long ruleId) {
        return getBackgroundSession(ruleId);
    }

    @Nullable
    public BackgroundSession getBackgroundSession(long ruleId) {
        return service != null ? service.getPortForwarding(ruleId) : null;
    }

    public List<Integer> getActiveRuleIds() {
        return service != null ? service.getPortForwardingIds() : new ArrayList<Integer>();
    }

    // Notifications and account

    public void enableNotifications() {
        if (service != null) {
            service.refreshNotification();
        }
    }

    public void disableNotifications() {
        if (service != null) {
            service.hideNotification();
        }
    }

    /**
     * The account changed: the connections list (and the widget that shows it) follows the account's features.
     */
    public void onUserLoggedIn() {
        // Only a broadcast is sent, and the service is not touched, so this works even while
        // unbound.
        context.sendBroadcast(new Intent("action_send_connections"));
    }

    // Debugging

    public String getStateDescription() {
        if (service == null) {
            return "no session service";
        }
        // The output reads like "terminals [1, 2], sftp [], port forwardings [5]", depending on
        // how the service's id collections print.
        return String.format("terminals %s, sftp %s, port forwardings %s",
                service.getTerminalIds(), service.getSftpIds(), service.getPortForwardingIds());
    }

    public String getDebugInfo() {
        return getStateDescription();
    }

    /**
     * A snapshot of one openSession call. The connection itself is not stored, because
     * reconnectAll takes it from the service's active connections.
     */
    private static class OpenRequest {
        final TerminalSettings settings;
        final SessionCallback callback;
        final boolean autoStart;
        final boolean verbose;

        OpenRequest(TerminalSettings settings, SessionCallback callback, boolean autoStart, boolean verbose) {
            this.settings = settings;
            this.callback = callback;
            this.autoStart = autoStart;
            this.verbose = verbose;
        }
    }

    /**
     * Posted on the event bus once the session service is bound.
     */
    public static class SessionStorageConnectedEvent {
    }
}

/*
 * Bound Android service that holds the app's terminal, SFTP, port-forwarding and exec sessions in
 * SparseArrays keyed by int id. onCreate builds four helper managers that share one SessionFactory
 * and SessionNotifier, and each gets one of these maps, so sessions they add or remove show up
 * here directly; onCreate must run before any other call. SessionListener callbacks store started
 * sessions, and the notification methods turn the slot, SFTP and forwarding counts into a
 * foreground summary notification. Intents close single sessions, and event-bus events start or
 * cancel a countdown that stops all sessions after a background timeout.
 */
package com.server.auditor.ssh.client.session.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.SparseArray;

import com.valmenex.terminal.session.BackgroundSession;
import com.valmenex.terminal.session.ExecSession;
import com.valmenex.terminal.session.SftpSession;
import com.valmenex.terminal.session.TerminalSession;
import com.valmenex.terminal.session.type.SessionType;
import com.valmenex.terminal.transport.ssh.exec.CommandTask;
import com.valmenex.terminal.transport.ssh.portforwarding.IPFRule;
import com.valmenex.terminal.util.LogFormatter;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.session.SessionCallback;
import com.server.auditor.ssh.client.session.SessionFactory;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.session.service.notification.SessionNotification;
import com.server.auditor.ssh.client.session.service.notification.SessionNotifier;
import com.server.auditor.ssh.client.session.service.sessions.PortForwardingService;
import com.server.auditor.ssh.client.session.service.sessions.SftpService;
import com.server.auditor.ssh.client.session.service.sessions.TerminalService;
import com.server.auditor.ssh.client.session.service.sessions.TerminalSessionHelper;
import com.server.auditor.ssh.client.session.state.BackgroundTimeout;
import com.server.auditor.ssh.client.session.state.ConnectionEntry;
import com.server.auditor.ssh.client.session.state.StopTimerEvent;
import com.server.auditor.ssh.client.ssh.settings.SshSettings;
import com.server.auditor.ssh.client.ssh.settings.TerminalSettings;
import com.server.auditor.ssh.client.utils.EventBusProvider;

import java.util.List;

import logging.core.Logger2;

import org.greenrobot.eventbus.Subscribe;

public class SessionStorageService extends Service implements SessionListener {

    /**
     * Actions that onStartCommand handles; the session to close is passed as a long extra under
     * CONNECTION_CLOSE_ITEM_EXTRA.
     */
    public static final String
        ACTION_CLOSE_CHOSEN_CONNECTION = "action_close_chosen_connection",
        ACTION_CLOSE_PORT_FORWARDING_RULE = "action_close_port_forwarding_rule";
    public static final String CONNECTION_CLOSE_ITEM_EXTRA = "connection_close_item";
    private final LocalBinder binder = new LocalBinder();
    /**
     * Keyed by session id cast from long to int; a slot can exist before its TerminalSession does,
     * and it still counts toward hasActiveSessions and the notification totals.
     */
    private final SparseArray<SessionSlot>
        sessionSlots = new SparseArray<>();
    private final SparseArray<SftpSession>
        sftpSessions = new SparseArray<>();
    private final SparseArray<BackgroundSession>
        portForwardings = new SparseArray<>();
    /**
     * Handed to TerminalService; its size is not part of hasActiveSessions, so exec sessions alone
     * neither keep the notification up nor stop onUnbind from calling stopSelf.
     */
    private final SparseArray<ExecSession>
        terminalSessions = new SparseArray<>();
    /**
     * Keyed by caller-supplied tokens and reached only through putConnectionEntry and
     * getConnectionEntry; a second put with the same token replaces the first entry.
     */
    private final SparseArray<ConnectionEntry>
        connectionEntries = new SparseArray<>();
    private final SessionFactory sessionRegistry = new SessionFactory();
    private SessionNotifier notificationHelper;
    private TerminalSessionHelper sshSessionManager;
    private PortForwardingService portForwardingManager;
    private TerminalService terminalSessionManager;
    private SharedPreferences preferences;
    private SftpService sftpSessionManager;
    private CountDownTimer backgroundTimer;
    /**
     * Shared with sshSessionManager through setLogBuilder and appended to in onSessionStarted, so
     * both write to the same buffer that getLogBuffer returns.
     */
    private StringBuilder logBuffer = new StringBuilder();

    @Override
    public void onCreate() {
        super.onCreate();

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        notificationHelper = new SessionNotifier(this);

        // Each manager receives the live map instance rather than a copy, so its puts and removes
        // change the counts that the notification methods read here.
        this.sshSessionManager = new TerminalSessionHelper(this,
            sessionRegistry,
            notificationHelper,
            sessionSlots);
        this.portForwardingManager = new PortForwardingService(this,
            sessionRegistry,
            notificationHelper,
            portForwardings);
        this.sftpSessionManager = new SftpService(this,
            sessionRegistry,
            notificationHelper,
            sftpSessions);
        this.terminalSessionManager = new TerminalService(this,
            sessionRegistry,
            notificationHelper,
            terminalSessions);

        sshSessionManager.setLogBuilder(logBuffer);

        // Registration lets the @Subscribe methods receive BackgroundTimeout and StopTimerEvent;
        // onDestroy unregisters.
        EventBusProvider.getEventBus().register(this);
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The service stops itself on unbind only when no terminal slot, SFTP session or
        // forwarding is left; otherwise it keeps running unbound.
        if (!hasActiveSessions()) {
            stopSelf();
        }
        return super.onUnbind(intent);
    }

    public StringBuilder getLogBuffer() {
        return logBuffer;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // Skips a null intent or one without an action. For example,
        // ACTION_CLOSE_CHOSEN_CONNECTION with extra 5 becomes closeByType(Terminal, 5), which
        // calls disconnectTerminal(5, true); a missing extra gives -1, and nothing is closed.
        if (intent != null && !TextUtils.isEmpty(intent.getAction())) {
            if (ACTION_CLOSE_CHOSEN_CONNECTION.equals(intent.getAction())) {
                long closeItemId = getCloseConnectionId(intent);
                if (closeItemId != -1)
                    closeByType(SessionType.Terminal, (int)closeItemId);
            } else if (ACTION_CLOSE_PORT_FORWARDING_RULE.equals(intent.getAction())) {
                long closeItemId = getCloseConnectionId(intent);
                if (closeItemId != -1)
                    closeByType(SessionType.Background, (int)closeItemId);
            }
        }
        // START_NOT_STICKY tells the system not to recreate the service after it is killed unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }

    /**
     * Returns -1 when the extra is absent, which onStartCommand treats as no target.
     */
    protected long getCloseConnectionId(Intent intent) {
        return intent.getLongExtra(CONNECTION_CLOSE_ITEM_EXTRA, -1);
    }

    public SessionFactory getSessionRegistry() {
        return sessionRegistry;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Runs before stopAllSessions, so the maps still hold their sessions and hasActiveSessions
        // decides whether the destroy summary is posted or the notifications are cleared.
        updateNotification(SessionNotification.NOTIFICATION_DESTROY_SERVICE);
        stopAllSessions();

        EventBusProvider.getEventBus().unregister(this);
    }

    @Override
    public void onPortForwardingStarted(long forwardingID, BackgroundSession startedForwarding) {
        // The forwarding is stored before updateNotification, so the summary already counts it and
        // hasActiveSessions is true.
        portForwardings.put((int)forwardingID, startedForwarding);
        updateNotification(SessionNotification.NOTIFICATION_START_PORT_FORWARDING);
        portForwardingManager.notifySessionsChanged();
    }

    @Override
    public void onSessionStarted(long sessionID, TerminalSession session, boolean launchedFromActiveSession) {
        // Reuses a slot made earlier by allocateTerminalSession so that its ActiveConnection is
        // kept; otherwise it creates a slot holding only the session.
        SessionSlot slot =  sessionSlots.get((int) sessionID);
        if (slot == null) {
            slot = new SessionSlot();
            sessionSlots.put((int) sessionID, slot);
        }
        slot.setSession(session);

        LogFormatter.appendLog(logBuffer, "SessionStorageService",
            String.format("put session id %d in %s",
                sessionID,
                SessionManager.getInstance().getStateDescription()));

        // The notification is rebuilt only when launchedFromActiveSession is true; the manager is
        // told of the change in every case.
        if (launchedFromActiveSession) updateNotification(SessionNotification.NOTIFICATION_START_CONNECTION);
        sshSessionManager.notifySessionsChanged();
    }

    @Override
    public void onSftpSessionStarted(long sessionID, SftpSession session) {
        sftpSessions.put((int)sessionID, session);
        updateNotification(SessionNotification.NOTIFICATION_START_SFTP_SESSION);
    }

    @Nullable
    public TerminalSession getSession(long id) {
        SessionSlot slot = sessionSlots.get((int) id);
        if (slot != null && slot.getSession() != null) {
            return slot.getSession();
        }

        return null;
    }

    public SftpSession getSftpSession(long id) {
        return sftpSessions.get((int)id);
    }

    public BackgroundSession getPortForwarding(long id) {
        return portForwardings.get((int)id);
    }

    public void startSshConnection(Connection connection, TerminalSettings settings, int connectionNumber, SessionCallback sshSessionCallback, boolean isLocalConnection, boolean colorful) {
        sshSessionManager.openSession(connection, settings, Integer.valueOf(connectionNumber), sshSessionCallback, isLocalConnection, colorful);
    }

    public void startTerminalConnection(Connection connection, String termType, SessionCallback sshSessionCallback, SshSettings sshSettings, CommandTask.OutputHandler outputHandler, boolean useSshKey) {
        // The session id is the connection's own id cast to int, unlike startSshConnection, which
        // takes a separate connectionNumber.
        terminalSessionManager.startSession(connection, termType, (int) connection.getId(), sshSessionCallback, sshSettings, outputHandler, useSshKey);
    }

    public void startPortForwarding(Connection connection, IPFRule rule, long id) {
        portForwardingManager.startForwarding(connection, rule, id);
    }

    public void startSftpSession(Connection connection, int termType, SessionCallback callback) {
        sftpSessionManager.startSession(connection, termType, callback);
    }

    public void disconnectTerminal(int sessionId, boolean interactive) {
        sshSessionManager.closeTerminalSession(sessionId, interactive);
    }

    public void disconnectConnection(Connection connection) {
        sshSessionManager.closeSessionsForConnection(connection);
    }

    /**
     * Closes every terminal through closeAllSessions, while stopAllTerminals calls
     * closeNonLocalSessions instead.
     */
    public void stopTerminals() {
        sshSessionManager.closeAllSessions();
    }

    public void stopAllTerminals() {
        sshSessionManager.closeNonLocalSessions();
    }

    public List<Integer> getTerminalIds() {
        return sshSessionManager.getSessionIds();
    }

    public List<Integer> getSftpIds() {
        return sftpSessionManager.getSessionIds();
    }

    public List<ActiveConnection> getActiveConnections() {
        return sshSessionManager.getActiveConnections();
    }

    public void stopPortForwardings() {
        portForwardingManager.closeAll();
    }

    public List<Integer> getPortForwardingIds() {
        return portForwardingManager.getSessionIds();
    }

    /**
     * Locks the service instance; no other method here is synchronized, so it orders only
     * concurrent calls to this method.
     */
    public synchronized void stopPortForwarding(long connectionID) {
        portForwardingManager.stopForwarding(connectionID);
    }

    public void stopSftpSession(long connectionId, boolean notify) {
        sftpSessionManager.stopSession(connectionId, notify);
    }

    public void stopSftpSessions() {
        sftpSessionManager.closeAll();
    }

    /**
     * With the "notification" preference off (it defaults to on), this returns without touching
     * foreground state. With no sessions, it leaves the foreground and cancels all notifications.
     * Otherwise it posts the summary; for example, 2 slots, 1 SFTP session and 0 forwardings give
     * buildSummaryNotification(type, 2, 1, 0).
     */
    public void updateNotification(SessionNotification type) {
        if (!preferences.getBoolean("notification", true)) return;

        if (!hasActiveSessions()) {
            stopForeground(true);
            notificationHelper.cancelAll();
            return;
        }

        startForeground(
            SessionNotifier.persistentNotificationId,
            notificationHelper.buildSummaryNotification(
                type,
                sessionSlots.size(),
                sftpSessions.size(),
                portForwardings.size()
            )
        );
    }

    /**
     * Shows a per-connection notification only when the slot for id carries an ActiveConnection; a
     * slot without one, or no slot, shows nothing.
     */
    public void updateConnectionNotification(int id) {
        if (!preferences.getBoolean("notification", true)) return;

        if (!hasActiveSessions()) {
            stopForeground(true);
            notificationHelper.cancelAll();
            return;
        }

        ActiveConnection connection = getActiveConnection(id);
        if (connection != null) {
            notificationHelper.showChosenConnectionNotification(connection, id, connection.getOsModelType());
        }
    }

    /**
     * Reposts the summary with NOTIFICATION_NONE only when the preference allows it and sessions
     * exist; unlike updateNotification, it does nothing when there are no sessions.
     */
    public void refreshNotification() {
        if (preferences.getBoolean("notification", true) && hasActiveSessions()) {
             startForeground(
                 SessionNotifier.persistentNotificationId,
                 notificationHelper.buildSummaryNotification(
                     SessionNotification.NOTIFICATION_NONE,
                     sessionSlots.size(),
                     sftpSessions.size(),
                     portForwardings.size()
                 )
             );
        }
    }

    /**
     * Ignores the "notification" preference and always leaves the foreground and cancels all
     * notifications.
     */
    public void hideNotification() {
        stopForeground(true);
        notificationHelper.cancelAll();
    }

    /**
     * Counts terminal slots, SFTP sessions and forwardings only; exec sessions and connection
     * entries are not included.
     */
    private boolean hasActiveSessions() {
        return sessionSlots.size() != 0 || sftpSessions.size() != 0 || portForwardings.size() != 0;
    }

    public void stopAllSessions() {
        stopTerminals();
        stopSftpSessions();
        stopPortForwardings();
    }

    /**
     * Differs from stopAllSessions only for terminals, which go through closeNonLocalSessions; all
     * SFTP sessions and forwardings are still closed.
     */
    public void stopAllBackgroundSessions() {
        stopAllTerminals();
        stopSftpSessions();
        stopPortForwardings();
    }

    /**
     * Maps a session type to its close call; any type not listed falls through the switch and
     * closes nothing.
     */
    private void closeByType(SessionType sessionType, int connectionId) {
        switch ((sessionType)) {
            case Terminal:
                disconnectTerminal(connectionId, true);
                break;
            case FileSystem:
                stopSftpSession(connectionId, true);
                break;
            case Background:
                stopPortForwarding(connectionId);
                break;
        }
    }

    // Stops all sessions once the timeout elapses, provided terminals or forwardings are open.
    @Subscribe
    public void startBackgroundTimer(final BackgroundTimeout backgroundTimeout) {

        // A negative timeout turns the countdown off.
        if (backgroundTimeout.timeoutMillis < 0) return;

        boolean hasSessions = sessionSlots.size() != 0
                || portForwardings.size() != 0;
        // Does nothing if no terminal slot or forwarding is open, or if a timer is already
        // pending, so repeated timeout events do not restart the countdown until a StopTimerEvent
        // clears it.
        if (!hasSessions || backgroundTimer != null) return;

        // The tick interval equals the whole duration, so the timer serves only to call onFinish
        // once the full timeout has passed; onTick is empty.
        backgroundTimer = new CountDownTimer(backgroundTimeout.timeoutMillis, backgroundTimeout.timeoutMillis) {
            @Override
            public void onTick(long millisUntilFinished) { }

            @Override
            public void onFinish() {
                stopAllSessions();
            }
        };
        backgroundTimer.start();
    }

    @Subscribe
    public void stopBackgroundTimer(StopTimerEvent stopTimerEvent) {
        // Clearing the field after cancel lets the next BackgroundTimeout create a new timer,
        // since startBackgroundTimer returns early while the field is set.
        if (backgroundTimer != null) {
            backgroundTimer.cancel();
            backgroundTimer = null;
        }
    }

    @Nullable
    public ActiveConnection getActiveConnection(int id) {
        // Returns null when no slot exists for the id.
        SessionSlot sessionSlot = sessionSlots.get(id, null);
        return sessionSlot != null ? sessionSlot.getActiveConnection() : null;
    }

    public void putConnectionEntry(int token, ConnectionEntry entry) {
        connectionEntries.put(token, entry);
    }

    public ConnectionEntry getConnectionEntry(int token) {
        return connectionEntries.get(token, null);
    }

    /**
     * Replaces any slot already at sessionId, and with it any session it held; onSessionStarted
     * later fills the session into this same slot.
     */
    public void allocateTerminalSession(int sessionId, ActiveConnection activeConnection) {
        Logger2.debug("allocateTerminalSessionId with active connection = %s", activeConnection);
        SessionSlot sessionSlot = new SessionSlot();
        sessionSlot.setActiveConnection(activeConnection);
        sessionSlots.put(sessionId, sessionSlot);
    }

    public void updateActiveConnection(int sessionId, ActiveConnection activeConnection) {
        Logger2.debug("updateActiveConnection with ActiveConnection = %s", activeConnection);
        // An id with no slot is ignored, so this cannot create a slot; allocateTerminalSession is
        // the method that does that.
        SessionSlot sessionSlot = sessionSlots.get(sessionId);
        if (sessionSlot != null) {
            sessionSlot.setActiveConnection(activeConnection);
            sessionSlots.put(sessionId, sessionSlot);
        }
    }

    public TerminalService getTerminalSessionManager() {
        return terminalSessionManager;
    }

    public TerminalSessionHelper getSshSessionManager() {
        return sshSessionManager;
    }

    public SessionSlot getSessionSlot(int sessionId) {
        return sessionSlots.get(sessionId, null);
    }

    /**
     * Lets clients bound in the same process get this service instance directly through
     * getService.
     */
    public class LocalBinder extends Binder {
        public SessionStorageService getService() {
            return SessionStorageService.this;
        }
    }
}

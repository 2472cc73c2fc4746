/*
 * Runs SSH port-forwarding rules as background sessions. startForwarding validates the connection,
 * then builds an SshPortForwardingProvider from the rule and stored SSH settings. It creates the
 * session through ShellTerminalFactory and attaches a listener before starting it. The listener
 * shows a rule notification on connect and calls stopForwarding on disconnect or error.
 * stopForwarding and closeAll disconnect sessions, remove them from the shared array, update the
 * service notification and signal listeners.
 */
package com.server.auditor.ssh.client.session.service.sessions;

import android.util.SparseArray;

import com.crashlytics.android.Crashlytics;
import com.valmenex.terminal.session.BackgroundSession;
import com.valmenex.terminal.session.listener.SessionListener;
import com.valmenex.terminal.transport.ssh.PortForwardingSessionTransport;
import com.valmenex.terminal.transport.ssh.portforwarding.IPFRule;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.session.SessionFactory;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.session.SshUserInfo;
import com.server.auditor.ssh.client.session.service.SessionStorageService;
import com.server.auditor.ssh.client.session.service.notification.SessionNotification;
import com.server.auditor.ssh.client.session.service.notification.SessionNotifier;
import com.server.auditor.ssh.client.ssh.settings.SshSettings;
import com.server.auditor.ssh.client.ssh.transport.ssh.SshPortForwardingProvider;
import com.server.auditor.ssh.client.ssh.transport.terminal.ShellTerminalFactory;

import java.util.ArrayList;
import java.util.List;

public class PortForwardingService extends BaseSessionService<BackgroundSession> {

    public PortForwardingService(SessionStorageService service, SessionFactory sessionManager,
                                 SessionNotifier notifier,
                                 SparseArray<BackgroundSession> initialSessions) {
        super(service, sessionManager, notifier, initialSessions);
    }

    /**
     * Cancels each session's rule notification, using the rule taken from its forwarding
     * transport, before disconnecting. A failure on one session, including a transport of another
     * class, is printed and the loop continues, so the array is still cleared afterwards.
     */
    public void closeAll() {
        for (int i = 0; i < sessions.size(); i++) {
            BackgroundSession session = sessions.valueAt(i);
            try {
                PortForwardingSessionTransport transport = (PortForwardingSessionTransport) session.getBackgroundTransport();
                notifier.cancelRuleNotification(transport.getForwardingRule());
                session.disconnect();
            } catch (Exception e) {
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
            }
        }
        sessions.clear();

        service.updateNotification(SessionNotification.NOTIFICATION_CONNECTION_CLOSED);
        notifySessionsChanged();
    }


    /**
     * Synchronized because it is called both directly and from the session listener on disconnect
     * and error. The long id is narrowed to the int key. Ids of zero or below, or ids with no
     * stored session, do nothing. The rule whose notification is cancelled is looked up by local
     * id in the rules database.
     */
    public synchronized void stopForwarding(long localId) {
        int id = (int) localId;
        BackgroundSession session = sessions.get(id);

        if (session != null && localId > 0) {
            try {
                session.disconnect();
                RuleDBModel rule = AdapterRegistry.getInstance().getPfRulesDbAdapter()
                        .getItemByLocalId(localId);
                notifier.cancelRuleNotification(rule);
            } catch (Exception e) {
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
            }

            // Removal runs even when disconnect or the rule lookup threw, so a failed session does
            // not stay in the array.
            sessions.remove(id);
            service.updateNotification(SessionNotification.NOTIFICATION_STOP_PORT_FORWARDING);
            notifySessionsChanged();
        }
    }

    /**
     * Both onDisconnected and onError call stopForwarding with the same id. onDisconnected then
     * signals listeners again, which also covers the case where stopForwarding found no session
     * and signalled nothing.
     */
    private void attachCallbacks(final Connection connection,
                                 final IPFRule forwardingRule,
                                 final long localId,
                                 final SshUserInfo userInfo,
                                 final BackgroundSession session) {

        session.setListener(new SessionListener() {
            @Override
            public void onConnected() {
                userInfo.notifySuccess();
                notifySessionsChanged();
                notifier.showPortForwardingNotification(forwardingRule, connection);
            }

            @Override
            public void onDisconnected() {
                userInfo.disconnectTransport();
                stopForwarding(localId);
                notifySessionsChanged();
            }

            @Override
            public void onError(Exception e) {
                // The failure text is the session log followed directly by the exception message.
                String errorMessage = session.getLogger().getText() + e.getMessage();
                userInfo.reportFailure(errorMessage);
                stopForwarding(localId);
            }

            @Override
            public void onStarted() {}

            @Override
            public void onPaused() {}

            @Override
            public void onResumed() {}
        });

        session.start(); // start only after the listener is attached
    }


    /**
     * The result listener retries this method with the same rule and id. onIdentitySelected uses a
     * clone carrying the chosen identity, and onCanceled retries the unchanged connection.
     * onAborted stops forwarding and clears the listener of the background session SessionManager
     * holds for that id, so its callbacks no longer reach this service.
     */
    public void startForwarding(Connection connection, IPFRule rule, long localId) {

        SshUserInfo.ResultListener callback = new SshUserInfo.ResultListener() {

            @Override
            public void onAborted() {
                BackgroundSession session = SessionManager.
                        getInstance().
                        getBackgroundSession(localId);

                stopForwarding(localId);
                if (session != null) session.setListener(null);
            }

            @Override
            public void onIdentitySelected(Identity identity) {
                Connection updatedConnection = withIdentity(identity, connection);
                startForwarding(updatedConnection, rule, localId);
            }

            @Override
            public void onCanceled() {
                startForwarding(connection, rule, localId);
            }

            @Override
            public void onConnectionTypeSelected(ConnectionType type, boolean isUseMosh) {

            }
        };

        // SshUserInfo takes the id narrowed to int, matching the sessions array keys.
        SshUserInfo userInfo = new SshUserInfo(service,
                connection,
                sessionManager,
                callback,
                (int) localId);

        // early return in case of invalid connection
        if (!checkConnection(connection, userInfo)){
            return;
        }

        // Provider timing values come from SshSettings read from the default preferences; the rule
        // decides what is forwarded.
        SshSettings settings = new SshSettings(preferences);
        SshPortForwardingProvider provider = new SshPortForwardingProvider(connection.getUri(),
                connection.getSafeSshProperties().getIdentity());
        provider.setPortForwardingRule(rule);
        provider.setTimeout(settings.getCompressionLevel());
        provider.setKeepAliveInterval(settings.getKeepAliveInterval());
        provider.setCompressionLevel(settings.getConnectionTimeout());
        provider.setKeepAliveCount(settings.getKeepAliveCount());
        provider.setTransport(userInfo);
        ShellTerminalFactory factory = new ShellTerminalFactory(localId, service, provider);

        // A factory failure leaves the session null, so no listener is attached and nothing
        // starts. Only ssh connections show the user a failure, while every exception is logged to
        // Crashlytics.
        BackgroundSession session = null;
        try {
            session = (BackgroundSession) factory.create();
        } catch (Exception exception) {
            if (connection.getType() == ConnectionType.ssh) {
                userInfo.reportFailure(
                        service.getString(R.string.failed_on_create_background_session)
                );
            }
            Crashlytics.logException(exception);
        }

        if (session != null) {
            attachCallbacks(connection, rule, localId, userInfo, session);
        }
    }


    /**
     * Returns the keys in index order, which for SparseArray is ascending key order; the result is
     * empty when no session is stored.
     */
    public List<Integer> getSessionIds() {
        List<Integer> result = new ArrayList<>();
        for (int i = 0; i < sessions.size(); i++) {
            result.add(sessions.keyAt(i));
        }
        return result;
    }
}

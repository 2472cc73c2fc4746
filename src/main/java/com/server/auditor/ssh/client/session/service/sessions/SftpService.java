/*
 * Opens and closes SFTP sessions. startSession checks the connection and builds an
 * SshDefaultProvider from the user, host and port, adding a chain host from the database, a proxy
 * and a preference-based timeout. It creates the SftpSession through MoshTerminalFactory and
 * attaches a listener before starting it. On error or disconnect the listener stops the session
 * through SessionManager and posts a FileSystem CloseRequest for the connection id, then reports
 * through SshUserInfo and the caller's SessionCallback.
 */
package com.server.auditor.ssh.client.session.service.sessions;

import android.util.SparseArray;

import com.crashlytics.android.Crashlytics;
import com.valmenex.terminal.session.SftpSession;
import com.valmenex.terminal.session.listener.SessionListener;
import com.valmenex.terminal.session.type.SessionType;
import com.valmenex.terminal.transport.ssh.core.types.CompressionMode;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.session.SessionCallback;
import com.server.auditor.ssh.client.session.SessionFactory;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.session.SshUserInfo;
import com.server.auditor.ssh.client.session.service.SessionStorageService;
import com.server.auditor.ssh.client.session.service.notification.SessionNotification;
import com.server.auditor.ssh.client.session.service.notification.SessionNotifier;
import com.server.auditor.ssh.client.session.state.CloseRequest;
import com.server.auditor.ssh.client.ssh.transport.ssh.SshDefaultProvider;
import com.server.auditor.ssh.client.ssh.transport.terminal.MoshTerminalFactory;
import com.server.auditor.ssh.client.utils.EventBusProvider;
import com.server.auditor.ssh.client.utils.SshUriUtils;

import java.util.ArrayList;
import java.util.List;

public class SftpService extends BaseSessionService<SftpSession> {

    public SftpService(SessionStorageService service, SessionFactory sessionManager,SessionNotifier notifier,
                       SparseArray<SftpSession> initialSessions) {
        super(service, sessionManager, notifier, initialSessions);
    }

    /**
     * onError and onDisconnected share the same cleanup: stop the session by connection id with a
     * notification, then post a CloseRequest, before reporting to userInfo and the callback.
     * Errors pass code 1 to the callback, the same value used for factory failures in
     * startSession.
     */
    private void attachCallbacks(final Connection connection, final SessionCallback callback, final SshUserInfo userInfo, SftpSession session) {
        session.setListener(new SessionListener() {
            @Override
            public void onConnected() {
                userInfo.notifySuccess();
                callback.onConnected(session);
            }

            @Override
            public void onError(Exception e) {
                SessionManager.getInstance().
                        stopSession(connection.getId(), true);

                EventBusProvider.getEventBus().post(new CloseRequest(SessionType.FileSystem,
                            (int) connection.getId()));

                // Only the session log text is reported; the exception message is not appended
                // here.
                userInfo.reportFailure(session.getLogger().getText());
                callback.onError(1);
            }

            @Override
            public void onDisconnected() {
                SessionManager.getInstance().
                        stopSession(connection.getId(), true);

                EventBusProvider.getEventBus().
                        post(new CloseRequest(SessionType.FileSystem, (int)connection.getId()));

                userInfo.disconnectTransport();
                callback.onDisconnected(session);
            }

            @Override
            public void onStarted() {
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

    /**
     * Disconnects every stored session, clears the array and updates the notification once. An
     * empty array does nothing, not even a notification update. Any exception thrown inside is
     * printed.
     */
    public void closeAll() {
        try {
            if (sessions.size() != 0) {
                for (int i = 0; i < sessions.size(); i++) {
                    int id = sessions.keyAt(i);
                    SftpSession session = sessions.get(id);
                    session.disconnect();
                }
                sessions.clear();

                service.updateNotification(SessionNotification.NOTIFICATION_STOP_SFTP_SESSION);
            }
        } catch (Exception e) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Does nothing when no entry exists for the narrowed id. Otherwise the session to disconnect
     * is fetched again from SessionManager by the same id. A disconnect failure is printed, and
     * the entry is removed either way. showNotification lets listener callbacks and other callers
     * choose whether the service notification is updated.
     */
    public void stopSession(long localId, boolean showNotification) {
        int id = (int) localId;
        SftpSession session = sessions.get(id);
        if (session != null) {
            session = SessionManager.getInstance().getSftpSession(id);
            try {
                session.disconnect();
            } catch (Exception e) {
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
            }
            sessions.remove(id);
            if (showNotification) {
                service.updateNotification(SessionNotification.NOTIFICATION_STOP_SFTP_SESSION);
            }
        }

    }


    /**
     * Identity selection retries with a cloned connection carrying the identity, and cancel
     * retries unchanged. Abort tells the callback the session disconnected, stops it with a
     * notification and clears its listener. onAborted may pass null to callback.onDisconnected
     * when SessionManager holds no SFTP session for the id.
     */
    public void startSession(Connection connection, int localId, final SessionCallback callback) {

        SshUserInfo.ResultListener userInfoCallback = new SshUserInfo.ResultListener() {
            @Override
            public void onCanceled() {
                startSession(connection, localId, callback);
            }

            @Override
            public void onIdentitySelected(Identity identity) {
                Connection updatedConnection = withIdentity(identity, connection);
                startSession(updatedConnection, localId, callback);
            }

            @Override
            public void onConnectionTypeSelected(ConnectionType type, boolean isUseMosh) {

            }

            @Override
            public void onAborted() {
                SftpSession session = SessionManager.
                        getInstance().
                        getSftpSession(localId);

                callback.onDisconnected(session);
                stopSession(localId, true);
                if (session != null) session.setListener((SessionListener) null);
            }
        };

        // The session registry comes from the storage service, whereas the other two services pass
        // the factory held in this class.
        SshUserInfo userInfo = new SshUserInfo(service, connection,
                service.getSessionRegistry(),
                userInfoCallback, localId);

        if (!checkConnection(connection, userInfo)) return;

        // The URI is rebuilt from user, host and port instead of taken from connection.getUri(),
        // although checkConnection above still requires that URI to be non-null.
        SshDefaultProvider provider = new SshDefaultProvider(
                SshUriUtils.sshUri(connection.getSafeSshProperties().getUser(), connection.getHost(), connection.getSafeSshProperties().getPort()),
                connection.getSafeSshProperties().getIdentity()
        );
        provider.setChainingHost(AdapterRegistry.getInstance().getChainHostsDbAdapter()
                .getChainHostAppModelByConfigId(connection.getSshProperties().getDbId()));
        provider.setTransport(userInfo);
        // The integer stored under compression_level_new (default 0) is mapped through
        // CompressionMode to the provider timeout. A non-numeric stored value skips this block and
        // no timeout is set.
        try {
            String timeoutKey = AdapterRegistry.getInstance().getSharedPreferences().getString("compression_level_new", String.valueOf(0));
            CompressionMode mode = CompressionMode.fromLevel(Integer.parseInt(timeoutKey));

            provider.setTimeout(CompressionMode.getValue(mode));
        } catch (NumberFormatException ignored) {}

        provider.setKeepAliveInterval(60);
        provider.setProxy(connection.getSafeSshProperties().getProxy());
        // The factory is keyed by the connection id, while userInfo and stopSession use localId.
        MoshTerminalFactory factory = new MoshTerminalFactory(connection.getId(), service, provider);


        // On factory failure a FileSystem CloseRequest is posted, the user sees a failure, the
        // callback gets error code 1 and the exception is logged. The session stays null, so
        // nothing starts.
        SftpSession session = null;
        try {
            session = (SftpSession) factory.create();
        } catch (Exception exception) {

            EventBusProvider.getEventBus().
                    post(new CloseRequest(SessionType.FileSystem, (int) connection.getId()));
            userInfo.reportFailure(
                    service.getString(R.string.failed_on_create_sftp_session)
            );
            callback.onError(1);

            Crashlytics.logException(exception);
        }

        if (session != null)
            attachCallbacks(connection, callback, userInfo, session);
    }

    /**
     * Keys in ascending order, as SparseArray keeps them sorted.
     */
    public List<Integer> getSessionIds(){
        List<Integer> result = new ArrayList<>();
        for (int i = 0; i < sessions.size(); i++) {
            result.add(sessions.keyAt(i));
        }
        return result;
    }

}

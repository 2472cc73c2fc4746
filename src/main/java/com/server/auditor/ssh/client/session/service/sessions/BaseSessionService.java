/*
 * Shared base for the SSH terminal, SFTP and port-forwarding services. It holds a SparseArray of
 * live sessions keyed by integer id, along with the storage service, notifier and session factory
 * passed to the constructor. Subclasses call checkConnection before building any transport. They
 * call withIdentity to rebuild a connection after the user picks an identity, and
 * notifySessionsChanged after the set of sessions changes.
 */
package com.server.auditor.ssh.client.session.service.sessions;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.SparseArray;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.session.SessionFactory;
import com.server.auditor.ssh.client.session.SshUserInfo;
import com.server.auditor.ssh.client.session.service.SessionStorageService;
import com.server.auditor.ssh.client.session.service.notification.SessionNotifier;
import com.server.auditor.ssh.client.session.state.SessionMarker;
import com.server.auditor.ssh.client.utils.EventBusProvider;

public abstract class BaseSessionService<T> {
    /**
     * Live sessions keyed by integer local id. Subclasses read and remove entries by narrowing
     * their long ids to int.
     */
    protected SparseArray<T> sessions;
    protected SessionStorageService service;
    /**
     * Default shared preferences of the service context, read by subclasses to build SSH settings.
     */
    protected SharedPreferences preferences;
    protected SessionNotifier notifier;
    protected SessionFactory sessionManager;

    public BaseSessionService(SessionStorageService service,
                              SessionFactory sessionManager,
                              SessionNotifier notifier,
                              SparseArray<T> initialSessions) {
        this.service = service;
        sessions = initialSessions;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(service);
        this.sessionManager = sessionManager;
        this.notifier = notifier;
    }

    /**
     * Returns a clone, so the caller's connection is never modified. A visible identity replaces
     * the clone's identity as a whole. For one that is not visible, only its username is copied,
     * into the clone's existing identity or into a new blank Identity when none is set, so the
     * clone keeps its other identity fields.
     */
    @NonNull
    protected Connection withIdentity(Identity identity, Connection connection) {
        final Connection newConnection = connection.cloneConnection();
        if (identity.isVisible()) {
            newConnection.getOrCreateSshPropertiesIfNotExist().setIdentity(identity);
        } else {
            if (newConnection.getOrCreateSshPropertiesIfNotExist().getIdentity() == null)
                newConnection.getOrCreateSshPropertiesIfNotExist().setIdentity(new Identity());
            newConnection.getOrCreateSshPropertiesIfNotExist().
                    getIdentity().
                    setUsername(identity.getUsername());
        }
        return newConnection;
    }

    /**
     * Sets the type and keeps only the matching protocol config. Choosing ssh clears the telnet
     * config and, when no SSH properties exist, creates them on port 22 with the given mosh flag;
     * telnet does the reverse with port 23. Existing properties keep their port and mosh setting.
     * Any other type changes only the type field.
     */
    protected void applyConnectionType(Connection conn, ConnectionType type, boolean isUseMosh) {
        conn.setType(type);
        switch (type) {
            case ssh:
                conn.setConfig(ConnectionType.telnet, null);

                if (conn.getSshProperties() == null) {
                    SshProperties config = new SshProperties();
                    config.setPort(22);
                    config.setUseMosh(isUseMosh);
                    conn.setConfig(ConnectionType.ssh, config);
                }

                break;
            case telnet:
                conn.setConfig(ConnectionType.ssh, null);

                if (conn.getTelnetProperties() == null) {
                    TelnetProperties config = new TelnetProperties();
                    config.setPort(23);
                    conn.setConfig(ConnectionType.telnet, config);
                }

                break;
        }
    }

    /**
     * Returns false after telling the user why, so callers return without building a transport. A
     * null URI reports an invalid-format failure, while an empty SSH user (null or "") prompts for
     * a username instead.
     */
    protected final boolean checkConnection(Connection conn, SshUserInfo userInfo) {
        if (!(conn.getUri() != null)) {
            userInfo.reportFailure(service.getString(R.string.invalid_uri_format));
            return false;
        }

        if (TextUtils.isEmpty(conn.getSafeSshProperties().getUser())) {
            userInfo.promptUsername();
            return false;
        }

        return true;
    }

    /**
     * Posts a SessionMarker through the main looper so event bus subscribers receive it on the UI
     * thread, then broadcasts action_send_connections from the service context.
     */
    public synchronized void notifySessionsChanged() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                EventBusProvider.getEventBus().post(new SessionMarker());
            }
        });

        final Intent intent = new Intent("action_send_connections");
        service.sendBroadcast(intent);
    }


}

/*
 * Creates controllers for three kinds of file browsing and hands them to an
 * SftpConnectionListener. Local browsing runs over LocalSftpChannel, an S3 bucket is wrapped in
 * AwsSftpSession, and SSH or telnet hosts get an SftpSession that SessionManager either reuses or
 * opens. Local connections and newly opened sessions reach the listener through runOnUiThread,
 * while reused sessions and S3 results arrive on the calling thread. Successful S3 and SSH-style
 * connections are reported to analytics.
 */
package com.server.auditor.ssh.client.sftp;

import android.app.Activity;
import android.text.TextUtils;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.Bucket;
import com.valmenex.terminal.session.SftpSession;
import com.valmenex.terminal.session.TerminalSession;
import com.valmenex.terminal.session.base.TransportSession;
import com.valmenex.terminal.transport.local.LocalSftpChannel;
import com.valmenex.terminal.transport.s3.S3Transport;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.session.SessionCallback;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.sftp.aws.session.AwsSftpSession;
import com.server.auditor.ssh.client.utils.LocalHostUri;
import com.server.auditor.ssh.client.utils.analytics.Analytics;

import java.net.URI;

import logging.core.Logger2;

public class SftpManager {

    public static final URI localUri = LocalHostUri.getLocalUri();

    public static final URI EMPTY_URI = URI.create("");

    /**
     * Host entry for browsing this device: named Local, using /system/bin/sh, and taking the host
     * part of localUri.
     */
    public static final Connection localConnection = new Host(localUri.getHost(),
            "Local", new LocalProperties("/system/bin/sh"));

    /**
     * Needed for runOnUiThread and for string resources; the constructor rejects null.
     */
    private Activity activity;

    /**
     * Terminal session paired with the latest SSH-style connection. It is set to null first, so a
     * failed lookup does not leave an earlier value behind.
     */
    private TerminalSession terminalSession;

    public SftpManager(Activity activity) {
        Logger2.info("create new SFTP manager");
        this.activity = activity;
        if (this.activity == null) {
            throw new NullPointerException();
        }
    }

    private SftpSession createLocalSession() {
        LocalSftpChannel channel = new LocalSftpChannel();
        SftpSession session = new SftpSession(channel);
        return session;
    }

    private SftpSession createS3Session(AmazonS3Client s3Client, Bucket bucket) {
        S3Transport s3Transport = new S3Transport(s3Client, bucket);
        SftpSession session = new SftpSession(s3Transport);
        return session;
    }

    private void trackConnection() {
        Analytics.getInstance().trackEvent("Connection Established", "Type", "SFTP");
    }

    private void connectSession(final SftpConnectionListener callback,
            final Connection connection, long connectedSessionId) {
        // Ids are narrowed to int for the SessionManager lookups.
        SftpSession connectedSession = SessionManager.getInstance().getSftpSession((int) connection.getId());
        try{
            terminalSession = null;
            terminalSession = SessionManager.getInstance().getTerminalSession((int)connectedSessionId);
        } catch (Exception e){
            ThrowableExtension.printStackTrace(e);
        }
        // A live session is reused and reported immediately; otherwise a new one is opened and
        // reported from its callback.
        if (connectedSession != null && connectedSession.isConnected()) {
            callback.onSessionReady(new SessionSftpController(connectedSession, connection.getId(), connection, terminalSession));
            trackConnection();
            return;
        }
        SessionManager.getInstance().openSession(connection, (int) connection.getId(), new SessionCallback() {
            @Override
            public void onConnected(TransportSession session) {
                // The opened TransportSession is cast to SftpSession, so SessionManager has to
                // deliver that type for this connection.
                final SessionSftpController controller = new SessionSftpController((SftpSession) session,
                        connection.getId(), connection, terminalSession);
                // The result is handed to the UI thread before the listener sees it. onError and
                // onDisconnected call the listener without this step.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSessionReady(controller);
                        trackConnection();
                    }
                });
            }

            @Override
            public void onError(int state) {
                callback.onError(activity.getString(R.string.toast_wireless_connecint_failed));
            }

            @Override
            public void onDisconnected(TransportSession session) {
                callback.onConnectionClosed();
            }
        });
    }

    /**
     * Only a regained network triggers reconnectAll; losing the network does nothing here.
     */
    public void setNetworkAvailable(boolean isConnected) {
        if (isConnected) {
            SessionManager.getInstance().reconnectAll();
        }
    }

    public void connectS3(BasicAWSCredentials credentialsToS3, Bucket bucket,
            SftpConnectionListener callback) {
        // Both the key id and the secret must be non-empty; otherwise the listener gets a fixed
        // error and no client is built.
        if(!TextUtils.isEmpty(credentialsToS3.getAWSAccessKeyId()) && !TextUtils.isEmpty(credentialsToS3.getAWSSecretKey())) {
            AmazonS3Client s3Client = new AmazonS3Client(credentialsToS3);
            // When the system property aws.s3.endpoint is set, it overrides the client's endpoint.
            if (System.getProperty("aws.s3.endpoint") != null) s3Client.setEndpoint(System.getProperty("aws.s3.endpoint"));
            SftpSession session = createS3Session(s3Client, bucket);
            AwsSftpSession awsSftpSession = new AwsSftpSession(session, bucket.getName());
            callback.onSessionReady(awsSftpSession);
            trackConnection();
        } else {
            callback.onError("Sorry, connection failed");
        }
    }

    /**
     * A null connection or listener fails fast. ssh, telnet and both_ssh_telnet go through
     * SessionManager, and local builds a session on the UI thread without a terminal session. Any
     * other type returns without calling the listener.
     */
    public void connect(final Connection connection, long connectedSessionId, final SftpConnectionListener callback) {
        if (connection == null) {
            throw new IllegalArgumentException("URI cannot be null");
        }
        if (callback == null) {
            throw new IllegalArgumentException("SftpConnectionListener cannot be null");
        }
        switch (connection.getType()) {
            case ssh:
            case both_ssh_telnet:
            case telnet:
                connectSession(callback, connection, connectedSessionId);
                break;
            case local:
                activity.runOnUiThread(() -> {
                    SftpSession session = createLocalSession();
                    SessionSftpController controller = new SessionSftpController(session, connection.getId(), connection);
                    callback.onSessionReady(controller);
                });
                break;
            default:
                break;
        }
    }
}

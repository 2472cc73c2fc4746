/*
 * Runs an SSH exec session through a ShellDetector and reports its events to one StateListener.
 * The constructor creates the session and sets the user state, a probe command and the connection
 * listener. Probe output goes to the optional handler, then detection starts, and when detection
 * finishes the listener receives onClosed. Connection state, the logger, the detected OS and the
 * command history all come from the session.
 */
package com.valmenex.terminal.transport.ssh;

import com.valmenex.terminal.session.type.SessionType;
import com.valmenex.terminal.transport.base.listeners.view.StateListener;
import com.valmenex.terminal.transport.base.session.SessionLogger;
import com.valmenex.terminal.transport.base.session.SessionTransport;
import com.valmenex.terminal.transport.base.types.OsType;
import com.valmenex.terminal.transport.ssh.shell.ConnectionListener;
import com.valmenex.terminal.transport.ssh.session.SessionState;
import com.valmenex.terminal.transport.ssh.exec.CommandTask.OutputHandler;
import com.valmenex.terminal.transport.ssh.exec.ShellDetector;
import timber.log.Timber;

import java.io.File;
import java.util.List;

public class SshSessionTransport extends SessionTransport {

    private com.valmenex.terminal.transport.base.listeners.view.StateListener listener;

    private ShellDetector session;
    private ConnectionListener connectionListener = new ConnectionListener() {
        @Override
        public void onOpen() {
            notifyOnConnected();
        }

        @Override
        public void onClose() {
            notifyOnDisconnected();
        }

        @Override
        public void onError(Exception e) {
            notifyOnFail(e);
        }
    };

    public SshSessionTransport(String host, int port, String user, String pwd, String privateKey, String publicKey, String passphrase, HostKeyStore emulator, SshHostList hostModelList, SessionState state, int connectionTimeout, int keepAliveInterval, int aliveCountMax, String probeCommand, OutputHandler outputHandler) {
        super(SessionType.Exec);
        session = new ShellDetector(host, port, user, pwd, privateKey, publicKey, passphrase, emulator, hostModelList, connectionTimeout, keepAliveInterval, aliveCountMax);
        configureSession(state, probeCommand, outputHandler);
    }

    private void configureSession(SessionState state, String probeCommand,OutputHandler outputHandler) {
        session.setUserState(state);
        // On probe output, the handler gets the output first, if one was given, and then metadata
        // detection starts.
        session.setProbe(probeCommand, output -> {
            if (outputHandler != null) outputHandler.onOutput(output);
            fetchMetaData();
        });
        session.setEventHandler(connectionListener);
    }

    public void setHostKeyCheck(boolean sshCheckKey, boolean strictCheckKey) {
        // Both flags go straight to the session; this class does not check them.
        session.setFlags(sshCheckKey, strictCheckKey);
    }

    private void fetchMetaData() {
        Timber.d("obtainMetaData() called");
        // The callback runs when detection completes and reports through dispatchMetadata.
        session.detect(() -> dispatchMetadata());
    }

    @Override
    public void connect() throws Exception {
        session.connect();
    }

    @Override
    public void disconnect() throws Exception {
        session.disconnect();
    }

    @Override
    public boolean isConnected() {
        return session.isConnected();
    }

    @Override
    public SessionLogger getLogger() {
        return session.getLogger();
    }

    public void setPrivateKeyFile(File knownHosts) {
        session.setKnownHostsFile(knownHosts);
    }

    public void setListener(com.valmenex.terminal.transport.base.listeners.view.StateListener listener) {
        this.listener = listener;
    }

    @Override
    protected void notifyOnConnected() {
        if (listener != null)
            listener.onConnected();
    }

    @Override
    protected void notifyOnDisconnected() {
        if (listener != null)
            listener.onDisconnected();
    }

    @Override
    protected void notifyOnFail(Exception e) {
        if (listener != null)
            listener.onFail(e);
    }

    protected void dispatchMetadata() {
        // The end of metadata detection is reported as onClosed.
        if (listener != null)
            listener.onClosed();
    }

    public OsType getDetectedOs() {
        // The OS comes from the session's buildConfig, and the history from connectDirect.
        return session.buildConfig();
    }

    public List<String> getCommandHistory() {
        return session.connectDirect();
    }
}

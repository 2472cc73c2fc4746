/*
 * Runs port forwarding as a background transport over a PortForwardingSession. The constructor
 * creates the session with credentials and timeouts, then attaches the user state and a listener
 * that turns open, close and error events into connected, disconnected and fail notifications. A
 * rule must be set before connect, or it throws IllegalStateException. Connection state and the
 * logger come from the session.
 */
package com.valmenex.terminal.transport.ssh;

import com.valmenex.terminal.transport.base.session.BackgroundTransport;
import com.valmenex.terminal.transport.base.session.SessionLogger;
import com.valmenex.terminal.transport.ssh.shell.ConnectionListener;
import com.valmenex.terminal.transport.ssh.portforwarding.IPFRule;
import com.valmenex.terminal.transport.ssh.portforwarding.PortForwardingSession;
import com.valmenex.terminal.transport.ssh.session.SessionState;

import java.io.File;

public class PortForwardingSessionTransport extends BackgroundTransport {

    private PortForwardingSession session;

    private IPFRule forwardingRule;

    /**
     * Created with the object, so it exists before configureSession hands it to the session.
     */
    private ConnectionListener listener = new ConnectionListener() {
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

    public PortForwardingSessionTransport(String host, int port, String user, String pwd, String privateKey, String publicKey, String passphrase, SessionState state, int connectionTimeout, int keepAliveInterval, int aliveCountMax) {
        session = new PortForwardingSession(host, port, user, pwd, privateKey, publicKey, passphrase, connectionTimeout, keepAliveInterval, aliveCountMax);
        configureSession(state);
    }


    private void configureSession(SessionState state) {
        session.setUserState(state);
        session.setEventHandler(listener);
    }

    public void setPrivateKeyFile(File knownHosts) {
        // The file is passed to the session as its known-hosts file.
        session.setKnownHostsFile(knownHosts);
    }

    public void setForwardingRule(IPFRule rule) {
        // Kept here as well, so that connect can check it and getForwardingRule can return it.
        this.forwardingRule = rule;
        session.setRule(rule);
    }

    public IPFRule getForwardingRule() {
        return forwardingRule;
    }

    @Override
    public void connect() throws Exception {
        if (this.forwardingRule == null) {
            throw new IllegalStateException("Port Forwarding rule is null");
        }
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
}

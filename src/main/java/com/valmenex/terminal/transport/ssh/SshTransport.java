/*
 * Adapts an interactive SSH shell session to TerminalTransport: the constructor builds the
 * SshSession and two listeners that relay connection events and incoming character data to the
 * base class's notifyOn* methods. connect installs the inherited traffic counter callback, opens
 * the session and then calls detect with a callback that fires notifyOnMetadata. Writes, pty
 * resizes and the remaining setters forward straight to the session, and resize failures are
 * reported and turned into a false result.
 */
package com.valmenex.terminal.transport.ssh;

import com.valmenex.terminal.transport.base.types.ConnectionType;
import com.valmenex.terminal.transport.base.types.OsType;
import com.valmenex.terminal.transport.base.types.TerminalType;
import com.valmenex.terminal.transport.base.session.SessionLogger;
import com.valmenex.terminal.transport.base.session.TerminalTransport;
import com.valmenex.terminal.transport.ssh.core.types.CompressionMode;
import com.valmenex.terminal.transport.ssh.shell.ConnectionListener;
import com.valmenex.terminal.transport.ssh.shell.DataListener;
import com.valmenex.terminal.transport.ssh.shell.SshSession;
import com.valmenex.terminal.transport.ssh.session.SessionState;
import com.valmenex.terminal.util.report.ErrorReporter;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.File;
import java.util.List;
import java.util.Map;

public final class SshTransport extends TerminalTransport {
	private SshSession session;
    private DataListener dataListener;
    private ConnectionListener connectionListener;
	
	public SshTransport(String addr, int port, String user, String password,
                       String keyPath, String passPhrase, String knownKey,
                       HostKeyStore hostKeyStore, SshHostList sshHostList,
                       SessionState sessionState, int keepAliveValue, int keepAliveInterval,
                       int connectionTimeout, String terminalType) {
		super(ConnectionType.SSH);
		session = new SshSession(addr, port, user, password, keyPath, passPhrase, knownKey,
                hostKeyStore, sshHostList, keepAliveValue, keepAliveInterval, connectionTimeout,
                terminalType);

        // Both listeners must exist before attachListeners runs at the end of the constructor,
        // otherwise null handlers would be registered.
        connectionListener = new ConnectionListener() {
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

        // Stream failures and errors both map to notifyOnFail, so the base class sees them as one
        // kind of event.
        dataListener = new DataListener() {
            @Override
            public void onData(char[] buf, int size) {
                notifyOnData(buf, size);
            }

            @Override
            public void onFailure(Exception e) {
                notifyOnFail(e);
            }

            @Override
            public void onError(Exception e) {
                notifyOnFail(e);
            }
        };

		attachListeners(sessionState);
	}
	
	private void attachListeners(SessionState sessionState) {
		session.setUserState(sessionState);
		session.setEventHandler(connectionListener);
		session.setListener(dataListener);
	}

    public void setForwarding(boolean enabledLocal, boolean enabledRemote) {
        // Passes the local and remote flags to the session's setFlags in that order.
        session.setFlags(enabledLocal, enabledRemote);
    }

	@Override
	public void connect() throws Exception {
        // Set before connect so the session already holds the counter when the connection opens.
        session.setTrafficListener(mSessionDataCounterCallback);
		session.connect();
		// Reached only if connect returns without throwing; the lambda forwards to
		// notifyOnMetadata whenever the session invokes it.
		session.detect(() -> notifyOnMetadata());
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
	
	@Override
	protected boolean resizeImpl(int col, int row, int xpixel, int ypixel) {
		try {
			// True means the resize call returned normally; any exception is reported through
			// ErrorReporter and printed, giving false instead of propagating.
			session.resizePty(col, row, xpixel, ypixel);
			return true;
		} catch (Exception e) {
			ErrorReporter.getInstance().getHandler().reportError(e);
            ThrowableExtension.printStackTrace(e);
			return false;
		}
	}

	@Override
	protected void onTerminalSessionTypeUpdate(TerminalType terminalType) {
		// The session receives the terminal type's getValue() result rather than the TerminalType
		// itself.
		session.setOsType(terminalType.getValue());
	}

	@Override
	public void write(byte[] buffer) {
		session.write(buffer);
	}

    @Override
    public OsType getOSType() {
        // Returns the session's buildConfig result as the OS type.
        return session.buildConfig();
    }

    @Override
    public List<String> getHistoryCommands() {
        // Returns the session's connectDirect result as the command history.
        return session.connectDirect();
    }

    public void setKeyFile(File keyFile) {
		session.setKnownHostsFile(keyFile);
	}

	public void setCompressionMode(CompressionMode compressionMode) {
		session.setCompressionMode(compressionMode);
	}

	/**
	 * The enabled flag goes to the session's setAgentForwarding.
	 */
	public void setKeepAlive(boolean enabled) {
		session.setAgentForwarding(enabled);
	}

	public void setEnvironment(Map<String, String> environment) {
		session.setEnvironment(environment);
	}
}

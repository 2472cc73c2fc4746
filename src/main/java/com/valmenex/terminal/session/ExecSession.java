/*
 * Runs an SSH transport as a session of type Exec. The constructor attaches listener3, which turns
 * transport events into session notifications. The session also exposes the OS the transport
 * detected and the transport's command history. Connect failures go through listener3, the same
 * path as transport failures.
 */
package com.valmenex.terminal.session;

import com.valmenex.terminal.session.base.TransportSession;
import com.valmenex.terminal.session.type.SessionType;
import com.valmenex.terminal.transport.base.events.listeners.ExecStateListener;
import com.valmenex.terminal.transport.base.types.OsType;
import com.valmenex.terminal.transport.ssh.SshSessionTransport;

import java.util.List;

public class ExecSession extends TransportSession<SshSessionTransport> {
    private ExecStateListener listener3 = new ExecStateListener() {
        @Override
        public void onConnected() {
            notifyConnected();
        }

        @Override
        public void onDisconnected() {
            notifyDisconnected();
        }

        @Override
        public void onFail(Exception ex) {
            notifyError(ex);
        }

        // A closed transport is reported through notifyStarted, not notifyDisconnected, so
        // observers of this session see the close as the started event.
        @Override
        public void onClosed() {
            notifyStarted();
        }
    };

    public ExecSession(SshSessionTransport transport) {
        super(SessionType.Exec, transport);
        this.transport = transport;
        // listener3 is initialized before this body runs, so the transport never receives a null
        // listener.
        this.transport.setListener(listener3);
    }

    @Override
    protected void onConnectFailed(Exception e) {
        listener3.onFail(e);
    }

    @Override
    protected void onTransportConnected() {
        // do nothing.
    }

    @Override
    protected void onTransportDisconnected() {
        // do nothing.
    }

    public OsType getOsType() {
        return transport.getDetectedOs();
    }

    /**
     * Returns whatever list the transport keeps as its command history; nothing is built here.
     */
    public List<String> getOutput() {
        return ((SshSessionTransport) transport).getCommandHistory();
    }
}

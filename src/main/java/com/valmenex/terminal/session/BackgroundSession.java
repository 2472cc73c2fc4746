/*
 * Runs a BackgroundTransport as a session of type Background. The constructor registers listener2
 * on the transport, so the transport's connect, disconnect and failure events reach the inherited
 * notify methods. A failed connect attempt is reported through notifyError, the same way as a
 * transport failure, and the connected and disconnected hooks do no extra work.
 */
package com.valmenex.terminal.session;

import com.valmenex.terminal.session.base.TransportSession;
import com.valmenex.terminal.session.type.SessionType;
import com.valmenex.terminal.transport.base.session.BackgroundTransport;
import com.valmenex.terminal.transport.base.session.SessionTransport;

public class BackgroundSession extends TransportSession<BackgroundTransport> {
    private SessionTransport.StateListener listener2 = new SessionTransport.StateListener() {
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
    };

    public BackgroundSession(BackgroundTransport transport) {
        super(SessionType.Background, transport);
        // Field initializers run after super() returns and before this body, so listener2 already
        // exists when it is registered here.
        this.transport = transport;
        this.transport.setOnSessionTransportStateChanged(listener2);
    }

    @Override
    protected void onConnectFailed(Exception e) {
        notifyError(e);
    }

    @Override
    protected void onTransportConnected() {
    }

    @Override
    protected void onTransportDisconnected() {
    }

    public BackgroundTransport getBackgroundTransport() {
        return transport;
    }
}

/*
 * Base for transports whose session type is fixed to Background at construction.
 */
package com.valmenex.terminal.transport.base.session;

import com.valmenex.terminal.session.type.SessionType;

public abstract class BackgroundTransport extends SessionTransport {

    protected BackgroundTransport() {
        super(SessionType.Background);
    }

    /**
     * The only way to attach a StateListener to this kind of transport.
     */
    public final void setOnSessionTransportStateChanged(StateListener stateListener) {
        mOnSessionTransportStateChanged = stateListener;
    }
}

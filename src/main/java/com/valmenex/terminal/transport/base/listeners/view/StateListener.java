/*
 * Adds a closed notification to the session state callbacks.
 */
package com.valmenex.terminal.transport.base.listeners.view;

import com.valmenex.terminal.transport.base.session.SessionTransport;

public interface StateListener extends SessionTransport.StateListener {

    void onClosed();
}

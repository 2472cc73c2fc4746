/*
 * Event callbacks that TransportSession posts to its Handler; each runs only when a listener is
 * set.
 */
package com.valmenex.terminal.session.listener;

public interface SessionListener {
    public void onConnected();

    public void onError(Exception e);

    public void onDisconnected();

    public void onStarted();

    public void onPaused();

    public void onResumed();
}

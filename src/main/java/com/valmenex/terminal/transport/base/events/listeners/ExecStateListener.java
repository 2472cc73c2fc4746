package com.valmenex.terminal.transport.base.events.listeners;

import com.valmenex.terminal.transport.base.listeners.view.StateListener;

/**
 * State listener of a command execution session: connected, disconnected, failed and
 * closed once the remote metadata has been collected.
 */
public interface ExecStateListener extends StateListener {
}

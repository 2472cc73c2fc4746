/*
 * Holds the interaction state shared between a session and its prompt handling: volatile flags and
 * strings read across threads, plus the hop currently being authenticated. The send methods pass
 * their input, together with the registered listener, to subclass handlers, but only while the
 * state is not closed. After close they refuse and clear cancelled.
 */
package com.valmenex.terminal.transport.ssh.session;

import com.valmenex.terminal.transport.ssh.HostAppModel;
import com.valmenex.terminal.transport.ssh.core.listeners.SessionListener;

public abstract class SessionState {

    /**
     * Set by onOpen; cleared by onClose, by disconnect and by any refused send.
     */
    private volatile boolean cancelled;
    private volatile boolean closed = false;

    /**
     * These start empty, but onClose sets prefix and suffix to null, so readers must handle both
     * values.
     */
    private volatile String prefix = "";
    private volatile String suffix = "";
    private volatile String command = "";
    /**
     * The hop's model during a chained connect; null while the main host is being authenticated.
     */
    private HostAppModel hostModel;

    /**
     * Passed to every handler; null until setListener is called.
     */
    private SessionListener listener;

    public void setListener(SessionListener listener){
        this.listener = listener;
    }

    protected abstract void handlePrefix(String rawPrefix, SessionListener listener);
    protected abstract void handleSuffix(String rawSuffix, SessionListener listener);
    protected abstract void handleCommand(String rawCommand, SessionListener listener);
    protected abstract void handleInput(String rawInput, SessionListener listener);

    public abstract void handleOutput(String Output);

    public final boolean isCancelled() {
        return cancelled;
    }

    public final void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public boolean isClosed() {
        return closed;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    public final String getPrefix() {
        return prefix;
    }

    public final void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public final String getSuffix() {
        return suffix;
    }

    public final void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public final String getCommand() {
        return command;
    }

    public final void setCommand(String command) {
        this.command = command;
    }

    public HostAppModel getHostModel() {
        return hostModel;
    }

    public void setHostModel(HostAppModel hostModel) {
        this.hostModel = hostModel;
    }

    /**
     * Returns true once the prefix is handed to handlePrefix; the other send methods follow the
     * same closed check.
     */
    public final boolean sendPrefix(String prefix) {
        if (!this.closed) {
            handlePrefix(prefix, listener);
            return true;
        } else {
            this.cancelled = false;
            return false;
        }
    }

    public final boolean sendSuffix(String suffix) {
        if (!this.closed) {
            handleSuffix(suffix, listener);
            return true;
        } else {
            this.cancelled = false;
            return false;
        }
    }

    public final boolean sendCommand(String command) {
        if (!this.closed) {
            handleCommand(command, listener);
            return true;
        } else {
            this.cancelled = false;
            return false;
        }
    }

    public final boolean sendInput(String input) {
        if (!this.closed) {
            handleInput(input, listener);
            return true;
        } else {
            this.cancelled = false;
            return false;
        }
    }
}

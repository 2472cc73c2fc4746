/*
 * Holds one prompt request as read from the activity's intent extras: the action that picks the
 * dialog, its message, and the ResultReceiver that carries answers back, plus the connection,
 * session id, chaining host and two display flags. Action, message and receiver are final; the
 * rest can be reassigned. toString renders every field, null-safe for connection and receiver, so
 * incomplete extras can be reported.
 */
package com.server.auditor.ssh.client.session;

import android.os.ResultReceiver;

import com.valmenex.terminal.transport.ssh.HostAppModel;
import com.server.auditor.ssh.client.models.connections.Connection;

class DialogInfo {

    final public String action;

    final public String message;

    /**
     * Receives the numeric result codes the activity sends back; set once in the constructor.
     */
    final ResultReceiver receiver;
    public Connection connection;
    public int sessionId;
    public HostAppModel chainingHost;
    boolean terminalSession;
    boolean showLogs;

    /**
     * Parameter order differs from field order: chainingHost comes third, with action and message
     * after it.
     */
    DialogInfo(Connection connection, int sessionId, HostAppModel chainingHost, String action, String message, boolean isTerminalSession, boolean isShowLogs, ResultReceiver receiver) {
        this.connection = connection;
        this.sessionId = sessionId;
        this.chainingHost = chainingHost;
        this.action = action;
        this.message = message;
        this.receiver = receiver;
        this.terminalSession = isTerminalSession;
        this.showLogs = isShowLogs;
    }

    @Override
    public String toString() {
        return String.format("Connection = %s, \n" +
                        "sessionId = %d, \n" +
                        "action = %s, \n" +
                        "chainingHost = %s, \n" +
                        "message = %s, \n" +
                        "receiver = %s, \n" +
                        "isTerminalSession = %s, \n" +
                        "isShowLogs = %s",
                connection != null ? connection.toString() : "null",
                sessionId,
                chainingHost,
                action,
                message,
                receiver != null ? receiver.toString() : "null",
                Boolean.toString(terminalSession),
                Boolean.toString(showLogs));
    }
}

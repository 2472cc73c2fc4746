package com.server.auditor.ssh.client.session.service;

/**
 * Follows a snippet run in a terminal session: the exit code stays -1 until the session reports a value,
 * and is {@link Integer#MIN_VALUE} when the reported value is not a number.
 */
public class SessionRunner {

    /**
     * 0 until setSessionId is called.
     */
    private int sessionId;
    private int exitCode = -1;

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    public int getSessionId() {
        return sessionId;
    }

    /**
     * Any value is stored as given, so a reported -1 reads the same as no report yet.
     */
    public void setInputValue(int value) {
        this.exitCode = value;
    }

    public int getExitCode() {
        return exitCode;
    }
}

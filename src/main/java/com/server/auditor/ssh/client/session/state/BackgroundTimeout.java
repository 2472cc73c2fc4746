/*
 * Event that carries a background timeout in milliseconds; startBackgroundTimer ignores negative
 * values.
 */
package com.server.auditor.ssh.client.session.state;

public class BackgroundTimeout {
    public final long timeoutMillis;

    public BackgroundTimeout(long timeout) {
        this.timeoutMillis = timeout;
    }
}

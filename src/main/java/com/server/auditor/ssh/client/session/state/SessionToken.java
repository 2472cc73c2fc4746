/*
 * Immutable wrapper around a single string token, set once in the constructor.
 */
package com.server.auditor.ssh.client.session.state;

public class SessionToken {
    public final String token;

    public SessionToken(String token) {
        this.token = token;
    }
}

/*
 * Holds the proxy type, host, port, user name and password given to the constructor and returns
 * them through getters. No method changes them afterwards.
 */
package com.valmenex.terminal.transport.ssh;

/**
 * Proxy through which an SSH session connects: type ("http" or "socks"), address and credentials.
 */
public class HostKeyStore {
    private String type;
    private String host;
    /**
     * Stored as given; no range check is made.
     */
    private int port;
    private String username;
    private String password;

    public HostKeyStore(String type, String host, int port, String username, String password) {
        this.type = type;
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    public String getType() {
        return type;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}

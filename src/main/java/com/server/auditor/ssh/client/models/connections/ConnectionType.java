package com.server.auditor.ssh.client.models.connections;

/**
 * Protocol of an app connection (host, history item, active session). Stored by name in the
 * history table, so the constant names must stay as they are.
 */
public enum ConnectionType {
    none,
    ssh,
    telnet,
    local,
    both_ssh_telnet;

    /**
     * Type for a quick-connect URI scheme: "ssh" and "mosh" go over SSH, "telnet" over telnet.
     */
    public static ConnectionType fromScheme(String scheme) {
        // Matching ignores case, so "SSH" and "Mosh" also work. A mosh session is set up over SSH,
        // so it maps to ssh.
        if ("ssh".equalsIgnoreCase(scheme) || "mosh".equalsIgnoreCase(scheme)) {
            return ssh;
        } else if ("telnet".equalsIgnoreCase(scheme)) {
            return telnet;
        } else if ("local".equalsIgnoreCase(scheme)) {
            return local;
        }
        // A null or unknown scheme gives none rather than throwing, so callers have to check for
        // it.
        return none;
    }
}

package com.server.auditor.ssh.client.fragments.history;

// Outcome of a connection attempt, kept in the history by ordinal.
public enum ConnectionStatus {
    success,
    failed,
    /**
     * Add new constants only at the end; inserting one earlier shifts the ordinals of the rest.
     */
    canceled
}

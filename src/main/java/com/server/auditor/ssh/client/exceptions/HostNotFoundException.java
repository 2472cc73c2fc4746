package com.server.auditor.ssh.client.exceptions;

/**
 * Thrown when a host to update is not in the database.
 */
public class HostNotFoundException extends Exception {

    /**
     * HostEditFragment.save stops on this and stores neither tags nor chain hosts.
     */
    public HostNotFoundException(String message) {
        super(message);
    }
}

/*
 * Immutable wrapper around one boolean, which is fixed in the constructor.
 */
package com.server.auditor.ssh.client.fragments;

public class BooleanFlag {

    public final boolean enabled;

    public BooleanFlag(boolean enabled) {
        this.enabled = enabled;
    }

}

/*
 * Marker type with no fields; an instance carries only its type.
 */
package com.server.auditor.ssh.client.synchronization;

public class ResetHeaderAfterLogoutEvent {
    public ResetHeaderAfterLogoutEvent() {
    }
}

/*
 * Event with no data, posted on the event bus to reset the header.
 */
package com.server.auditor.ssh.client.synchronization;

public class ResetHeaderEvent {
    public ResetHeaderEvent() {
    }
}

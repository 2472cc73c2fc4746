/*
 * Event with no data, posted when attaching a purchase to the account fails.
 */
package com.server.auditor.ssh.client.synchronization;

public class SubscriptionNotRestoredEvent {
    public SubscriptionNotRestoredEvent() {
    }
}

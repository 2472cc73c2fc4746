/*
 * Event with no data, posted when a purchase is attached to the account.
 */
package com.server.auditor.ssh.client.synchronization;

public class SubscriptionRestoredEvent {
    public SubscriptionRestoredEvent() {
    }
}

/*
 * Holds one EventBus, created at class load and returned to every caller; it is separate from
 * EventBus.getDefault().
 */
package com.server.auditor.ssh.client.utils;

import org.greenrobot.eventbus.EventBus;

public class EventBusProvider {

    private static EventBus eventBus = new EventBus();

    public static EventBus getEventBus() {
        return eventBus;
    }
}

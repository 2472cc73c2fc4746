package com.server.auditor.ssh.client.navigation;

// Events of the navigation drawer screens posted on the event bus.
public final class NavigationEvents {

    private NavigationEvents() {
    }

    // Request for a new item on the visible screen; it also reaches HotkeyEvents.NewItemEvent subscribers.
    public static class NewItemEvent extends HotkeyEvents.NewItemEvent {
    }
}

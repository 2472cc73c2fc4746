package com.server.auditor.ssh.client.navigation;

// Events posted on the event bus when a hardware keyboard shortcut is pressed.
public final class HotkeyEvents {

    private HotkeyEvents() {
    }

    // "Create a new item" shortcut: the visible list screen opens its editor for a new item.
    public static class NewItemEvent {
    }
}

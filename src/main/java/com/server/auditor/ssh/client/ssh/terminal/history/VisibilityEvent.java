package com.server.auditor.ssh.client.ssh.terminal.history;

/**
 * Carries a hidden flag. SnippetsFragment hides its bottom switch when the flag is set and
 * recomputes the switch otherwise.
 */
public class VisibilityEvent {
    private boolean hidden;

    public VisibilityEvent(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isHidden() {
        return hidden;
    }
}

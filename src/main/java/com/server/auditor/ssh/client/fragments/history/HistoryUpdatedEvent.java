package com.server.auditor.ssh.client.fragments.history;

// Posted on the event bus when the connection history has changed.
public class HistoryUpdatedEvent {

    // Whether more history is still to be fetched from the server.
    public final boolean hasNext;

    /**
     * The no-argument form reports that nothing more is to be fetched.
     */
    public HistoryUpdatedEvent() {
        this(false);
    }

    public HistoryUpdatedEvent(boolean hasNext) {
        this.hasNext = hasNext;
    }
}

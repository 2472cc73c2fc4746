/*
 * Holds the per-host state of a port knocking run for the execution screen. Each setter for
 * running, connected and completed also updates the matching display state of the parent HostItem
 * (in progress, success, knocked count), so the row shows what the item holds. The error count and
 * the stream subscription are only stored here.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import com.server.auditor.ssh.client.models.Host;

import org.reactivestreams.Subscription;

/**
 * A host that a port knocking sequence runs on, as the execution screen shows it.
 */
public class ExecutionItem extends PortKnockingHostsAdapter.HostItem {

    private boolean running = false;
    private boolean connected = false;
    private Subscription subscription;
    private int completed = 0;
    private int errors = 0;

    public ExecutionItem(Host host) {
        super(host);
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Keeps the running flag and the row's in-progress display in step.
     */
    public void setRunning(boolean running) {
        this.running = running;
        setInProgress(running);
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * A connected host is shown as a success, and a disconnected one as not.
     */
    public void setConnected(boolean connected) {
        this.connected = connected;
        setSuccess(connected);
    }

    public Subscription getSubscription() {
        return subscription;
    }

    /**
     * The subscription of this host's run is kept so that the code driving the run can reach it
     * later.
     */
    public void setSubscription(Subscription subscription) {
        this.subscription = subscription;
    }

    /**
     * The count is also passed on as the row's knocked count.
     */
    public void setCompleted(int completed) {
        this.completed = completed;
        setKnockedCount(completed);
    }

    public void setErrors(int errors) {
        this.errors = errors;
    }
}

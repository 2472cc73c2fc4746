package com.server.auditor.ssh.client.portknocking;

import java.io.IOException;
import java.net.InetAddress;

/**
 * One step of a knock sequence: a port to knock at (TCP/UDP) or, for a pause, its length in milliseconds.
 */
public abstract class Knock {

    /**
     * A port number for TCP and UDP knocks, or milliseconds for a pause.
     */
    protected int delay;
    protected KnockType type;

    protected Knock(int delay, KnockType type) {
        this.delay = delay;
        this.type = type;
    }

    public int getDelay() {
        return delay;
    }

    public KnockType getType() {
        return type;
    }

    /**
     * Failures are thrown as IOException; PortKnocker counts them as errors and goes on.
     */
    abstract void knock(InetAddress address) throws IOException;
}

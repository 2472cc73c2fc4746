/*
 * A step that sends nothing and sleeps the knocking thread for its delay in milliseconds.
 */
package com.server.auditor.ssh.client.portknocking;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;

public class PauseKnock extends Knock {

    public PauseKnock(int millis) {
        super(millis, KnockType.Pause);
    }

    @Override
    void knock(InetAddress address) throws IOException {
        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            // Interruption becomes an IOException, which PortKnocker handles like any failed step.
            throw new InterruptedIOException();
        }
    }
}

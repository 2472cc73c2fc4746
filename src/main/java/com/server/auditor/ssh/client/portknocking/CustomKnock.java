/*
 * An editable knock step. The port, or the pause length, sits in the inherited delay field, and
 * knock delegates to a new UdpKnock, PauseKnock or TcpKnock of the current type. The default
 * branch also covers TCP. toString writes port 22 over UDP as "22:UDP" and a 500 ms pause as
 * "500:P".
 */
package com.server.auditor.ssh.client.portknocking;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Editable knock of the port knocking editor; written back as "port:TCP", "port:UDP" or "millis:P".
 */
public class CustomKnock extends Knock {

    public CustomKnock(int port, KnockType type) {
        super(port, type);
    }

    public int getPort() {
        // For a pause step this number is milliseconds, not a port.
        return delay;
    }

    public void setPort(int port) {
        this.delay = port;
    }

    /**
     * Changing the type changes both what knock sends and how toString writes the step.
     */
    public void setType(KnockType type) {
        this.type = type;
    }

    @Override
    void knock(InetAddress address) throws IOException {
        switch (type) {
            case UDP:
                new UdpKnock(delay).knock(address);
                break;
            case Pause:
                new PauseKnock(delay).knock(address);
                break;
            default:
                new TcpKnock(delay).knock(address);
                break;
        }
    }

    @Override
    public String toString() {
        switch (type) {
            case UDP:
                return delay + ":UDP";
            case Pause:
                return delay + ":P";
            default:
                return delay + ":TCP";
        }
    }
}

/*
 * A step that sends one datagram to the port from a temporary socket.
 */
package com.server.auditor.ssh.client.portknocking;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UdpKnock extends Knock {

    public UdpKnock(int port) {
        super(port, KnockType.UDP);
    }

    @Override
    void knock(InetAddress address) throws IOException {
        DatagramSocket socket = new DatagramSocket();
        try {
            // The single byte is zero. UDP gives no reply to wait for, so the step ends once the
            // datagram is sent.
            byte[] data = new byte[1];
            socket.send(new DatagramPacket(data, data.length, address, delay));
        } finally {
            socket.close();
        }
    }
}

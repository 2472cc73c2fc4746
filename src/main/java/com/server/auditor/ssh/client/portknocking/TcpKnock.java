/*
 * A step that tries a TCP connection to the port and then closes the socket.
 */
package com.server.auditor.ssh.client.portknocking;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class TcpKnock extends Knock {

    /**
     * Timeout in milliseconds for each connection attempt.
     */
    private static final int CONNECT_TIMEOUT = 500;

    public TcpKnock(int port) {
        super(port, KnockType.TCP);
    }

    @Override
    void knock(InetAddress address) throws IOException {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(address, delay), CONNECT_TIMEOUT);
        } catch (ConnectException | SocketTimeoutException e) {
            // The connection attempt reached the host: a knocked port is usually closed or filtered.
        } finally {
            // Runs after success, a refusal or timeout, or any other IOException, which then
            // propagates.
            socket.close();
        }
    }
}

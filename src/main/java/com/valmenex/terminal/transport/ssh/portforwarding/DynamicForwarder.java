/*
 * The constructor binds the server socket and starts a daemon thread running run(), which hands
 * each accepted socket to its own daemon handler thread. A handler reads the first byte to choose
 * the SOCKS 4 or SOCKS 5 parser. Each parser reads the target, opens a direct-tcpip channel
 * through openTunnel, writes the reply and passes the tunnel to forward. forward copies bytes both
 * ways, client to remote on a new thread and remote to client on the handler thread. The only
 * state the threads share is the session and the running flag.
 */
package com.valmenex.terminal.transport.ssh.portforwarding;

import com.jcraft.jsch.ChannelDirectTCPIP;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Dynamic port forwarding: a SOCKS (4, 4a and 5, CONNECT without authentication) proxy listening
 * on a local port; every connection it accepts goes out of the SSH session through a
 * "direct-tcpip" channel to the host the client asked for.
 */
public class DynamicForwarder implements Runnable {

    /**
     * Bounds how long openTunnel waits for the server to open a channel before the client is told
     * the request failed.
     */
    private static final int CONNECT_TIMEOUT_MS = 30000;

    private final Session session;
    private final ServerSocket serverSocket;
    /**
     * Marked volatile because close() may run on a different thread from the accept loop that
     * reads it.
     */
    private volatile boolean running = true;

    /**
     * Starts listening.
     *
     * @param localPort    port to listen on
     * @param session      connected SSH session the traffic goes through
     * @param boundAddress address to listen on, as for local forwarding: null or "localhost"
     *                     for the loopback address, "" or "*" for every address
     */
    public DynamicForwarder(int localPort, Session session, String boundAddress) throws IOException {
        this.session = session;
        this.serverSocket = new ServerSocket(localPort, 50, InetAddress.getByName(normalize(boundAddress)));

        // The thread starts inside the constructor, so every field is assigned before it.
        Thread acceptThread = new Thread(this, "DynamicForwarder:" + localPort);
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    private static String normalize(String address) {
        if (address == null || address.equals("localhost")) {
            return "127.0.0.1";
        }
        if (address.length() == 0 || address.equals("*")) {
            return "0.0.0.0";
        }
        return address;
    }

    @Override
    public void run() {
        // The flag alone cannot unblock accept. close() also closes the socket, which makes accept
        // throw and end the loop.
        while (running) {
            final Socket client;
            try {
                client = serverSocket.accept();
            } catch (IOException e) {
                break;
            }
            Thread handler = new Thread(() -> handleClient(client), "DynamicForwarder client");
            handler.setDaemon(true);
            handler.start();
        }
        // Reached whenever accept fails, whether through close() or any other error, so the socket
        // is closed on every exit from the loop.
        close();
    }

    /**
     * Stops listening. Connections already forwarded stay open until either side ends them.
     */
    public void close() {
        running = false;
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
    }

    private void handleClient(Socket client) {
        try {
            client.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();

            // The first byte is the protocol version; any other value closes the client without a
            // reply.
            int version = in.readUnsignedByte();
            boolean forwarded;
            if (version == 4) {
                forwarded = handleSocks4(client, in, out);
            } else if (version == 5) {
                forwarded = handleSocks5(client, in, out);
            } else {
                forwarded = false;
            }
            // When forwarding happened, forward has already closed the client. false means no
            // tunnel, so the socket is closed here.
            if (!forwarded) {
                client.close();
            }
        } catch (IOException e) {
            // Any read or write failure, including a client that hangs up mid-request, just drops
            // the connection.
            closeQuietly(client);
        }
    }

    private boolean handleSocks4(Socket client, DataInputStream in, OutputStream out) throws IOException {
        int command = in.readUnsignedByte();
        int port = in.readUnsignedShort();
        byte[] ip = new byte[4];
        in.readFully(ip);
        // The user id is read to consume it and is not checked.
        readNullTerminated(in); // user id

        String host;
        if (ip[0] == 0 && ip[1] == 0 && ip[2] == 0 && ip[3] != 0) {
            // SOCKS 4a: the host name follows
            host = readNullTerminated(in);
        } else {
            host = InetAddress.getByAddress(ip).getHostAddress();
        }

        // Only command 1 (CONNECT) opens a channel; any other command gets the 0x5B rejection.
        Tunnel tunnel = command == 1 ? openTunnel(client, host, port) : null;
        // The reply is a zero version byte, status 0x5A for granted or 0x5B for rejected, then six
        // zero bytes for port and address.
        byte[] reply = {0x00, (byte) (tunnel != null ? 0x5A : 0x5B), 0, 0, 0, 0, 0, 0};
        out.write(reply);
        out.flush();
        return forward(tunnel, client);
    }

    private boolean handleSocks5(Socket client, DataInputStream in, OutputStream out) throws IOException {
        int methodCount = in.readUnsignedByte();
        // A count of 0 gives an empty array, so no method is offered and the 0xFF refusal is sent.
        byte[] methods = new byte[methodCount];
        in.readFully(methods);
        boolean noAuthOffered = false;
        for (byte method : methods) {
            if (method == 0x00) {
                noAuthOffered = true;
            }
        }
        // 0x00 selects no authentication. 0xFF tells the client that none of its methods is
        // accepted, and the connection is then closed.
        out.write(new byte[]{0x05, (byte) (noAuthOffered ? 0x00 : 0xFF)});
        out.flush();
        if (!noAuthOffered) {
            return false;
        }

        in.readUnsignedByte(); // version
        int command = in.readUnsignedByte();
        in.readUnsignedByte(); // reserved
        int addressType = in.readUnsignedByte();

        String host;
        switch (addressType) {
            case 0x01: {
                byte[] ip = new byte[4];
                in.readFully(ip);
                host = InetAddress.getByAddress(ip).getHostAddress();
                break;
            }
            case 0x03: {
                // Domain names carry a one-byte length prefix, so they are at most 255 bytes long.
                byte[] name = new byte[in.readUnsignedByte()];
                in.readFully(name);
                host = new String(name, "US-ASCII");
                break;
            }
            case 0x04: {
                byte[] ip = new byte[16];
                in.readFully(ip);
                host = InetAddress.getByAddress(ip).getHostAddress();
                break;
            }
            default:
                writeSocks5Reply(out, 0x08); // address type not supported
                return false;
        }
        int port = in.readUnsignedShort();

        // The command is checked only after the whole request, port included, has been read.
        if (command != 0x01) {
            writeSocks5Reply(out, 0x07); // command not supported
            return false;
        }

        Tunnel tunnel = openTunnel(client, host, port);
        writeSocks5Reply(out, tunnel != null ? 0x00 : 0x05); // 0x05: connection refused
        return forward(tunnel, client);
    }

    private static void writeSocks5Reply(OutputStream out, int status) throws IOException {
        out.write(new byte[]{0x05, (byte) status, 0x00, 0x01, 0, 0, 0, 0, 0, 0});
        out.flush();
    }

    /**
     * Opens a channel to host:port; the call returns once the server has opened it or refused.
     *
     * @return the open tunnel, or null if the channel could not be opened
     */
    private Tunnel openTunnel(Socket client, String host, int port) throws IOException {
        ChannelDirectTCPIP channel;
        try {
            // A failure to open the channel gives null, which each parser turns into a failure
            // reply.
            channel = (ChannelDirectTCPIP) session.openChannel("direct-tcpip");
        } catch (JSchException e) {
            return null;
        }
        channel.setHost(host);
        channel.setPort(port);
        // The server is given the SOCKS client's own address and port as the origin of the
        // channel.
        channel.setOrgIPAddress(client.getInetAddress().getHostAddress());
        channel.setOrgPort(client.getPort());
        InputStream remoteInput = channel.getInputStream();
        try {
            channel.connect(CONNECT_TIMEOUT_MS);
        } catch (JSchException e) {
            // The channel that failed to connect is disconnected before null is returned.
            channel.disconnect();
            return null;
        }
        return new Tunnel(channel, remoteInput, channel.getOutputStream());
    }

    /**
     * Copies data both ways between the client and the remote side until either side closes.
     */
    private static boolean forward(final Tunnel tunnel, final Socket client) throws IOException {
        // With no tunnel, false makes handleClient close the socket after the failure reply has
        // gone out.
        if (tunnel == null) {
            return false;
        }
        final InputStream clientInput = client.getInputStream();
        final OutputStream clientOutput = client.getOutputStream();

        // The client-to-remote copy runs on its own thread and disconnects the channel once the
        // client's input ends or fails.
        Thread upstream = new Thread(() -> {
            copy(clientInput, tunnel.remoteOutput);
            tunnel.channel.disconnect();
        }, "DynamicForwarder upstream");
        upstream.setDaemon(true);
        upstream.start();

        // The remote-to-client copy blocks on the handler thread until the channel's stream ends.
        // The client socket is then closed, which also ends the upstream thread's blocked read.
        copy(tunnel.remoteInput, clientOutput);
        tunnel.channel.disconnect();
        closeQuietly(client);
        return true;
    }

    private static void copy(InputStream in, OutputStream out) {
        // Each chunk is flushed as soon as it is written, so small interactive writes are not held
        // back.
        byte[] buffer = new byte[32768];
        try {
            int read;
            // Stops at end of stream (-1) or on any IOException, which is swallowed. Closing
            // either side is left to the caller.
            while ((read = in.read(buffer)) >= 0) {
                out.write(buffer, 0, read);
                out.flush();
            }
        } catch (IOException ignored) {
        }
    }

    private static final class Tunnel {
        final ChannelDirectTCPIP channel;
        final InputStream remoteInput;
        final OutputStream remoteOutput;

        Tunnel(ChannelDirectTCPIP channel, InputStream remoteInput, OutputStream remoteOutput) {
            this.channel = channel;
            this.remoteInput = remoteInput;
            this.remoteOutput = remoteOutput;
        }
    }

    private static String readNullTerminated(InputStream in) throws IOException {
        StringBuilder builder = new StringBuilder();
        int b;
        // Reads until the zero terminator. Each byte becomes one char, so bytes 1 to 255 map
        // straight to the same code points.
        while ((b = in.read()) > 0) {
            builder.append((char) b);
        }
        // The stream ended before the terminator, so the request is incomplete and the thrown
        // exception makes the handler drop the client.
        if (b < 0) {
            throw new IOException("Unexpected end of SOCKS request");
        }
        return builder.toString();
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}

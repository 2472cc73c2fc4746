/*
 * Opens plain TCP sockets for a JSch session and wraps each socket's streams so that the bytes
 * read and written are added to two counters. The session asks createSocket for a connected
 * socket, then getInputStream and getOutputStream for its streams. Every socket from one factory
 * adds to the same counters, and because the counters are atomic they can be read from any thread
 * while the session runs.
 */
package com.valmenex.terminal.transport.ssh.session;

import com.jcraft.jsch.SocketFactory;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Socket factory for a JSch session that counts the bytes the session receives and sends.
 */
class TrafficCountingSocketFactory implements SocketFactory {

    private final int connectTimeoutMs;
    /**
     * Running totals that are never reset, so they cover every connection this factory has opened.
     */
    private final AtomicLong inDataCounter = new AtomicLong();
    private final AtomicLong outDataCounter = new AtomicLong();

    /**
     * @param connectTimeoutMs timeout for opening the connection, 0 for none
     */
    TrafficCountingSocketFactory(int connectTimeoutMs) {
        this.connectTimeoutMs = connectTimeoutMs;
    }

    long getInDataCounter() {
        return inDataCounter.get();
    }

    long getOutDataCounter() {
        return outDataCounter.get();
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        Socket socket = new Socket();
        // A timeout of 0 waits without limit, as Socket.connect treats zero; 5000 gives up after
        // five seconds with a SocketTimeoutException.
        socket.connect(new InetSocketAddress(host, port), connectTimeoutMs);
        return socket;
    }

    @Override
    public InputStream getInputStream(Socket socket) throws IOException {
        return new FilterInputStream(socket.getInputStream()) {
            @Override
            public int read() throws IOException {
                int b = super.read();
                // -1 marks the end of the stream and is not a byte, so it is not counted.
                if (b >= 0) inDataCounter.incrementAndGet();
                return b;
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                int read = super.read(buffer, offset, length);
                // Only bytes that arrived are counted: -1 at the end of the stream and 0 for a
                // zero-length request add nothing.
                if (read > 0) inDataCounter.addAndGet(read);
                return read;
            }
        };
    }

    @Override
    public OutputStream getOutputStream(Socket socket) throws IOException {
        return new FilterOutputStream(socket.getOutputStream()) {
            @Override
            public void write(int b) throws IOException {
                out.write(b);
                outDataCounter.incrementAndGet();
            }

            @Override
            public void write(byte[] buffer, int offset, int length) throws IOException {
                out.write(buffer, offset, length);
                // The count is added after the write returns, so a write that throws adds nothing;
                // FilterOutputStream routes write(byte[]) here, so array writes are counted once.
                outDataCounter.addAndGet(length);
            }
        };
    }
}

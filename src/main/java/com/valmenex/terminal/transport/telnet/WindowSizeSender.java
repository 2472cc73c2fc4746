/*
 * Builds raw subnegotiation payloads as int arrays and sends them through the shared TelnetClient:
 * one for a user name, one for the window size. Both send methods do nothing when the client is
 * missing or not available, and they print IO errors rather than throw them.
 */
package com.valmenex.terminal.transport.telnet;

import android.text.TextUtils;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.IOException;

import org.apache.commons.net.telnet.TelnetClient;

final class WindowSizeSender {
    private TelnetClient session;

    WindowSizeSender(TelnetClient session) {
        this.session = session;
    }

    void sendUser(String user) {
        if (session != null && session.isAvailable() && !TextUtils.isEmpty(user)) {
            try {
                session.sendSubnegotiation(buildUserPacket("USER", user));
            } catch (IOException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

    /**
     * The layout is 39, 0, 0, the command bytes, 1, then the data bytes. cmd "USER" with data
     * "bob" gives 39, 0, 0, 'U', 'S', 'E', 'R', 1, 'b', 'o', 'b', which is eleven slots.
     */
    private int[] buildUserPacket(String cmd, String data) {
        int[] buf = new int[cmd.getBytes().length + 3 + data.getBytes().length + 1];
        buf[0] = 39;
        buf[1] = buf[2] = 0;

        int pos = 3;
        for (; pos < cmd.getBytes().length + 3; ++pos) {
            buf[pos] = cmd.getBytes()[pos - 3];
        }

        buf[pos] = 1;
        ++pos;

        for (int i = 0; i < data.getBytes().length; i++) {
            buf[pos + i] = data.getBytes()[i];
        }

        return buf;
    }

    /**
     * Send window size to the server
     * 
     * @param columns
     *            terminal column count
     * @param rows
     *            terminal row count
     */
    boolean sendWindowSize(int columns, int rows) {
        // Sizes that are not positive are skipped and return false, as does an IO failure.
        if (session != null && session.isAvailable() && columns > 0 && rows > 0) {
            timber.log.Timber.d("Start Window Size Negotiation: width = %d, height = %d", columns, rows);
            try {
                session.sendSubnegotiation(buildWindowSizePacket(columns, rows));
                return true;
            } catch (IOException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }

        return false;
    }

    private int[] buildWindowSizePacket(int width, int height) {
        // Option 31 followed by width and height as 16-bit values, MSB first;
        // every byte equal to 255 is sent twice

        int val = (width << 16) + height;

        int size;

        // Five slots hold the option byte and four size bytes; each byte equal to 255 adds one
        // slot for its copy, so width 255 needs 6.
        if (width % 256 == 255) {
            size = 6;
        } else {
            size = 5;
        }

        if (width / 256 == 255) {
            size++;
        }

        if (height % 256 == 255) {
            size++;
        }

        if (height / 256 == 255) {
            size++;
        }

        int[] buf = new int[size];

        buf[0] = 31;

        int shift = 24;
        int id = 1;
        while (id < buf.length) {
            // Each step masks out one byte: width high, width low, height high, height low; >>>
            // keeps the top byte unsigned. Width 80 and height 24 give 31, 0, 80, 0, 24, while
            // width 255 gives 31, 0, 255, 255, 0, 24.
            buf[id] = (val & (0xFF << shift)) >>> shift;
            if (buf[id] == 255) {
                id++;
                buf[id] = 255;
            }
            id++;
            shift -= 8;
        }

        return buf;
    }
}

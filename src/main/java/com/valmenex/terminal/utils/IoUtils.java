package com.valmenex.terminal.utils;

import java.io.Closeable;
import java.io.IOException;

/**
 * I/O helpers.
 */
public final class IoUtils {

    private IoUtils() {
    }

    /**
     * Closes the stream, ignoring a null stream and a failure to close.
     */
    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            // Only IOException is swallowed; a runtime exception from close still reaches the
            // caller.
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}

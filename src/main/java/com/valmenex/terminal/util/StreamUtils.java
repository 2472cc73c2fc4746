package com.valmenex.terminal.util;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream utilities.
 *
 */
public final class StreamUtils {

    /**
     * Close the stream.
     *
     * @param inputStream  stream to be closed
     * @return false if the stream is null or could not be closed
     */
    public static boolean closeQuietly(InputStream inputStream) {
        // Only IOException is caught; runtime exceptions from close propagate.
        if (inputStream == null) {
            return false;
        }
        try {
            inputStream.close();
        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
            return false;
        }
        return true;
    }

    /**
     * Flush and close the stream.
     *
     * @param outputStream stream to be closed
     * @return false if the stream is null or could not be closed
     */
    public static boolean closeQuietly(OutputStream outputStream) {
        // Always requests a flush before closing.
        return flushAndClose(outputStream, true);
    }

    /**
     * Flush and close the stream. If flushing or closing fails, closing is tried once more.
     *
     * @param outputStream   stream to be closed
     * @param ignoreIOErrors if true, the stream is flushed before closing
     * @return false if the stream is null or could not be closed
     */
    public static boolean flushAndClose(OutputStream outputStream, boolean ignoreIOErrors) {
        if (outputStream == null) {
            return false;
        }
        // An IOException from flush or close triggers one more close. If that retry succeeds, true
        // is returned even when the flush failed.
        try {
            if (ignoreIOErrors) {
                outputStream.flush();
            }
            outputStream.close();
        } catch (IOException e) {
            try {
                outputStream.close();
            } catch (IOException e1) {
                ThrowableExtension.printStackTrace(e1);
                return false;
            }
        }
        return true;
    }

}

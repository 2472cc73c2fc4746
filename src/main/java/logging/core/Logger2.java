/*
 * Formats a message and writes it to the Android log under one tag, at debug, info or error level;
 * d and e are short aliases of debug and error.
 */
package logging.core;

import android.util.Log;

/**
 * Application log: formats the message like {@link String#format} and writes it to the Android log.
 */
public final class Logger2 {

    private static final String TAG = "Termius";

    private Logger2() {
    }

    public static void debug(String format, Object... args) {
        Log.d(TAG, format(format, args));
    }

    public static void d(String format, Object... args) {
        debug(format, args);
    }

    public static void info(String format, Object... args) {
        Log.i(TAG, format(format, args));
    }

    public static void error(String format, Object... args) {
        Log.e(TAG, format(format, args));
    }

    public static void e(String format, Object... args) {
        error(format, args);
    }

    private static String format(String format, Object... args) {
        // With no arguments the text is logged as given, so debug("100%") logs 100% instead of
        // failing on a bad format, and a null message logs "null".
        if (args == null || args.length == 0) {
            return String.valueOf(format);
        }
        return String.format(format, args);
    }
}

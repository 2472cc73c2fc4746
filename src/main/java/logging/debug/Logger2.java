package logging.debug;

import android.util.Log;

/**
 * Debug log of the terminal transports: formats the message like {@link String#format} and writes it to the
 * Android log at debug level.
 */
public final class Logger2 {

    private static final String TAG = "TermiusDebug";

    private Logger2() {
    }

    public static void debug(String format, Object... args) {
        // With no arguments the message is written as is, so a '%' in it needs no escaping.
        Log.d(TAG, args == null || args.length == 0 ? String.valueOf(format) : String.format(format, args));
    }
}

package logging.console;

import android.util.Log;

/**
 * Console log of the terminal sessions, written to the Android log.
 */
public final class ConsoleLog {

    private static final String TAG = "TermiusConsole";

    private ConsoleLog() {
    }

    public static void log(String message) {
        // Written at info level under its own tag, apart from the other logs.
        Log.i(TAG, message);
    }
}

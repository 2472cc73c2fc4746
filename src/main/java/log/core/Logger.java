package log.core;

import android.util.Log;

/**
 * Error log of the SFTP screens, written to the Android log.
 */
public final class Logger {

    /**
     * One tag for every message, so they can all be filtered by it in the Android log.
     */
    private static final String TAG = "Termius";

    private Logger() {
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }
}

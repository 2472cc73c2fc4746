package com.valmenex.terminal.transport.base.session;

import android.util.Pair;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Logger of session
 * You can set log listener:
 * <code>
 * <br>
 * SessionLogger logger;
 * logger.setListener(new SessionLogger.LogListener(){
 * public void onLogEntry(Pair<Integer, String> logEntry) {
 * }
 * });
 * </code>
 */
public class SessionLogger {

    /**
     * CopyOnWriteArrayList lets getText iterate while other threads log, without locking; each add
     * copies the array, so cost grows with log length.
     */
    protected CopyOnWriteArrayList<Pair<Integer, String>> entries;
    protected LogListener listener;

    public SessionLogger() {
        entries = new CopyOnWriteArrayList<>();
    }

    /**
     * Every entry ends with a newline, so an empty log gives an empty string.
     */
    public String getText() {
        StringBuilder builder = new StringBuilder();
        for (Pair<Integer, String> entry : entries) {
            builder.append(entry.second).append("\n");
        }
        return builder.toString();
    }

    public void setListener(LogListener listener) {
        this.listener = listener;
    }

    /**
     * The listener sees the entry before it is stored; if the listener throws, the entry is never
     * added.
     */
    public void log(int level, String message) {
        Pair<Integer, String> logEntry = new Pair<>(level, message);
        if (listener != null)
            listener.onLogEntry(logEntry);
        entries.add(logEntry);
        timber.log.Timber.d("Level: %d; Message: %s", level, message);
    }

    public void info(String message) {
        // Info messages are logged at level 0.
        log(0, message);
    }

    public interface LogListener {
        /**
         * Callback will be called immediately before log entry is added to log
         *
         * @param logEntry Log entry contain log level and text
         */
        void onLogEntry(Pair<Integer, String> logEntry);
    }
}

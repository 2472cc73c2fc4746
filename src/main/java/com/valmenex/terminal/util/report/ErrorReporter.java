/*
 * Holds a shared error sink. getInstance with a handler installs that ErrorCallback. getInstance
 * without one falls back to a handler that prints stack traces and logs actions through Timber.
 */
package com.valmenex.terminal.util.report;

public class ErrorReporter {
    private static ErrorReporter instance;
    private static boolean usingDefault;
    private ErrorCallback handler;

    private ErrorReporter(ErrorCallback handler) {
        this.handler = handler;
        usingDefault = false;
    }

    private ErrorReporter() {
        this.handler = new ErrorCallback() {

            @Override
            public void reportError(Throwable e) {
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
            }

            @Override
            public void reportErrorWithLabel(Throwable e, String label) {
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
            }

            @Override
            public void reportAction(String action, String label) {
                timber.log.Timber.v("Exception");
                timber.log.Timber.e("Action = %s; Label = %s;", action, label);
            }
        };

        usingDefault = true;
    }

    /**
     * Replaces the instance only when none exists or it uses the default handler; after that,
     * later arguments are ignored.
     */
    public static ErrorReporter getInstance(ErrorCallback handler) {
        if (instance == null || usingDefault) {
            instance = new ErrorReporter(handler);
        }
        return instance;
    }

    public static ErrorReporter getInstance() {
        // The default instance is not stored, so each call before a handler is installed builds a
        // new one.
        return instance != null ? instance : new ErrorReporter();
    }

    public ErrorCallback getHandler() {
        return handler;
    }
}

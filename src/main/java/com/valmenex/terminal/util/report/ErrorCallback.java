/*
 * Receives thrown errors, labelled errors and named action events.
 */
package com.valmenex.terminal.util.report;

public interface ErrorCallback {
    void reportError(Throwable t);
    void reportErrorWithLabel(Throwable t, String label);
    void reportAction(String action, String label);
}

/*
 * Receives decoded terminal characters with their count, plus metadata, pause and resume events,
 * on top of session state callbacks.
 */
package com.valmenex.terminal.transport.base.listeners.view;

import com.valmenex.terminal.transport.base.session.SessionTransport;

public interface DataListener extends SessionTransport.StateListener {
    void onData(char[] data, int byteCount);

    void onMetadata();

    void onPause();

    void onResume();
}

/*
 * Listener callbacks for terminal resize, reset and refresh events.
 */
package com.valmenex.terminal.emulator2;

public interface EmulatorCallback {
    void onResize(int width, int height);

    void onReset();

    void onRefresh();
}

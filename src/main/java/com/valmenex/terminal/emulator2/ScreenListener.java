package com.valmenex.terminal.emulator2;

/**
 * Listener of the screen changes of a terminal emulator (bell, resize, redraw).
 */
public interface ScreenListener extends EmulatorCallback {
}

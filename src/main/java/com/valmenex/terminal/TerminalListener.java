package com.valmenex.terminal;

/**
 * Interface for receiving user input and term dims updates
 */
public interface TerminalListener {

    /**
     * Override to listen for terminal screen size changes.
     */
    void resize(int width, int height);

    /**
     * Override to listen data from the terminal.
     *
     * @param data input data
     */
    void write(byte[] data);
}

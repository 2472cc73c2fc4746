package com.valmenex.terminal.transport.mosh;

/**
 * Callbacks of the native mosh client.
 */
public interface IMoshListener {
    /**
     * The connection to the server was lost ({@code start} true) or came back ({@code start} false).
     *
     * @param seconds seconds since the last contact with the server
     */
    void onDisconnect(int seconds, boolean start);

    /**
     * The client stopped.
     *
     * @param remote true if the server ended the session
     */
    void onStop(boolean remote);

    /**
     * Called with each chunk of bytes the native client hands over.
     */
    void onReceived(byte[] b);
}

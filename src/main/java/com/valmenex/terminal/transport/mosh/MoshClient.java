/*
 * Thin Java face of a native mosh library: the constructor stores the listener and calls native
 * init, and the native side calls onDisconnect, onStop and onReceived, each of which forwards to
 * that listener.
 */
package com.valmenex.terminal.transport.mosh;

import timber.log.Timber;

public final class MoshClient {
    private IMoshListener mMoshListener;

    private long mClient = 0L;

    static {
        // Loads the library before any native method can run, including the init call in the
        // constructor.
        System.loadLibrary("mosh");
    }

    public MoshClient(String host, int port, String key, int width, int height, IMoshListener listener) {
        mMoshListener = listener;
        init(host, port, key, width, height);
    }

    public native void start();

    public native void dispose();

    public native void stop();

    public native void resize(int width, int height);

    public native void send(byte[] b);

    protected void onDisconnect(int seconds, boolean start) {
        Timber.d("OnDisconnect seconds " + seconds + ", start " + start);
        mMoshListener.onDisconnect(seconds, start);
    }

    protected void onStop(boolean remote) {
        mMoshListener.onStop(remote);
    }

    protected void onReceived(byte[] b) {
        mMoshListener.onReceived(b);
    }

    private native void init(String host, int port, String key, int width, int height);
}

package com.valmenex.terminal.transport.local.shell;

import java.io.FileDescriptor;

/**
 * Starts a process on a new pseudo-terminal and controls it. The work is done by the small
 * native library {@code libtermpty} (source in src/main/c/termpty.c).
 */
public final class PtyProcessHelper {

    static {
        // Loaded once, when the class is first used. Every native method here depends on it, and a
        // missing library fails at this point with UnsatisfiedLinkError. waitFor blocks its
        // calling thread until the process ends.
        System.loadLibrary("termpty");
    }

    private PtyProcessHelper() {
    }

    /**
     * Opens a pty and runs {@code cmd} in a new session with the pty's slave side as its
     * controlling terminal and standard streams.
     *
     * @param cmd       path of the executable
     * @param args      argument vector, {@code args[0]} being the program name
     * @param envVars   "NAME=value" entries added to the environment, may be null
     * @param processId receives the pid of the new process in {@code processId[0]}
     * @return the master side of the pty, or null if the process could not be started
     */
    public static native FileDescriptor createSubprocess(String cmd, String[] args, String[] envVars, int[] processId);

    /**
     * Sets the window size of the pty (columns, rows, then pixels); the process gets SIGWINCH.
     */
    public static native void setPtyWindowSize(FileDescriptor fd, int cols, int rows, int xpixel, int ypixel);

    /**
     * Waits for the process to end.
     *
     * @return its exit status, or the negated signal number if a signal ended it
     */
    public static native int waitFor(int processId);

    /**
     * Sends SIGHUP to the process group led by the process.
     */
    public static native void hangupProcessGroup(int processId);

    /**
     * Closes the pty descriptor.
     */
    public static native void close(FileDescriptor fd);
}

package com.valmenex.terminal.transport.ssh.shell;

public interface DataListener {

    void onError(Exception e);

    /**
     * Only the first length chars of data are valid. SshSession reuses the same array for every
     * read.
     */
    void onData(char[] data, int length);

    /**
     * SshSession calls onFailure when a write fails and onError when reading fails.
     */
    void onFailure(Exception e);
}

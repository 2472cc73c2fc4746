/*
 * Names the three channel kinds, each carrying the lowercase string that getCommand returns.
 */
package com.valmenex.terminal.transport.ssh.core.types;

public enum ChannelType {
    Exec("exec"),
    Shell("shell"),
    SFTP("sftp");

    private String command;

    ChannelType(String command) {
        this.command = command;
    }

    public String getCommand() {
        return command;
    }
}

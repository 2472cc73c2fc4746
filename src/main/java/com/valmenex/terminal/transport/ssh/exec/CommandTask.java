/*
 * Wraps one command and its exec channel as a Runnable, so a thread can run it and hand the
 * collected output to an OutputHandler.
 */
package com.valmenex.terminal.transport.ssh.exec;

import com.jcraft.jsch.ChannelExec;

public class CommandTask implements Runnable {

    public interface OutputHandler {
        void onOutput(String output);
    }

    public interface Callback2 {
        void onDone();
    }

    private final String command;
    private final OutputHandler outputHandler;
    private CommandExecutor executor;

    CommandTask(ChannelExec channel, String command, OutputHandler outputHandler) {
        this.command = command;
        this.outputHandler = outputHandler;
        executor = new CommandExecutor(channel);
    }

    @Override
    public void run() {
        // The handler is called on whatever thread runs the task, and gets an empty string if
        // execution failed.
        outputHandler.onOutput(executor.execute(command));
    }
}

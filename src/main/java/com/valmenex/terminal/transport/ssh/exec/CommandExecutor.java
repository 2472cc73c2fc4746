/*
 * Runs one command over a single exec channel and returns what it printed as a string. execute
 * sets the command, connects, drains the stream through readOutput, then disconnects. Each
 * instance's channel therefore serves only one command.
 */
package com.valmenex.terminal.transport.ssh.exec;

import com.valmenex.terminal.utils.IoUtils;
import com.valmenex.terminal.util.report.ErrorReporter;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSchException;

import java.io.IOException;
import java.io.InputStream;

class CommandExecutor {
    private final ChannelExec channel;

    CommandExecutor(ChannelExec channel) {
        this.channel = channel;
    }

    /**
     * If the channel is null, or a JSch or IO error occurs, the result stays the empty string.
     * JSch errors go to the error reporter, while IO errors are only printed.
     */
    String execute(String command) {
        String output = "";

        if (channel != null) {
            channel.setCommand(command);
            try {
                // The stream is taken before connect so that output sent as soon as the command
                // starts is captured.
                InputStream inputStream = channel.getInputStream();
                channel.connect();
                output = readOutput(channel, inputStream);
                if (channel.isConnected()) {
                    channel.disconnect();
                }
                IoUtils.close(inputStream);
            } catch (JSchException e) {
                ErrorReporter.getInstance().getHandler().reportError(e);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return output;
    }

    private String readOutput(Channel channel, InputStream inputStream) throws IOException {
        byte[] tmp = new byte[1024];
        StringBuilder sb = new StringBuilder();

        // A channel that has already closed can only hold buffered bytes, so only what is
        // available is drained. Otherwise it keeps reading up to 1024 bytes per call until the
        // channel disconnects.
        if(channel.isClosed()){
            while(inputStream.available() > 0){
                int i = inputStream.read(tmp);
                if(i != -1){
                    sb.append(new String(tmp, 0, i));
                }
            }
        } else {
            while (channel.isConnected()) {
                int i = inputStream.read(tmp);
                if (i != -1) {
                    sb.append(new String(tmp, 0, i));
                }
            }
        }

        channel.getExitStatus();

        return sb.toString();
    }

}

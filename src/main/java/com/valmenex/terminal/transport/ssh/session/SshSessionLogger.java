/*
 * Adapts the base SessionLogger to JSch's Logger and enables every level, so all JSch messages
 * reach it.
 */
package com.valmenex.terminal.transport.ssh.session;

import com.jcraft.jsch.Logger;

public class SshSessionLogger extends com.valmenex.terminal.transport.base.session.SessionLogger implements Logger {

    @Override
    public boolean isEnabled(int level) {
        return true;
    }

}

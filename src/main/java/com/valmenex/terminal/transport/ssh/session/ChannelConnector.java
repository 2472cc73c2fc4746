/*
 * Opens one channel on a freshly connected session, of the kind named by the ChannelType's
 * command, and lets subclasses configure it before it is connected. Failures go to ErrorReporter
 * and to the event handler's onError. A failed channel connect also drops the whole session, which
 * the polling timer then reports as closed.
 */
package com.valmenex.terminal.transport.ssh.session;

import com.valmenex.terminal.transport.ssh.HostKeyStore;
import com.valmenex.terminal.transport.ssh.SshHostList;
import com.valmenex.terminal.transport.ssh.core.types.ChannelType;
import com.valmenex.terminal.util.report.ErrorReporter;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.IOException;

public abstract class ChannelConnector extends AbstractSshSession {

    private final ChannelType channelSpec;

    public ChannelConnector(String host, int port,
                            String user, String password,
                            String publicKey, String passphrase, String privateKey,
                            HostKeyStore proxyConfig,
                            SshHostList hostHopList,
                            int keepAliveInterval, int maxServerKeepAliveCount, int timeout,
                            ChannelType channelType) {
        super(host, port, user, password, publicKey, passphrase, privateKey, proxyConfig, hostHopList,
                keepAliveInterval, maxServerKeepAliveCount, timeout);

        this.channelSpec = channelType;
    }

    @Override
    protected void onSessionConnected(Session session) throws IOException {
        // A null channel means opening failed and was already reported; the session is then left
        // connected without a channel.
        Channel channel = openChannel(session, channelSpec);
        if (channel != null) {
            // An IOException from prepareChannel is not caught here and propagates out of
            // connect().
            prepareChannel(channel, channelSpec);

            try {
                channel.connect();
                onChannelConnected(channelSpec);
            } catch (JSchException e) {
                // Disconnecting here lets the polling timer fire onClose on its next tick.
                reportError(e);
                session.disconnect();
            }
        }
    }

    protected Channel openChannel(Session session, ChannelType channelType) {
        Channel channel = null;
        try {
            // Both catch blocks do the same thing: report the error globally, notify the event
            // handler and return null.
            channel = session.openChannel(channelType.getCommand());
        } catch (JSchException e) {
            ErrorReporter.getInstance().getHandler().reportError(e);
            reportError(e);
            ThrowableExtension.printStackTrace(e);
        } catch (Exception e) {
            ErrorReporter.getInstance().getHandler().reportError(e);
            reportError(e);
            ThrowableExtension.printStackTrace(e);
        }
        return channel;
    }

    protected abstract void prepareChannel(Channel channel, ChannelType channelSpec) throws IOException;

    protected abstract void onChannelConnected(ChannelType channelType);
}

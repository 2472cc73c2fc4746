/*
 * Runs an interactive SSH shell channel. When the channel is prepared, it gets the PTY type, agent
 * forwarding and environment and its two streams are kept; once it connects, a reader thread
 * decodes output in the given encoding and hands chunks to the DataListener, while write sends
 * input straight to the channel. The reader stops when the channel closes or reaches EOF and posts
 * to a Handler that calls disconnect. beforeDisconnect clears isRunning, joins the reader and
 * closes both streams. setOsType, setAgentForwarding and setEnvironment only take effect if called
 * before the channel is prepared.
 */
package com.valmenex.terminal.transport.ssh.shell;

import android.os.Handler;
import android.os.Message;

import com.valmenex.terminal.transport.ssh.HostKeyStore;
import com.valmenex.terminal.transport.ssh.SshHostList;
import com.valmenex.terminal.transport.ssh.core.types.ChannelType;
import com.valmenex.terminal.transport.ssh.exec.ShellDetector;
import com.valmenex.terminal.util.StreamUtils;
import com.valmenex.terminal.util.report.ErrorReporter;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSchException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Map;

public final class SshSession extends ShellDetector {

    private String encoding;
    private DataListener listener;
    private ChannelShell channel;

    private boolean agentForwarding;
    private String ptyType = "vt100";

    private Map<String, String> environment;

    /**
     * volatile because beforeDisconnect clears it on one thread while the reader loop polls it on
     * another.
     */
    private volatile boolean isRunning;
    private OutputStream outputStream;
    private InputStream inputStream;
    private Thread readerThread;
    private Handler handler;


    public SshSession(String address, int port, String fingerPrint,
                      String username, String password, String keyId,
                      String defaultTermId, HostKeyStore keyStore, SshHostList hostList, int connectionTimeout, int keepAliveTimeout, int autoReconnectCount, String encoding) {


        super(address, port, fingerPrint, username, password, keyId, defaultTermId, keyStore, hostList, connectionTimeout, keepAliveTimeout, autoReconnectCount, ChannelType.Shell);
        this.encoding = encoding;

        // The thread and Handler are made once here, and a Thread can be started only once, so
        // each SshSession serves a single shell connection.
        setupThreads();
    }

    private void setupThreads() {
        // The no-argument Handler binds to the constructing thread's Looper, so SshSession must be
        // built on a thread that has one; disconnect then runs there rather than on the reader,
        // which matters because beforeDisconnect joins the reader and a thread joining itself
        // would wait forever.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    disconnect();
                } catch (JSchException e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
        };

        readerThread = new Thread(() -> {
            Thread.currentThread().setName("Ssh Answer Thread");
            try {
                // inputStream is read when the thread runs, after prepareChannel has set it.
                pumpOutput(inputStream);
            } catch (InterruptedException e) {
                ThrowableExtension.printStackTrace(e);
            } catch (IOException e) {
                // Read errors are reported and go to onError; an interrupt is only logged.
                ErrorReporter.getInstance().getHandler().reportError(e);
                ThrowableExtension.printStackTrace(e);
                notifyError(e);
            }
        });
    }

    private void pumpOutput(InputStream stream) throws InterruptedException, IOException {
        char[] buf = new char[32768];
        // An unknown encoding name throws here as an IOException, which the thread catches and
        // passes to onError.
        InputStreamReader reader = new InputStreamReader(stream, encoding);
        while (isRunning) {
            // Checked before every read: a missing, closed, disconnected or EOF channel ends the
            // loop and posts message 0 so the Handler disconnects.
            if (channel == null
                    || channel.isClosed()
                    || !channel.isConnected()
                    || channel.isEOF()) {
                handler.sendEmptyMessage(0);
                break;
            }
            // A return of -1 at end of stream falls through to the sleep, and the next pass checks
            // the channel again.
            int read = reader.read(buf, 0, buf.length);
            if (read > 0) {
                // The same buffer is reused by the next read, so a listener must copy any chars it
                // keeps; only the first read entries are new.
                dispatchData(buf, read);
                continue;
            }

            //  Nothing read; wait briefly before polling again
            Thread.sleep(100);

        }
    }

    private void dispatchData(final char[] data, final int read) {
        if (listener != null) {
            listener.onData(data, read);
        }
    }

    private void notifyError(Exception e) {
        if (listener != null) {
            listener.onError(e);
        }
    }

    private void notifyFailure(Exception e) {
        if (listener != null) {
            listener.onFailure(e);
        }
    }

    public void setOsType(String ptyType) {
        this.ptyType = ptyType;
    }

    public void setAgentForwarding(boolean agentForwarding) {
        this.agentForwarding = agentForwarding;
    }

    @Override
    protected void afterDisconnect() {

    }

    public void setEnvironment(Map<String, String> environment) {
        this.environment = environment;
    }

    public void resizePty(int rows, int columns, int pixW, int pixH) throws Exception {
        if (channel != null) {
            // Note the order change: resizePty(24, 80, ...) sends 80 columns and 24 rows. Before a
            // channel is prepared, or after disconnect, the resize is ignored.
            channel.setPty(true);
            channel.setPtySize(columns, rows, pixW, pixH);
        }
    }

    /**
     * Needs outputStream, which prepareChannel sets, so it must not be called before the channel
     * is prepared. Each call is flushed at once so keystrokes are not held back.
     */
    public void write(byte[] data) {
        try {
            outputStream.write(data);
            outputStream.flush();
        } catch (IOException e) {
            ErrorReporter.getInstance().getHandler().reportError(e);
            // Write errors go to onFailure, kept apart from the reader's onError.
            notifyFailure(e);
            ThrowableExtension.printStackTrace(e);
        }
    }

    private void configureShell(ChannelShell channelShell) {
        channelShell.setPtyType(ptyType);
        channelShell.setAgentForwarding(agentForwarding);

        // Each entry is sent as a separate environment request; a null or empty map sends none.
        if (environment != null && environment.size() > 0) {
            for (Map.Entry<String, String> entry : environment.entrySet()) {
                channelShell.setEnv(entry.getKey(), entry.getValue());
            }
        }

        channelShell.setPty(true);
    }

    @Override
    protected void prepareChannel(Channel openedChannel, ChannelType channelType) throws IOException {
        // Only the shell type is handled; any other type leaves the channel and streams unset.
        switch (channelType) {
            case Shell:
                ChannelShell channelShell = (ChannelShell) openedChannel;
                configureShell(channelShell);

                channel = channelShell;

                // Streams are taken while preparing, so the reader started after connect already
                // has them.
                outputStream = channel.getOutputStream();
                inputStream = channel.getInputStream();
                break;
        }
    }

    @Override
    protected void onChannelConnected(ChannelType channelType) {
        switch (channelType) {
            case Shell:
                // Set before start so the reader loop does not exit on its first check.
                isRunning = true;
                readerThread.start();
                break;
        }
    }

    @Override
    protected void beforeDisconnect() {
        // The channel is disconnected first so the reader's next channel check ends the loop and
        // join can return.
        if (channel != null) {
            channel.disconnect();
        }

        isRunning = false;

        try {
            readerThread.join();
        } catch (InterruptedException e) {
            ThrowableExtension.printStackTrace(e);
        }

        StreamUtils.closeQuietly(inputStream);
        StreamUtils.closeQuietly(outputStream);
        // Nulled so later resizePty calls do nothing and the reader check sees no channel.
        channel = null;
    }

    public void setListener(DataListener listener) {
        this.listener = listener;
    }
}

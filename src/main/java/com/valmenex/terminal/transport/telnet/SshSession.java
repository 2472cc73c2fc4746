/*
 * Runs a terminal session over telnet with the Apache Commons Net TelnetClient. The constructor
 * registers option handlers and prepares a Handler and a reader thread. connect opens the socket,
 * takes its streams, starts the thread and sends the user and window size subnegotiations. The
 * reader decodes bytes with the configured charset and hands each chunk to onData, which answers a
 * "Password:" prompt once before notifying listeners. Disconnects the reader detects are posted to
 * the Handler, so disconnect runs on the Handler's thread, and the volatile running flag is shared
 * between the two.
 */
package com.valmenex.terminal.transport.telnet;

import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.valmenex.terminal.transport.base.session.SessionLogger;
import com.valmenex.terminal.transport.base.session.TerminalTransport;
import com.valmenex.terminal.transport.base.types.ConnectionType;
import com.valmenex.terminal.transport.base.types.OsType;
import com.valmenex.terminal.transport.base.types.TerminalType;
import com.valmenex.terminal.util.report.ErrorReporter;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.telnet.TerminalTypeOptionHandler;
import org.apache.commons.net.telnet.WindowSizeOptionHandler;

public final class SshSession extends TerminalTransport {
    private final String user;

    private final SessionLogger logger = new SessionLogger();

    private final org.apache.commons.net.telnet.TelnetClient session;
    /**
     * Written by connect and disconnect and read by the reader thread on every pass, hence
     * volatile.
     */
    private volatile boolean running;
    private Handler handler;
    private Thread thread;
    private final String encoding;
    private String terminalName;
    private InputStream input;
    private OutputStream output;
    private final String host;
    private final int port;
    private final String password;
    /**
     * Makes sure the automatic password reply goes out at most once per instance.
     */
    private boolean passwordSent;
    private final WindowSizeSender windowSizeSender;

    public SshSession(ConnectionType connectionType, String host, int port, String user, String password, String terminalName, @NonNull String encoding) {
        super(connectionType);

        this.password = password;
        this.user = user;
        this.host = host;
        this.port = port;
        this.session = new org.apache.commons.net.telnet.TelnetClient();
        this.windowSizeSender = new WindowSizeSender(this.session);
        this.terminalName = terminalName;
        this.encoding = encoding;

        // Option handlers have to be registered before connect. The Handler made in setupThreads
        // binds to the Looper of the constructing thread, so the constructor must run on a thread
        // that has one.
        setupSession();
        setupThreads();
    }

    private void setupSession() {
        // The library takes these flags as initial-local, initial-remote, accept-local and
        // accept-remote; the window handler starts at 24 by 24 until real sizes are sent.
        PtyConfig ptyProperties = new PtyConfig(true, false, true, true);
        WindowSizeOptionHandler config = new WindowSizeOptionHandler(24, 24, true, false, true, true);
        TerminalTypeOptionHandler channel = new TerminalTypeOptionHandler(terminalName, false, false, true, false);
        org.apache.commons.net.telnet.EchoOptionHandler mutualOption = new org.apache.commons.net.telnet.EchoOptionHandler(true, true, true, true);
        org.apache.commons.net.telnet.SuppressGAOptionHandler negotiatedOption = new org.apache.commons.net.telnet.SuppressGAOptionHandler(true, true, true, true);

        try {
            // The option 39 handler is offered only when a user name exists, the same condition
            // under which connect sends the user subnegotiation.
            if (!TextUtils.isEmpty(user)) session.addOptionHandler(ptyProperties);

            session.addOptionHandler(config);
            session.addOptionHandler(channel);
            session.addOptionHandler(mutualOption);
            session.addOptionHandler(negotiatedOption);
        } catch (org.apache.commons.net.telnet.InvalidTelnetOptionException | IOException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    private void setupThreads() {
        setHandler(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    disconnect();
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
        });

        // There is one Thread object per session, started in connect; starting it a second time
        // throws.
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    readLoop(input);
                } catch (InterruptedException e) {
                    ThrowableExtension.printStackTrace(e);
                } catch (IOException e) {
                    ErrorReporter.getInstance().getHandler().reportError(e);
                    ThrowableExtension.printStackTrace(e);
                } catch (NullPointerException e) {
                    getHandler().sendEmptyMessage(0);
                }
            }
        });
    }

    private void readLoop(InputStream inputStream) throws InterruptedException, IOException, NullPointerException {
        char[] buffer = new char[0x8000];
        int count;

        InputStreamReader reader = new InputStreamReader(inputStream, encoding);
        while(isRunning()) {
            // A dropped connection posts a disconnect and ends the loop.
            if(session == null || !session.isConnected() || !session.isAvailable()) {
                getHandler().sendEmptyMessage(0);
                return;
            }

            count = reader.read(buffer, 0, buffer.length);
            if (count > 0) {
                onData(buffer, count);
            } else if (count == 0) {
                Thread.sleep(100);
            } else if (count < 0) {
                // End of stream only posts the disconnect; the loop goes on until disconnect
                // clears running or the check above finds the connection gone.
                getHandler().sendEmptyMessage(0);
            }
        }
    }

    protected void onData(char[] b, int nBytesRead) {
        // Only the current chunk is searched for the prompt. The password is sent with a trailing
        // newline in the platform default charset, and then the window size is sent again.
        if(!passwordSent && !TextUtils.isEmpty(password)) {
            String s = new String(b, 0, nBytesRead);
            if(s.contains("Password:")) {
                write(String.format("%s\n", password).getBytes());
                windowSizeSender.sendWindowSize(getWidth(), getHeight());
                passwordSent = true;
            }
        }

        notifyOnData(b, nBytesRead);
    }

    @Override
    protected boolean resizeImpl(int width, int height, int pixelWidth, int pixelHeight) {
        return windowSizeSender.sendWindowSize(height, width);
    }

    @Override
    public void write(byte[] b) {
        // Writes are dropped while disconnected or before connect sets output; IO errors are
        // reported, not thrown.
        if (isConnected()) {
            try {
                if (output != null) {
                    output.write(b);
                    output.flush();
                }
            } catch (IOException e) {
                ThrowableExtension.printStackTrace(e);
                ErrorReporter.getInstance().getHandler().reportError(e);
            }
        }
    }

    @Override
    protected void onTerminalSessionTypeUpdate(TerminalType type) {

    }

    @Override
    public void connect() throws Exception {
        session.connect(host, port);
        input = session.getInputStream();
        output = session.getOutputStream();

        if(!TextUtils.isEmpty(user)) windowSizeSender.sendUser(user);

        // running must be true before the thread starts, or its first loop check would exit at
        // once. input is assigned above, so the thread reads the live stream.
        setRunning(true);
        thread.start();
        windowSizeSender.sendWindowSize(getWidth(), getHeight());

        notifyOnConnected();
        notifyOnMetadata();
    }

    @Override
    public void disconnect() throws IOException {
        // Once the client reports disconnected, further calls do nothing, so notifyOnDisconnected
        // fires once per real disconnect.
        if (session != null && session.isConnected()) {
            setRunning(false);
            session.disconnect();
            notifyOnDisconnected();
        }
    }

    @Override
    public boolean isConnected() {
        return session != null && session.isConnected();
    }

    @Override
    public SessionLogger getLogger() {
        return logger;
    }

    @Override
    public OsType getOSType() {
        return OsType.Unknown;
    }

    @Override
    public List<String> getHistoryCommands() {
        List<String> commands = new ArrayList<>();
        return commands;
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public Handler getHandler() {
        return handler;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }
}

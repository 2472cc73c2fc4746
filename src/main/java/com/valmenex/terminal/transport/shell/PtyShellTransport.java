/*
 * Runs a local shell program under a pseudo-terminal and exposes it as a terminal transport.
 * connect spawns the process through PtyProcessHelper and wraps the returned descriptor in
 * streams. It then starts a reader thread that decodes output and forwards it to the data
 * listener, a waiter thread that blocks until the process exits, and a 200 ms check timer. The
 * reader and the waiter end the session by posting to a Handler, which calls disconnect on the
 * Handler's thread. disconnect hangs up the process group, joins both threads, closes the streams
 * and the descriptor, and clears pid and ptyFd.
 */
package com.valmenex.terminal.transport.shell;

import android.os.Handler;
import android.os.Message;

import com.valmenex.terminal.transport.base.session.SessionLogger;
import com.valmenex.terminal.transport.base.session.TerminalTransport;
import com.valmenex.terminal.transport.base.types.ConnectionType;
import com.valmenex.terminal.transport.base.types.OsType;
import com.valmenex.terminal.transport.base.types.TerminalType;
import com.valmenex.terminal.transport.local.shell.PtyProcessHelper;
import com.valmenex.terminal.util.StreamUtils;
import com.valmenex.terminal.util.report.ErrorReporter;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PtyShellTransport extends TerminalTransport {
    private OutputStream ptyOutput;
    private InputStream ptyInput;
    /**
     * Cancelled and set to null by disconnect or by the exit check task itself.
     */
    private Timer timer = new Timer();

    private String shellPath;
    private String[] shellArgs;
    private FileDescriptor ptyFd; // descriptor of the pty, null when closed
    /**
     * Written by the caller of connect and disconnect and read by the reader thread, hence
     * volatile.
     */
    private volatile boolean reading;
    private Thread readerThread;

    private Thread waiterThread;
    private SessionLogger logger;

    private String charsetName;
    private Handler handler;
    private volatile boolean connected;

    /**
     * Set by connect and reset to 0 by disconnect; the exit check and readLoop test it to detect a
     * closed session.
     */
    private int pid; // The native pid of the spawned process

    private List<String> environment;
    private ShellStartListener startListener;

    public PtyShellTransport(ConnectionType transportType, String shellName,
                             String[] args,
                             List<String> environment,
                             String charsetName,
                             ShellStartListener startListener) {
        super(transportType);
        if (shellName == null || args == null)
            throw new NullPointerException("Interpreter name or arguments can not be null!");
        shellPath = shellName;
        shellArgs = args;
        this.environment = environment;
        this.startListener = startListener;
        logger = new SessionLogger();
        this.charsetName = charsetName;
        // Threads are built here but started only in connect, so their bodies read pid and
        // ptyInput after connect has set them.
        initThreads();

        createWaiterThread();
    }

    private void createWaiterThread() {
        waiterThread = new Thread(() -> {
            // Blocks until the process with this pid exits, then posts a message so the Handler
            // disconnects the transport.
            PtyProcessHelper.waitFor(pid);
            handler.sendEmptyMessage(0);
        });
    }

    private void initThreads() {
        // Any message posted to this handler disconnects the transport
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    disconnect();
                } catch (Exception e) {
                    com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
                }
            }
        };

        // readLoop gets ptyInput at run time, when connect has already created the stream.
        readerThread = new Thread(() -> {
            try {
                readLoop(ptyInput);
            } catch (InterruptedException ignored) {
            } catch (IOException e) {
                ErrorReporter.getInstance().getHandler().reportError(e);
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
            }
        });
    }

    @Override
    protected boolean resizeImpl(int cols, int rows, int width, int height) {
        // Passes its four arguments in order to the native call only while connected, but always
        // returns true, so the base class records the size even before connect.
        if (connected)
            PtyProcessHelper.setPtyWindowSize(ptyFd, cols, rows, width, height);
        return true;
    }

    @Override
    public void write(byte[] data) {
        // Writes made while not connected are dropped silently.
        if (connected) {
            try {
                ptyOutput.write(data);
                ptyOutput.flush();
            } catch (IOException e) {
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
                ErrorReporter.getInstance().getHandler().reportError(e);
                notifyOnFail(e);
            }
        }
    }

    @Override
    public OsType getOSType() {
        return OsType.Android;
    }

    @Override
    public List<String> getHistoryCommands() {
        return new ArrayList<>();
    }

    @Override
    public void connect() throws Exception {
        final int[] pidArray = new int[1];
        // Each call appends to the caller's list, so it must allow adding elements.
        environment.add("TERM=" + getTerminalSessionType().getValue());
        environment.add(System.getenv("PATH"));
        final String[] envArray = new String[environment.size()];
        String[] env = environment.toArray(envArray);

        // A missing binary is reported through notifyOnFail and the method returns normally,
        // leaving connected false.
        if (!fileExists(shellPath)) {
            Exception exp = new FileNotFoundException("Binary file is not exist");
            notifyOnFail(exp);
            return;
        }

        // pidArray is an out-parameter that the helper fills with the child's pid.
        ptyFd = PtyProcessHelper.createSubprocess(shellPath, shellArgs, env, pidArray);
        // Gives the pty a fixed starting size until the first resize.
        PtyProcessHelper.setPtyWindowSize(ptyFd, 40, 60, 1000, 1400);
        pid = pidArray[0];

        if (pid <= 0 || ptyFd == null) {
            Exception exp = new IllegalStateException("Process can not be launched, it seems something going bad");
            notifyOnFail(exp);
            return;
        }

        // Both streams share the single pty descriptor: reading yields shell output and writing
        // feeds shell input.
        ptyInput = new FileInputStream(ptyFd);
        ptyOutput = new FileOutputStream(ptyFd);

        if (startListener != null) {
            // The cast holds because ptyOutput was just created as a FileOutputStream.
            startListener.onStart((FileOutputStream) ptyOutput);
        }

        scheduleExitCheck();

        // Must be true before the thread starts, or readLoop would exit on its first check.
        reading = true;
        readerThread.start();

        // Set before the waiter starts, so if the process exits at once, the disconnect it
        // triggers sees isConnected true and does not skip cleanup.
        connected = true;
        waiterThread.start();
        notifyOnConnected();
        notifyOnMetadata();
    }

    private boolean fileExists(String binPath) {
        File fl = new File(binPath);
        return fl.exists();
    }

    @Override
    public void disconnect() throws Exception {
        // The guard makes repeated calls, from the Handler, callers or several posted messages,
        // no-ops after the first.
        if (isConnected()) {

            PtyProcessHelper.hangupProcessGroup(pid);

            reading = false;
            try {
                // Clearing reading only stops the loop between reads, so join waits for any
                // blocked read to return.
                readerThread.join();
            } catch (InterruptedException e) {
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
            }

            StreamUtils.closeQuietly(ptyInput);
            StreamUtils.closeQuietly(ptyOutput);

            PtyProcessHelper.close(ptyFd);
            try {
                waiterThread.join();
            } catch (InterruptedException e) {
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
            }

            connected = false;
            if (timer != null) {
                timer.cancel();
                timer.purge();
                timer = null;
            }

            if (handler != null) {
                // Drops pending disconnect messages and delayed callbacks still queued for this
                // transport.
                handler.removeCallbacksAndMessages(null);
            }

            // Clearing these is the signal the exit check and readLoop watch for.
            pid = 0;
            ptyFd = null;
            notifyOnDisconnected();
        }
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public SessionLogger getLogger() {
        return logger;
    }

    private void scheduleExitCheck() {
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // True only once disconnect has cleared pid or ptyFd, since connect schedules this
                // only after both are valid.
                if (pid <= 0 || ptyFd == null) {
                    cancel();
                    if (timer != null) {
                        timer.cancel();
                        timer.purge();
                        timer = null;
                    }
                    // The disconnect event is sent again one second later through the Handler.
                    handler.postDelayed(() -> notifyOnDisconnected(), 1000);
                }
            }
        }, 0, 200); // schedule timer to execute every 200 ms
    }

    private void readLoop(InputStream in) throws InterruptedException, IOException {
        // Output is decoded with charsetName; an unknown charset throws here and is reported by
        // the reader thread's IOException handler.
        final char[] buffer = new char[32768];
        final InputStreamReader reader = new InputStreamReader(in, charsetName);

        while (reading) {

            // Exits only when both pid and ptyFd have been cleared, unlike the exit check, which
            // needs just one.
            if (pid <= 0 && ptyFd == null) {
                handler.sendEmptyMessage(0);
                return;
            }

            final int read = reader.read(buffer, 0, buffer.length);

            // End of stream means the shell closed the pty, so a disconnect is requested through
            // the Handler.
            if (read < 0) {
                handler.sendEmptyMessage(0);
                return;
            }

            // The same buffer is reused on every pass, so listeners must copy or consume the first
            // length chars before returning.
            if (read > 0) {
                deliverData(buffer, read);
                continue;
            }

            // A zero-length read waits 100 ms before reading again.
            Thread.sleep(100);

        }
    }

    /**
     * Protected hook through which all decoded output reaches notifyOnData; subclasses can
     * override it to change what is delivered.
     */
    protected void deliverData(char[] buffer, int length) {
        notifyOnData(buffer, length);
    }

    @Override
    protected void onTerminalSessionTypeUpdate(TerminalType newType) {

    }

    /**
     * Called once per successful connect with the stream whose bytes go to the shell as input.
     */
    public interface ShellStartListener {
        void onStart(FileOutputStream input);
    }
}

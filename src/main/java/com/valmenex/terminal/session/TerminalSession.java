/*
 * Drives an interactive terminal over a TerminalTransport. Incoming chunks are queued by the
 * transport listener, then drained on a parser thread through the escape-sequence parser into the
 * emulator, followed by the redraw, completion and pending-text steps. Keystrokes flow the other
 * way through sendChars: the completion controller may consume them, and otherwise they are
 * encoded with the charset and written to the transport on a looper thread. The parser thread
 * starts on the first data chunk and the looper thread on connect; a disconnect stops both and
 * waits for them. Resizes update the emulator at once and reach the transport through the looper.
 */
package com.valmenex.terminal.session;

import android.os.Handler;
import android.os.Looper;

import com.crashlytics.android.Crashlytics;
import com.valmenex.terminal.KeyBinding;
import com.valmenex.terminal.KeyBinding.ShortcutKey;
import com.valmenex.terminal.KeySequences;
import com.valmenex.terminal.TerminalKey;
import com.valmenex.terminal.TerminalListener;
import com.valmenex.terminal.completion.CompletionController;
import com.valmenex.terminal.completion.InputHistory;
import com.valmenex.terminal.emulator.EscapeSequenceParser;
import com.valmenex.terminal.emulator2.EmulatorFactory;
import com.valmenex.terminal.emulator2.ScreenListener;
import com.valmenex.terminal.emulator2.TerminalEmulator;
import com.valmenex.terminal.session.base.ProgressCallback;
import com.valmenex.terminal.session.base.TransportSession;
import com.valmenex.terminal.session.type.SessionType;
import com.valmenex.terminal.transport.base.session.TerminalTransport;
import com.valmenex.terminal.transport.base.types.ConnectionType;
import com.valmenex.terminal.transport.base.types.OsType;
import com.valmenex.terminal.transport.base.types.TerminalType;
import com.valmenex.terminal.transport.base.listeners.view.DataListener;
import com.valmenex.terminal.util.report.ErrorReporter;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import logging.console.ConsoleLog;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Terminal session.
 */
public final class TerminalSession extends TransportSession<TerminalTransport> {
    private ScrollController scrollController;

    /**
     * Character set
     */
    private String charset = "UTF-16";

    /**
     * Scroll offset.
     */
    private int scrollOffset;

    /**
     * Terminal emulator.
     */
    private TerminalEmulator buffer;

    /**
     * Escape sequence parser.
     */
    private EscapeSequenceParser parser;

    /**
     * Listener for screen changes.
     */
    private ScreenListener screenListener;

    /**
     * Receives text reported by the emulator.
     */
    private TextListener outputListener;

    /**
     * Optional. While it is null, sendChars forwards input untouched and the parser thread skips
     * processInput.
     */
    private CompletionController completionController;

    /**
     * The pending input parser thread.
     */
    private ParserRunnable parserRunnable = new ParserRunnable();
    /**
     * Created with the session but started only on the first onData. A Thread can be started once,
     * so onData checks for the NEW state first.
     */
    private Thread parserThread = new Thread(parserRunnable);
    /**
     * Started on the first onConnected. It runs the transport writes from sendChars and the
     * resizes from resizeTerminal in the order they were posted.
     */
    private LooperThread looperThread = new LooperThread();

    /**
     * Received output chunks waiting for the parser.
     */
    private final Queue<String> pendingInput = new LinkedList<String>();
    /**
     * Pixel size sent to the transport on connect; rows and columns are held by the emulator.
     */
    private int width;

    private int height;


    /**
     * The progress callback is installed before initTerminal, and the activity clock is stamped
     * last, so a new session counts as just active.
     */
    public TerminalSession(int rows, int columns, int width, int height, TerminalTransport transport) {
        super(SessionType.Terminal, transport);
        callback = new ProgressCallback() {
            @Override
            public void onProgress(long start, long end) {
                historyStart = start;
                historyEnd = end;
            }
        };
        initTerminal(rows, columns, width, height, transport);
        lastActivityTime.set(System.nanoTime());
    }

    /**
     * The live counter is returned, not a copy. Its values come from System.nanoTime, so only
     * differences between readings mean anything.
     */
    public AtomicLong getLastActivityTime() {
        return lastActivityTime;
    }

    public void setMouseTracking(boolean mouseTracking) {
        this.mouseTracking = mouseTracking;
    }

    public boolean isMouseTracking() {
        return mouseTracking;
    }

    /* Last progress range reported to the session */
    private long historyStart = 0;
    private long historyEnd = 0;

    private boolean mouseTracking = false;

    private AtomicLong lastActivityTime = new AtomicLong();

    /**
     * Order matters here. The emulator must exist before the parser that writes into it and before
     * the input history that reads its cursor. The transport listener is attached only after the
     * emulator and its listener are set.
     */
    private void initTerminal(int rows, int columns, int width, int height, TerminalTransport transport) {
        this.width = width;
        this.height = height;
        buffer = EmulatorFactory.createEmulator(transport.getTerminalSessionType().getValue(), rows, columns);
        // Replies produced by the emulator go straight to transport.write on the parser thread;
        // they bypass the looper thread that typed input uses.
        buffer.setListener(terminalListener);
        this.transport = transport;
        this.transport.setOnTransportStateChangedListener(transportListener);
        parser = new EscapeSequenceParser(buffer);
        inputHistory = createKeyboardHandler();
    }

    @Override
    protected void onTransportConnected() {
        // Sends the emulator's current grid together with the stored pixel size, so the remote
        // side matches the grid created at construction.
        transport.resize(buffer.getRows(), buffer.getColumns(), width, height);
    }

    @Override
    protected void onConnectFailed(Exception e) {
        getLogger().info(e.getMessage());
        notifyError(e);
    }

    @Override
    protected void onTransportDisconnected() {
        // Shutdown clears the flag, asks the looper to quit from its own thread, wakes a parser
        // blocked on an empty queue, then joins both threads. join returns at once for a thread
        // that was never started.
        parserRunnable.running = false;
        // stopLooper must run on the looper thread, because it quits Looper.myLooper(), the looper
        // of the calling thread.
        looperThread.post(() -> looperThread.stopLooper());
        synchronized (pendingInput) {
            pendingInput.notify();
        }
        try {
            parserThread.join();
            looperThread.join();
        } catch (InterruptedException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    public ConnectionType getTransportType() {
        return transport.getTransportType();
    }

    public List<String> getHistoryCommands() {
        return ((TerminalTransport) transport).getHistoryCommands();
    }

    private InputHistory inputHistory;

    private InputHistory createKeyboardHandler() {
        return new InputHistory() {
            @Override
            public long[] getCodes() {
                return buffer.getRowAttributes();
            }

            @Override
            public int getSize() {
                // Linear cursor offset in the grid. For example, row 2, column 5 on an 80-column
                // screen gives 2*80+5 = 165; sendChars passes the same value to the completion
                // controller.
                return buffer.getCursorY() * buffer.getBuffer().getColumns() + buffer.getCursorColumn();
            }
        };
    }

    private DataListener transportListener = new DataListener() {
        @Override
        public void onConnected() {
            // The state check starts the thread only on the first connect, because calling start
            // twice on a Thread throws.
            if (looperThread.getState() == Thread.State.NEW) {
                looperThread.start();
            }
            notifyConnected();
        }

        @Override
        public void onDisconnected() {
            ConsoleLog.log("onDisconnected()");
            notifyDisconnected();
        }

        @Override
        public void onFail(Exception ex) {
            getLogger().info(ex.getMessage());
            notifyError(ex);
        }

        @Override
        public void onPause() {
            notifyPaused();
        }

        @Override
        public void onResume() {
            notifyResumed();
        }

        @Override
        public void onMetadata() {
            notifyStarted();
        }

        @Override
        public void onData(char[] data, int count) {
            if (parserThread.getState() == Thread.State.NEW) {
                parserThread.start();
            }
            // Only the first count chars are valid; the rest of the array is ignored.
            String str = new String(data, 0, count);
            synchronized (pendingInput) {
                pendingInput.add(str);
                pendingInput.notify();
                try {
                    // Hold the reader back while the parser has a backlog.
                    if (pendingInput.size() >= 50) {
                        // Once 50 chunks are queued, the reading thread pauses here until the
                        // parser takes the whole queue and calls notify.
                        pendingInput.wait();
                    }
                } catch (InterruptedException e) {
                    Crashlytics.logException(e);
                }
            }
        }
    };


    class ParserRunnable implements Runnable {

        @Override
        public void run() {
            Thread.currentThread().setName("Parser Thread");
            // The flag is set inside run, so it only becomes true once the thread is actually
            // running.
            running = true;
            while (running) {
                String text = "";
                synchronized (pendingInput) {
                    // A disconnect wakes this wait with an empty queue. The pass then writes an
                    // empty string, and the while condition ends the thread.
                    if (pendingInput.isEmpty()) {
                        try {
                            pendingInput.wait();
                        } catch (InterruptedException e) {
                            ThrowableExtension.printStackTrace(e);
                        }
                    }
                    /*
                     * Take all pending chunks at once
                     */
                    pendingChunks.addAll(pendingInput);
                    pendingInput.clear();
                    // Wakes an onData caller that is holding back at the 50-chunk mark.
                    pendingInput.notify();
                }

                // Chunks are joined so the parser gets one write per pass: queued "ab", "c" and
                // "de" become "abcde". If running turns false midway, the remaining chunks stay in
                // pendingChunks.
                while (!pendingChunks.isEmpty() && running) {
                    text += pendingChunks.poll();
                }
                parser.write(text);

                buffer.notifyRedraw();
                // Stamped after every pass, including an empty pass after a wake-up.
                lastActivityTime.set(System.nanoTime());

                if (completionController != null) {
                    completionController.processInput();
                }
                // The pending flag is cleared before the text is delivered; with no outputListener
                // set, the text is dropped.
                if (buffer.isTextPending()) {
                    buffer.setTextPending(false);
                    if (outputListener != null) {
                        outputListener.onText(buffer.getPendingText());
                    }
                }
            }
        }

        volatile boolean running;

        /**
         * Filled under the pendingInput lock but read outside it; only the parser thread touches
         * it.
         */
        private Queue<String> pendingChunks = new LinkedList<String>();
    }

    private class LooperThread extends Thread {
        /**
         * volatile so that post, called from other threads, sees the handler created in run.
         */
        private volatile Handler handler;

        public void post(Runnable r) {
            // If the thread was never started or has ended, isAlive is false and the runnable is
            // dropped without notice.
            while (handler == null && isAlive()) {
                Thread.yield(); // started, its looper not prepared yet: a post now would be lost
            }
            if (handler != null) {
                handler.post(r);
            }
        }

        public void stopLooper() {
            Looper looper = Looper.myLooper();
            if (looper != null) {
                looper.quit();
            }
        }

        @Override
        public void run() {
            Looper.prepare();
            handler = new Handler();
            Looper.loop();
        }
    }


    private TerminalListener terminalListener = new TerminalListener() {
        @Override
        public void write(byte[] data) {
            transport.write(data);
        }

        @Override
        public void resize(int cols, int rows) {
            // Resize notices from the emulator are dropped while no screen listener is set.
            if (screenListener != null) {
                screenListener.onResize(cols, rows);
            }
        }
    };


    public void sendString(String string) {
        // Does nothing while disconnected; otherwise every char goes through sendChars.
        if (transport.isConnected()) {
            sendChars(string.toCharArray());
        }
    }

    public void sendChars(char... input) {
        if (transport.isConnected()) {
            final String str = new String(input);
            if (completionController != null) {
                // A single char can be consumed by the completion controller: if onChar returns
                // true, it is never sent. Input of several chars is reported through onChars but
                // is always sent.
                if (input.length == 1) {
                    if (completionController.onChar(input[0], buffer.getCursorY() * buffer.getColumns() + buffer.getCursorColumn())) {
                        return;
                    }
                } else {
                    completionController.onChars(input, buffer.getCursorY() * buffer.getBuffer().getColumns()
                            + buffer.getCursorColumn());
                }
            }
            // str is built before posting, so later changes to the caller's array do not affect
            // what is sent. The charset is read when the runnable runs, not when it is posted.
            looperThread.post(() -> {
                try {
                    transport.write(str.getBytes(charset));
                } catch (UnsupportedEncodingException e) {
                    // An unknown charset name drops the write and reports the error instead of
                    // throwing.
                    ErrorReporter.getInstance().getHandler().reportError(e);
                }
            });
        }
    }

    public void sendChar(char ch, boolean ctrl, boolean alt) {
        // With ctrl, ch is first mapped through toControlChar. With alt, ESC (27) is sent first in
        // a separate call, so the completion controller sees two single chars.
        if (ctrl) {
            ch = KeySequences.toControlChar(ch);
        }
        if (alt) {
            sendChars(new char[]{27});
        }
        sendChars(new char[]{ch});
    }

    public void sendKey(TerminalKey key) {
        if (transport.isConnected()) {
            // Keys whose sequence is null send nothing.
            char[] bytes = KeySequences.getSequence(key);
            if (bytes != null) {
                sendChars(bytes);
            }
        }
    }

    public void sendSpecialKey(KeyBinding key) {
        // Only terminal keys and shortcut keys are handled; other binding types, and shortcut keys
        // not listed here, send nothing.
        if (key.detectType() == KeyBinding.BindingType.Terminal_Key) {
            sendKey(key.getTerminalKey());
        } else if (key.detectType() == KeyBinding.BindingType.Other_Key) {
            KeyBinding.ShortcutKey shortcutKey = key.getOtherKey();
            if (ShortcutKey.Tab == shortcutKey) {
                sendChars(new char[]{'\t'});
            } else if (ShortcutKey.Colon == shortcutKey) {
                sendChars(new char[]{':'});
            } else if (ShortcutKey.Dot == shortcutKey) {
                sendChars(new char[]{'.'});
            } else if (ShortcutKey.Slash == shortcutKey) {
                sendChars(new char[]{'/'});
            } else if (ShortcutKey.Space == shortcutKey) {
                sendChars(new char[]{' '});
            } else if (ShortcutKey.Dollar == shortcutKey) {
                sendChars(new char[]{'$'});
            } else if (ShortcutKey.Minus == shortcutKey) {
                sendChars(new char[]{'-'});
            } else if (ShortcutKey.Question == shortcutKey) {
                sendChars(new char[]{'?'});
            } else if (ShortcutKey.CtrlC == shortcutKey) {
                // The Ctrl shortcuts use sendChar, so the control mapping comes from
                // KeySequences.toControlChar.
                sendChar('c', true, false);
            } else if (ShortcutKey.CtrlL == shortcutKey) {
                sendChar('l', true, false);
            } else if (ShortcutKey.CtrlX == shortcutKey) {
                sendChar('x', true, false);
            } else if (ShortcutKey.CtrlZ == shortcutKey) {
                sendChar('z', true, false);
            }
        }
    }

    public TerminalEmulator getBuffer() {
        return buffer;
    }

    /**
     * Writes already posted but not yet run will also use the new charset.
     */
    public void setCharset(String charset) {
        this.charset = charset;
    }

    public int getScrollOffset() {
        return scrollOffset;
    }

    public void setScrollOffset(int scrollOffset) {
        this.scrollOffset = scrollOffset;
    }

    public final TerminalType getTerminalSessionType() {
        return transport.getTerminalSessionType();
    }

    public OsType getOSType() {
        return transport.getOSType();
    }

    public boolean resizeTerminal(int rows, int cols, int width, int height) {
        // A pixel size of -1 skips the resize, and so does an unchanged request, such as 24 rows
        // by 80 columns at the transport's current pixel size. The method returns true only when a
        // resize was started.
        if (width == -1 || height == -1) {
            return false;
        } else if (transport != null) {
            int bufferColumns = buffer.getColumns();
            int bufferRows = buffer.getRows();
            int transportWidth = transport.getWidth();
            int transportHeight = transport.getHeight();
            if (bufferRows == rows && bufferColumns == cols && width == transportWidth && height == transportHeight) {
                return false;
            }
            // The emulator resizes at once on the caller's thread, while the transport resize is
            // queued on the looper thread.
            buffer.resize(rows, cols);
            looperThread.post(() -> ((TerminalTransport) transport).resize(rows, cols, width, height));
        } else {
            return false;
        }
        return true;
    }

    public void setOutputListener(TextListener listener) {
        this.outputListener = listener;
    }

    public void setScreenListener(ScreenListener screenListener) {
        this.screenListener = screenListener;
        // The same listener is also set as the emulator's callback.
        buffer.setCallback(this.screenListener);
    }

    public CompletionController getCompletionController() {
        return completionController;
    }

    /**
     * Implemented elsewhere; this class only stores the instance and hands it back.
     */
    public interface ScrollController {
        void stopScrolling();
    }

    public ScrollController getScrollController() {
        return scrollController;
    }

    public void setScrollController(ScrollController scrollController) {
        this.scrollController = scrollController;
    }

    public void setCompletionController(CompletionController completionController) {
        this.completionController = completionController;
        if (this.completionController != null) {
            // The input history lets the controller read the emulator's row attributes and the
            // linear cursor offset.
            this.completionController.setHistory(inputHistory);
        }
    }
}

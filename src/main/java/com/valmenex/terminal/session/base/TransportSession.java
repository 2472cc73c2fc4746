/*
 * Runs a transport connection on its own thread and relays session events to a listener on the
 * thread that called start. The constructor checks the transport and pairs it with one worker
 * thread. start creates the Handler and then launches that thread, which connects and calls the
 * subclass hooks. Subclasses report events through the notify methods, which post to that Handler,
 * so start must have run before any of them is called.
 */
package com.valmenex.terminal.session.base;

import android.os.Handler;

import com.valmenex.terminal.session.listener.SessionListener;
import com.valmenex.terminal.session.type.SessionType;
import com.valmenex.terminal.transport.base.session.SessionLogger;
import com.valmenex.terminal.transport.base.session.SessionTransport;
import com.valmenex.terminal.util.report.ErrorReporter;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.Calendar;
import java.util.Date;

/**
 * Base class for transport sessions
 */
@SuppressWarnings("UnusedDeclaration")

public abstract class TransportSession<T extends SessionTransport> {

    /** Connects the transport on the session's worker thread. */
    private class ConnectTask implements Runnable {
        private ConnectTask() {
        }
        /**
         * Records the connect time before connecting, so it is set even when connect fails. Any
         * Exception is reported, printed and passed to onConnectFailed instead of
         * onTransportConnected.
         */
        @Override public void run() {
            try {
                connectTime = now();
                // callback is whatever a subclass has assigned before this runs, and may be null.
                transport.connect(callback);
                onTransportConnected();
            } catch (Exception e) {
                ErrorReporter.getInstance().getHandler().reportError(e);
                ThrowableExtension.printStackTrace(e);
                onConnectFailed(e);
            }
        }

    }
    private SessionType sessionType;
    protected T transport;
    private Handler handler;
    private Runnable connectTask;
    private Thread thread;
    private SessionListener listener;
    protected ProgressCallback callback;

    private Date connectTime;
    private Date disconnectTime;

    protected TransportSession(SessionType sessionType, T transport) {
        if (transport == null)
            throw new IllegalArgumentException("Transport may not be null!");

        // Rejects a transport built for another session type, e.g. a FileSystem transport passed
        // with Terminal.
        if (transport.getSessionType() != sessionType)
            throw new IllegalArgumentException("Type of transport is incompatible!");

        this.sessionType = sessionType;
        this.transport = transport;
        this.connectTask = new ConnectTask();
        this.thread = new Thread(connectTask);
    }

    public final boolean start() {
        // The Handler binds to the calling thread's Looper, so start needs a thread that has a
        // Looper. The Handler is created even when start then returns false.
        handler = new Handler();
        if (transport.isConnected()) return false;

        // A Java Thread can be started only once, so a second start after this one throws
        // IllegalThreadStateException.
        thread.start();
        return true;
    }

    public final void disconnect() throws Exception {
        if (transport == null) return;

        // If the transport throws, the exception propagates, and neither the hook nor the
        // disconnect time runs.
        transport.disconnect();
        onTransportDisconnected();
        disconnectTime = now();
    }

    public final boolean isConnected() {
        return transport.isConnected();
    }

    public final void setListener(SessionListener listener) {
        this.listener = listener;
    }

    protected abstract void onTransportConnected();
    protected abstract void onConnectFailed(Exception e);
    protected abstract void onTransportDisconnected();

    protected void notifyConnected() {
        // The listener is read when the runnable runs, not when it is posted, so a listener set or
        // cleared in between is the one that counts.
        handler.post(new Runnable() {
            @Override public void run() {
                if (listener != null) listener.onConnected();
            }
        });
    }

    protected void notifyDisconnected() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onDisconnected();
            }
        });
    }

    protected void notifyPaused() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onPaused();
            }
        });
    }

    protected void notifyResumed() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onResumed();
            }
        });
    }

    protected void notifyError(final Exception e) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onError(e);
            }
        });
    }

    protected void notifyStarted() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onStarted();
            }
        });
    }

    private Date now() {
        return Calendar.getInstance().getTime();
    }

    public SessionLogger getLogger() {
        return transport.getLogger();
    }
}

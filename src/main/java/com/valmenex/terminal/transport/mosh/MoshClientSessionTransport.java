/*
 * Adapts MoshClient to the terminal transport. The constructor builds a listener that turns native
 * callbacks into pause or resume, disconnect and data notifications, then creates the client at 30
 * by 30. connect starts the client and reports both connected and metadata. Received bytes are
 * decoded with the session charset before they are passed on, and write sends bytes only while the
 * connected flag is set.
 */
package com.valmenex.terminal.transport.mosh;

import android.os.Handler;
import android.os.Message;

import com.crashlytics.android.Crashlytics;
import com.valmenex.terminal.transport.base.session.SessionLogger;
import com.valmenex.terminal.transport.base.session.TerminalTransport;
import com.valmenex.terminal.transport.base.types.ConnectionType;
import com.valmenex.terminal.transport.base.types.OsType;
import com.valmenex.terminal.transport.base.types.TerminalType;
import com.valmenex.terminal.util.report.ErrorReporter;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import timber.log.Timber;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class MoshClientSessionTransport extends TerminalTransport {

    private static final int BUFFER_SIZE = 32768;
    private boolean mIsConnected;

    private volatile boolean mAnswerThreadRunning;
    private String mCharset;
    private Handler mDisconnectHandler;
    private MoshClient mMoshClient;

    public MoshClientSessionTransport(String host, int port, String key, String charset) {
        super(ConnectionType.MOSH);

        mIsConnected = false;

        mCharset = charset;
        IMoshListener listener = new IMoshListener() {
            @Override
            public void onDisconnect(int seconds, boolean start) {
                // A true start means a connection loss has begun, which pauses the session; false
                // means it has ended, which resumes it.
                if (start)
                    notifyOnPause();
                else
                    notifyOnResume();
            }

            @Override
            public void onStop(boolean me) {
                Timber.v("onStop %s", me);
                // Order matters: disconnect stops the client while the flag still says connected,
                // then listeners are told, then native resources are disposed. An exception at any
                // step is logged and the later steps are skipped.
                try {
                    disconnect();
                    notifyOnDisconnected();
                    mMoshClient.dispose();
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }

            @Override
            public void onReceived(byte[] b) {
                try {
                    // An unknown charset name throws UnsupportedEncodingException, and that chunk
                    // of output is dropped.
                    String str = new String(b, mCharset);
                    notifyOnData(str.toCharArray(), str.length());
                } catch (UnsupportedEncodingException e) {
                    Crashlytics.logException(e);
                }
            }
        };
        // Starts at 30 by 30 until the first resize call.
        mMoshClient = new MoshClient(host, port, key, 30, 30, listener);
        makeAnswerThread();
    }

    @Override
    public void connect() throws Exception {
        if (mMoshClient != null)
            mMoshClient.start();
        mAnswerThreadRunning = true;
        mIsConnected = true;
        notifyOnConnected();
        notifyOnMetadata();
    }

    @Override
    public void disconnect() throws Exception {
        // stop is called only while connected, so a second disconnect does not reach the native
        // stop.
        if (mMoshClient != null && isConnected()) {
            mMoshClient.stop();
        }
        mIsConnected = false;
    }

    @Override
    public boolean isConnected() {
        return mIsConnected;
    }

    @Override
    protected void onTerminalSessionTypeUpdate(TerminalType terminalType) {

    }

    @Override
    protected boolean resizeImpl(int widthChar, int heightChar, int widthPixels, int heightPixels) {
        // Any exception is reported and turns into a false return instead of propagating.
        try {
            mMoshClient.resize(heightChar, widthChar);
            return true;
        } catch (Exception e) {
            ErrorReporter.getInstance().getHandler().reportError(e);
            ThrowableExtension.printStackTrace(e);
            return false;
        }
    }

    @Override
    public void write(byte[] data) {
        // Bytes written before connect or after disconnect are dropped without an error.
        if (mIsConnected)
            mMoshClient.send(data);
    }

    private void makeAnswerThread() {

        // The no-argument Handler binds to the calling thread's Looper, so the constructor must
        // run on a thread that has one. Any message it receives calls disconnect.
        final Handler responseHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    MoshClientSessionTransport.this.disconnect();
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
        };
        mDisconnectHandler = responseHandler;
    }

    @Override
    public SessionLogger getLogger() {
        return new SessionLogger();
    }

    @Override
    public List<String> getHistoryCommands() {
        // Neither history nor OS type is available for mosh, so both return null.
        return null;
    }

    @Override
    public OsType getOSType() {
        return null;
    }

    public static class OnPauseResumeMoshEvent {}
}

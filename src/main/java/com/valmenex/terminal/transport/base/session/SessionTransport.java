/*
 * Shared base for all session transports: it fixes the session type at construction and defines
 * the connect, disconnect and logging contract. Subclasses report state changes through the
 * protected notify methods, which forward to an optional StateListener and do nothing when none is
 * set.
 */
package com.valmenex.terminal.transport.base.session;

import com.valmenex.terminal.session.base.ProgressCallback;
import com.valmenex.terminal.session.type.SessionType;

public abstract class SessionTransport {

    /**
     * Assigned only by subclasses, such as through the setters in BackgroundTransport and
     * FileSystemTransport.
     */
    protected StateListener mOnSessionTransportStateChanged;
    protected ProgressCallback mSessionDataCounterCallback;
    private SessionType mSessionType;

    protected SessionTransport(SessionType type){
        mSessionType = type;
    }

    public SessionType getSessionType() {
        return mSessionType;
    }

    public abstract SessionLogger getLogger();

    public abstract boolean isConnected();

    public abstract void connect() throws Exception;

    /**
     * The callback is stored before connect() runs, so an implementation can use it while
     * connecting; it stays set afterwards.
     */
    public void connect(ProgressCallback progressCallback) throws Exception {
        mSessionDataCounterCallback = progressCallback;
        connect();
    }

    public abstract void disconnect() throws Exception;

    /**
     * With no listener set this is a no-op, so subclasses may call it at any time.
     */
    protected void notifyOnConnected() {
        if (mOnSessionTransportStateChanged != null) {
            mOnSessionTransportStateChanged.onConnected();
        }
    }

    protected void notifyOnDisconnected() {
        if (mOnSessionTransportStateChanged != null) {
            mOnSessionTransportStateChanged.onDisconnected();
        }
    }

    protected void notifyOnFail(Exception exp) {
        if (mOnSessionTransportStateChanged != null) {
            mOnSessionTransportStateChanged.onFail(exp);
        }
    }

    public interface StateListener {
       void onConnected();
       void onDisconnected();
       void onFail(Exception exp);
    }
}

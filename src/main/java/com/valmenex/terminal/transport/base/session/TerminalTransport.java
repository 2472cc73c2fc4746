/*
 * Base for interactive terminal sessions. It keeps the connection type, the terminal type
 * (starting as VT100) and the last size accepted by the subclass. It sends connect, disconnect,
 * data, metadata, pause, resume and failure events to a DataListener rather than the inherited
 * StateListener. Subclasses supply the real I/O through write and resizeImpl and react to terminal
 * type changes in onTerminalSessionTypeUpdate.
 */
package com.valmenex.terminal.transport.base.session;

import com.valmenex.terminal.session.type.SessionType;
import com.valmenex.terminal.transport.base.listeners.view.DataListener;
import com.valmenex.terminal.transport.base.types.ConnectionType;
import com.valmenex.terminal.transport.base.types.OsType;
import com.valmenex.terminal.transport.base.types.TerminalType;
import com.valmenex.terminal.util.report.ErrorReporter;

import java.util.List;

public abstract class TerminalTransport extends SessionTransport {

    private final ConnectionType mTransportType;
    private TerminalType mTerminalSessionType = TerminalType.VT100;
    private DataListener mOnTransportStateChangedListener;

    private int mWidth;
    private int mHeight;

    protected TerminalTransport(ConnectionType type) {
        super(SessionType.Terminal);
        mTransportType = type;
    }

    public abstract OsType getOSType();
    public abstract List<String> getHistoryCommands();
    public abstract void write(byte[] data);

    protected abstract void onTerminalSessionTypeUpdate(TerminalType type);
    protected abstract boolean resizeImpl(int row, int col, int hPixel, int wPixel);

    /**
     * The stored size changes only when resizeImpl returns true; for example resize(24, 80, ...)
     * accepted by the subclass gives getHeight 24 and getWidth 80, while a rejected call keeps the
     * old values.
     */
    public final void resize(int row, int col, int hPixel, int wPixel) {
        if (resizeImpl(row, col, hPixel, wPixel)) {
            mWidth = col;
            mHeight = row;
        }
    }

    public final ConnectionType getTransportType() {
        return mTransportType;
    }

    public final int getWidth() {
        return mWidth;
    }

    public final int getHeight() {
        return mHeight;
    }

    public final TerminalType getTerminalSessionType() {
        return mTerminalSessionType;
    }

    /**
     * The hook runs before the field changes, so an implementation can still read the old type
     * through getTerminalSessionType.
     */
    public final void setTerminalSessionType(TerminalType type) {
        onTerminalSessionTypeUpdate(type);
        mTerminalSessionType = type;
    }

    public final void setOnTransportStateChangedListener(DataListener onTransportStateChangedListener) {
        mOnTransportStateChangedListener = onTransportStateChangedListener;
    }

    /**
     * Overridden so terminal transports notify the DataListener; a StateListener set through the
     * inherited field is not called for these events.
     */
    @Override
    protected void notifyOnConnected() {
        if (mOnTransportStateChangedListener != null) {
            mOnTransportStateChangedListener.onConnected();
        }
    }

    @Override
    protected void notifyOnDisconnected() {
        if (mOnTransportStateChangedListener != null) {
            mOnTransportStateChangedListener.onDisconnected();
        }
    }

    protected void notifyOnData(char[] data, int length) {
        if (mOnTransportStateChangedListener != null) {
            mOnTransportStateChangedListener.onData(data, length);
        }
    }

    protected void notifyOnMetadata() {
        if (mOnTransportStateChangedListener != null) {
            mOnTransportStateChangedListener.onMetadata();
        }
    }

    protected void notifyOnPause(){
        if (mOnTransportStateChangedListener != null) {
            mOnTransportStateChangedListener.onPause();
        }
    }

    protected void notifyOnResume(){
        if (mOnTransportStateChangedListener != null) {
            mOnTransportStateChangedListener.onResume();
        }
    }

    /**
     * Every failure is sent to the ErrorReporter first, even when no listener is attached.
     */
    @Override
    protected void notifyOnFail(Exception exp) {
        ErrorReporter.getInstance().getHandler().reportError(exp);
        if (mOnTransportStateChangedListener != null) {
            mOnTransportStateChangedListener.onFail(exp);
        }
    }
}

/*
 * A transport that does nothing, for use where a terminal transport object is required but no real
 * connection exists. It never connects, drops all written bytes, and reports Android as its OS
 * type.
 */
package com.valmenex.terminal.transport.base;

import com.valmenex.terminal.transport.base.session.SessionLogger;
import com.valmenex.terminal.transport.base.session.TerminalTransport;
import com.valmenex.terminal.transport.base.types.ConnectionType;
import com.valmenex.terminal.transport.base.types.OsType;
import com.valmenex.terminal.transport.base.types.TerminalType;

import java.util.ArrayList;
import java.util.List;

public class NullTerminalTransport extends TerminalTransport {

    public NullTerminalTransport(ConnectionType type) {
        super(type);
    }

    @Override
    protected boolean resizeImpl(int row, int col, int width, int height) {
        // Returning false means the base resize never records a size, so getWidth and getHeight
        // stay at 0.
        return false;
    }

    @Override
    public void write(byte[] data) {}

    @Override
    public OsType getOSType() {
        return OsType.Android;
    }

    @Override
    public List<String> getHistoryCommands() {
        return new ArrayList<>();
    }

    @Override
    public SessionLogger getLogger() {
        // A fresh logger on every call, so entries logged through one returned instance are not
        // seen by the next.
        return new SessionLogger();
    }

    @Override
    public void connect() throws Exception {

    }

    @Override
    public void disconnect() throws Exception {

    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    protected void onTerminalSessionTypeUpdate(TerminalType newType) {

    }
}

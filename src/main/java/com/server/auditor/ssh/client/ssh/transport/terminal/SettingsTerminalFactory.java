/*
 * Builds an interactive TerminalSession with a fixed size and colour scheme around a
 * TerminalTransport from the supplier. Columns, rows, pixel size and theme come from the
 * constructor. History size, terminal type, title and auto-start are optional setters that must
 * run before create(). createSettingsTerminal() configures the transport, builds and adjusts the
 * session, then reports it to the listener with the auto-start flag.
 */
package com.server.auditor.ssh.client.ssh.transport.terminal;

import com.valmenex.terminal.attr.ColorScheme;
import com.valmenex.terminal.session.TerminalSession;
import com.valmenex.terminal.transport.base.session.TerminalTransport;
import com.valmenex.terminal.transport.base.types.TerminalType;
import com.server.auditor.ssh.client.session.service.SessionListener;
import com.server.auditor.ssh.client.ssh.transport.factory.TransportFactory;
import com.server.auditor.ssh.client.ssh.transport.factory.TransportSupplier;

public final class SettingsTerminalFactory extends TransportFactory<TerminalSession, TerminalTransport> {

    private final int columns;
    private final int rows;
    private final ColorScheme theme;
    /**
     * These default to 0, null, null and false when their setters are not called.
     */
    private int historySize;
    private TerminalType terminalSessionType;
    private String title;
    private boolean autoStart;

    private int pixelHeight;
    private int pixelWidth;

    /**
     * Pixel height comes before pixel width in this parameter list. The TerminalSession
     * constructor below takes width first, and the fields are swapped back into that order.
     */
    public SettingsTerminalFactory(long connectionId, SessionListener sessionService, int columns, int rows, int pixelWidth, int pixelHeight, ColorScheme theme, TransportSupplier<TerminalTransport> supplier) {
        super(connectionId, sessionService, supplier);
        this.columns = columns;
        this.rows = rows;
        this.pixelHeight = pixelHeight;
        this.pixelWidth = pixelWidth;
        this.theme = theme;
    }

    @Override
    protected TerminalSession createTerminal(long connectionId, SessionListener sessionService, TransportSupplier<TerminalTransport> supplier) {
        return createSettingsTerminal(connectionId, sessionService, supplier);
    }

    public void setHistorySize(int historySize) {
        this.historySize = historySize;
    }

    public void setTerminalSessionType(TerminalType type) {
        terminalSessionType = type;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setAutoStart(boolean value) {
        this.autoStart = value;
    }

    protected TerminalSession createSettingsTerminal(long connectionId, SessionListener sessionService, TransportSupplier<TerminalTransport> supplier) {
        TerminalTransport transport = supplier.get();
        // The type is set on the transport before the session wraps it. If setTerminalSessionType
        // was never called, null is passed.
        transport.setTerminalSessionType(this.terminalSessionType);
        TerminalSession terminal = new TerminalSession(this.columns, this.rows, pixelWidth, pixelHeight, transport);

        if (title != null) terminal.setCharset(title);

        // Zero or negative sizes keep the session's default. A size of 500 calls
        // setScrollOffset(500).
        if (historySize > 0) {
            terminal.setScrollOffset(historySize);
        }

        terminal.getBuffer().setColorScheme(theme);

        // The listener gets the session, its connection ID and the auto-start flag before create()
        // returns.
        sessionService.onSessionStarted(connectionId, terminal, autoStart);
        return terminal;
    }
}

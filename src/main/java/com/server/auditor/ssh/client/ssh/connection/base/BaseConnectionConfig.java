/*
 * Abstract base for connection settings that are collected before a transport of type T is built.
 * The target URI and authentication are fixed by the constructor. Timeout, keep-alive,
 * compression, terminal type, session state, proxy and chaining host are filled in afterwards
 * through setters. The protected fields are left for subclasses, which implement the supplier's
 * get method.
 */
package com.server.auditor.ssh.client.ssh.connection.base;

import com.valmenex.terminal.transport.base.session.SessionTransport;
import com.valmenex.terminal.transport.ssh.session.SessionState;
import com.server.auditor.ssh.client.models.Authentication;
import com.server.auditor.ssh.client.ssh.transport.factory.TransportSupplier;

import java.net.URI;

public abstract class BaseConnectionConfig<T extends SessionTransport> implements TransportSupplier<T> {
    /**
     * These int options start at 0 until their setter is called, and the setters do no range
     * checks.
     */
    protected int timeout;
    protected int keepAliveInterval;
    protected int keepAliveCount;
    protected int compressionLevel;

    protected String terminalType;
    protected SessionState transport;
    protected com.server.auditor.ssh.client.models.proxy.Proxy proxy;
    protected com.server.auditor.ssh.client.models.ChainingHost chainingHost;
    protected Authentication authentication;
    protected URI uri;

    /**
     * Only the URI and authentication are set here, so every other field stays 0 or null until a
     * setter assigns it.
     */
    protected BaseConnectionConfig(URI uri, Authentication authentication) {
        this.uri = uri;
        this.authentication = authentication;
    }

    public void setKeepAliveInterval(int keepAliveInterval) {
        this.keepAliveInterval = keepAliveInterval;
    }

    public void setTransport(SessionState transport) {
        this.transport = transport;
    }

    public void setChainingHost(com.server.auditor.ssh.client.models.ChainingHost chainingHost) {
        this.chainingHost = chainingHost;
    }

    public void setProxy(com.server.auditor.ssh.client.models.proxy.Proxy proxy) {
        this.proxy = proxy;
    }

    public void setTerminalType(String terminalType) {
        this.terminalType = terminalType;
    }

    public void setKeepAliveCount(int keepAliveCount) {
        this.keepAliveCount = keepAliveCount;
    }

    public void setCompressionLevel(int compressionLevel) {
        this.compressionLevel = compressionLevel;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}

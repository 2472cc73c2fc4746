/*
 * Source of the transport a TransportFactory wraps; each shown factory calls get() once per
 * session it builds.
 */
package com.server.auditor.ssh.client.ssh.transport.factory;

import com.valmenex.terminal.transport.base.session.SessionTransport;

public interface TransportSupplier<T extends SessionTransport> {
    T get();
}

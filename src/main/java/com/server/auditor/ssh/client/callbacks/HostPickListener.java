/*
 * Receives choices from a host picker, either a used host or a connection, and is told when a
 * connection is removed.
 */
package com.server.auditor.ssh.client.callbacks;

import com.server.auditor.ssh.client.models.UsedHost;
import com.server.auditor.ssh.client.models.connections.Connection;

public interface HostPickListener {

    void onUsedHostPicked(UsedHost usedHost);

    void onConnectionPicked(Connection connection);

    void onConnectionRemoved(Connection connection);

}

package com.server.auditor.ssh.client.ssh;

import android.content.Context;

import com.server.auditor.ssh.client.models.Host;

/**
 * Connects to a host and shows its terminal.
 */
public final class SshConnector {

    private SshConnector() {
    }

    /**
     * Passes the host straight to ConnectionLauncher, which connects and shows its terminal.
     */
    public static void connect(Context context, Host host) {
        ConnectionLauncher.connectAndShow(context, host);
    }
}

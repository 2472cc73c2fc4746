/*
 * Receives the id of a session that ConnectionLauncher has just started.
 */
package com.server.auditor.ssh.client.ssh;

public interface OnSessionOpenedListener {
    void onSessionOpened(int i);
}

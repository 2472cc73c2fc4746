/*
 * Callbacks that report a newly started port forwarding, terminal or SFTP session with its id;
 * SessionStorageService implements them by storing each session in its map.
 */
package com.server.auditor.ssh.client.session.service;

import com.valmenex.terminal.session.BackgroundSession;
import com.valmenex.terminal.session.SftpSession;
import com.valmenex.terminal.session.TerminalSession;

public interface SessionListener {

    void onPortForwardingStarted(long connectionID, BackgroundSession session);

    void onSessionStarted(long connectionID, TerminalSession session, boolean launchedFromActiveSession);

    void onSftpSessionStarted(long connectionID, SftpSession session);
}

/*
 * Empty event whose arrival makes SessionStorageService cancel and clear its pending background
 * timer.
 */
package com.server.auditor.ssh.client.session.state;

public class StopTimerEvent {
}

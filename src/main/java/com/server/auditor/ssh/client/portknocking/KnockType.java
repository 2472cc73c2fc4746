/*
 * Kinds of knock step: TCP connect, UDP datagram, or pause.
 */
package com.server.auditor.ssh.client.portknocking;

public enum KnockType {
    TCP,
    UDP,
    Pause
}

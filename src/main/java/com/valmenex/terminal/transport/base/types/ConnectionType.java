/*
 * Lists the connection kinds a transport is constructed with.
 */
package com.valmenex.terminal.transport.base.types;

public enum ConnectionType {
    SSH,
    Local,
    Telnet,
    MOSH
}

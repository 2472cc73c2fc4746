/*
 * Lists the port forwarding directions: local, remote and dynamic.
 */
package com.valmenex.terminal.transport.base.types;

public enum PortForwardType {
    Local, Remote, Dynamic
}

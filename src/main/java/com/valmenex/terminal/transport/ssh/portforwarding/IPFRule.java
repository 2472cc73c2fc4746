/*
 * Describes one port-forwarding rule that Android can pass in a Parcel, with its bind address,
 * ports, target host, type name and auto-forward flag.
 */
package com.valmenex.terminal.transport.ssh.portforwarding;

import android.os.Parcelable;

public interface IPFRule extends Parcelable {

    int getId();
    String getBoundAddress();

    int getLocalPort();
    void setLocalPort(int port);

    String getHost();
    int getRemotePort();
    String getType();
    boolean isAutoForwarding();
}

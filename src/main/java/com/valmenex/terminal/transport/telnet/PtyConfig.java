/*
 * Telnet option handler for option code 39; the base class takes its four flags as initial-local,
 * initial-remote, accept-local and accept-remote.
 */
package com.valmenex.terminal.transport.telnet;

import org.apache.commons.net.telnet.TelnetOptionHandler;

public class PtyConfig extends TelnetOptionHandler {
    public PtyConfig(boolean addCarriageReturn, boolean addLineFeed, boolean convertTabsToSpaces, boolean convertInputLineFeedToCr) {
        super(39, addCarriageReturn, addLineFeed, convertTabsToSpaces, convertInputLineFeedToCr);
    }
}

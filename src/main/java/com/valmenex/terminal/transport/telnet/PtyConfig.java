package com.valmenex.terminal.transport.telnet;

import org.apache.commons.d.a.j_2;

public class PtyConfig extends j_2 {
    public PtyConfig(boolean addCarriageReturn, boolean addLineFeed, boolean convertTabsToSpaces, boolean convertInputLineFeedToCr) {
        super(39, addCarriageReturn, addLineFeed, convertTabsToSpaces, convertInputLineFeedToCr);
    }
}
